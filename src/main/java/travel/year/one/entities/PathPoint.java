/*
 * Holds one point along a path. Distance and coordinates are required, a name is read only for
 * points whose "type" is "POI", and the photo, large photo and description are optional.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class PathPoint
{
	public PathPoint(JSONObject json) throws JSONException
	{
		this.distance = json.getDouble("distance");
		// "coordinates" is ordered longitude first, latitude second.
		this.longitude = json.getJSONArray("coordinates").getDouble(0);
		this.latitude = json.getJSONArray("coordinates").getDouble(1);
		// "type" is required even for non-POI points, and for any other type getPOI stays null.
		if(json.getString("type").equals("POI"))
			this.poi = json.getString("name");
		if(json.has("photo"))
			this.photo = json.getString("photo");
		if(json.has("photoBig"))
			this.bigPhoto = json.getString("photoBig");
		if(json.has("description"))
			this.description = json.getString("description");
	}
	
	public Double getDistance()
	{
		return this.distance;
	}
	
	public Double getLongitude()
	{
		return this.longitude;
	}
	
	public Double getLatitude()
	{
		return this.latitude;
	}
	
	public String getPOI()
	{
		return this.poi;
	}
	
    public String getDescription()
	{
		return this.description;
	}
	
    public String getPhoto()
	{
		return this.photo;
	}

	public String getBigPhoto()
	{
		return this.bigPhoto;
	}
	
	private Double distance;
	private Double longitude;
	private Double latitude;
	private String poi = null;
	private String photo = null;
	private String bigPhoto = null;
	/**
	 * Defaults to empty text, unlike the photo fields, which stay null when absent.
	 */
	private String description = "";
}
