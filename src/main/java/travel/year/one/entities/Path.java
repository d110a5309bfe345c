/*
 * Summarises one selectable path from JSON: an integer distance and expected time, plus ID, name
 * and photo strings. PathsSection creates one for each element of its "Paths" array, and all five
 * keys are required.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Path
{
	public Path(JSONObject json) throws JSONException
	{
		this.distance = json.getInt("Distance");
		this.id = json.getString("Id");
		this.name = json.getString("Name");
		this.photo = json.getString("Photo");
		this.etime = json.getInt("ExpectedTime");
	}
	
	public Integer getDistance()
	{
		return this.distance;
	}
	
	public String getID()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}

	public String getPhoto()
	{
		return this.photo;
	}
	
	public Integer getExpectedTime()
	{
		return this.etime;
	}
	
	private Integer distance;
	private String id;
	private String name;
	private String photo;
	private Integer etime;
}
