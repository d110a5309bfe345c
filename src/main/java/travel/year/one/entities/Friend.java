/*
 * Builds one friend entry from a JSON object. The user name and the "you" flag sit at the top
 * level, while route names, photos, totals and history are nested under "stats". Any missing key
 * throws JSONException out of the constructor, and Friends turns that into an IOException.
 */
package travel.year.one.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend
{
	public Friend(JSONObject json) throws JSONException
	{
		// "info" lives inside "stats", so both objects must exist before any field is read.
		final JSONObject stats = json.getJSONObject("stats");
		final JSONObject info = stats.getJSONObject("info");
		
		this.userName = json.getString("userName");
		// The boolean "you" is required, so one entry without it makes the whole friend list fail
		// to parse.
		this.isMyUser = json.getBoolean("you");
		this.fromName = info.getString("from");
		this.toName = info.getString("to");
		this.photo = info.getString("photo_to");
		this.photoBig =  info.getString("photo_to_big");
		this.distance_stats = new Stats(Stats.StatsType.DISTANCE, stats.getJSONObject("km"));
		this.steps_stats = new Stats(Stats.StatsType.STEPS, stats.getJSONObject("steps"));
		// History comes from stats.history, with separate "km" and "steps" objects that mirror the
		// Stats pair built above.
		this.distance_history = new History(History.StatsType.DISTANCE, stats.getJSONObject("history").getJSONObject("km"));
		this.steps_history = new History(History.StatsType.STEPS, stats.getJSONObject("history").getJSONObject("steps"));
	}
	
	public String getUserName()
	{
		return this.userName;
	}
	
	public boolean isMyUser()
	{
		return this.isMyUser;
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
	
	public History getDistanceHistory()
	{
		return this.distance_history;
	}
	
	public History getStepsHistory()
	{
		return this.steps_history;
	}
	
	public String getPhoto()
	{
		return this.photo;
	}
	
	public String getPhotoBig()
	{
		return this.photoBig;
	}
	
	private String userName;
	private boolean isMyUser;
	private String fromName;
	private String toName;
	private String photo;
	private String photoBig;
	private Stats distance_stats;
	private Stats steps_stats;
	private History distance_history;
	private History steps_history;
}
