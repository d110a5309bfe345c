/*
 * Reads one journey from a JSON object. The start and end names, photo and session ID come from
 * the nested "info" object, while "km" and "steps" at the top level each become a Stats. Every key
 * is required, so a missing one throws JSONException up to Journeys.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Journey
{
	public Journey(JSONObject json) throws JSONException
	{
			final JSONObject info = json.getJSONObject("info");
			this.fromName = info.getString("from");
			this.toName = info.getString("to");
			this.photo = info.getString("photo_to");
			this.sessionID = info.getString("session_id");
			this.distance_stats = new Stats(Stats.StatsType.DISTANCE, json.getJSONObject("km"));
			this.steps_stats = new Stats(Stats.StatsType.STEPS, json.getJSONObject("steps"));
	}
	
	public String getFromName()
	{
		return this.fromName;
	}
	
	public String getToName()
	{
		return this.toName;
	}
	
	public Stats getDistanceStats()
	{
		return this.distance_stats;
	}
	
	public Stats getStepsStats()
	{
		return this.steps_stats;
	}
	
	public String getPhoto()
	{
		return this.photo;
	}
	
	public String getSessionID()
	{
		return this.sessionID;
	}
	
	private String fromName;
	private String toName;
	private Stats distance_stats;
	private Stats steps_stats;
	private String photo;
	private String sessionID;
}
