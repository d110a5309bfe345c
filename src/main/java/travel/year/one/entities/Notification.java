/*
 * Reads a notification from JSON: an integer "id", plus a title and description taken from the
 * nested "txt" object. Any missing key throws JSONException, which PathStats turns into an
 * IOException.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification
{
	public Notification(JSONObject json) throws JSONException
	{
	    this.id = json.getInt("id");
	    this.title = json.getJSONObject("txt").getString("title");
	    this.description = json.getJSONObject("txt").getString("desc");
	}
	
	public Integer getID()
	{
		return this.id;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
    public String getDescription()
	{
		return this.description;
	}
    
    private Integer id;
    private String title;
    private String description;
}
