/*
 * Holds one map marker parsed from JSON: priority, distance, a short and a long text, coordinates,
 * an optional ETA and a type. PathStats creates one for each entry of its "map_points" array.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPoint
{
	public MapPoint(JSONObject json) throws JSONException
	{
		this.priority = json.getDouble("pri");
		this.distance = json.getDouble("dist");
	    this.header = json.getString("desc");
	    this.description = json.getString("long");
		// "coord" is ordered longitude first, latitude second.
		this.longitude = json.getJSONArray("coord").getDouble(0);
		this.latitude = json.getJSONArray("coord").getDouble(1);
		// ETA is optional. When present, its value is truncated to an int, so 12.7 becomes 12;
		// when absent, getETA returns null.
		if(json.has("ETA"))
			this.eta = (int)json.getDouble("ETA");
		else
			this.eta = null;
		
		// An unknown or missing "type", or any other failure here, falls back to OTHER instead of
		// failing the point. valueOf is case-sensitive, so "city" also maps to OTHER.
		try{
			this.type = PointType.valueOf(json.getString("type"));
		} catch(Exception e) {
			this.type = PointType.OTHER;
		}
	}
	
	public Double getPriority()
	{
		return this.priority;
	}
	
	public Double getLongitude()
	{
		return this.longitude;
	}
	
	public Double getLatitude()
	{
		return this.latitude;
	}
	
	public Double getDistance()
	{
		return this.distance;
	}
	
	public Integer getETA()
	{
		return this.eta;
	}
	
	public String getHeader()
	{
		return this.header;
	}
	
    public String getDescription()
	{
		return this.description;
	}
    
    public PointType getType()
	{
		return this.type;
	}
    
    public enum PointType
    {
		RIVER,
		BORDER,
		CITY,
		BIGCITY,
		POI,
		AWARD,
		POSITION,
		START,
		END,
		OTHER
    }
	
    private Double priority;
    private Double distance;
    private String header;
    private String description;
    private Double longitude;
    private Double latitude;
    private Integer eta;
    private PointType type;
}
