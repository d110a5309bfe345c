/*
 * Holds one award read from a JSON object. The name, description, two share texts and photo are
 * required, while the session ID and the two remaining amounts are optional. PathStats builds
 * these for both earned and future awards.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Award
{
	public Award(JSONObject json) throws JSONException
	{
		this.name = json.getString("Name");
		this.description = json.getString("Description");
		this.shareTitle = json.getString("ShareTitle");
		this.shareDesc = json.getString("ShareDesc");
		this.photo = json.getString("Photo");

		// A missing "Id_session" leaves the ID null, so getID can return null.
		if (json.has("Id_session"))
			this.id = json.getInt("Id_session");
		else
			this.id = null;

		// An absent or JSON-null "Left_km" becomes 0.0, so the remaining distance is never null.
		// "Left_proc" below follows the same rule.
		if (json.has("Left_km") && !json.isNull("Left_km"))
			this.remainingDistance = json.getDouble("Left_km");
		else
			this.remainingDistance = 0.0;

		if (json.has("Left_proc") && !json.isNull("Left_proc"))
			this.remainingProc = json.getDouble("Left_proc");
		else
			this.remainingProc = 0.0;
	}

	public String getName()
	{
		return this.name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getShareTitle()
	{
		return this.shareTitle;
	}

	public String getShareDescription()
	{
		return this.shareDesc;
	}

	public String getPhoto()
	{
		return this.photo;
	}

	public Integer getID()
	{
		return this.id;
	}

	public Double getRemainingDistance()
	{
		return this.remainingDistance;
	}

	public Double getRemainingProc()
	{
		return this.remainingProc;
	}
	
    private String name;
    private String description;
    private String shareTitle;
    private String shareDesc;
    private String photo;
    private Integer id;
    private Double remainingDistance;
    private Double remainingProc;
}
