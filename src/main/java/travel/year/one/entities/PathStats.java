/*
 * Holds a full progress snapshot for a session: position, distance and step totals and history,
 * two roadmap lists, earned and future awards, map points, notifications and an ETA. A snapshot
 * comes either from Network, for a session, device, start date and list of stat names, or from the
 * private file stats.json written by save. Both routes share parse, which first checks two flags
 * in the reply and throws a dedicated exception for each before reading anything else. The cache
 * route folds those exceptions into IOException, and delete removes the cache file.
 */
package travel.year.one.entities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import travel.year.one.activities.Application;
import travel.year.one.utils.Network;
import travel.year.one.utils.StringUtils;

public class PathStats
{
	/**
	 * Carries the "lastDate" parsed from a reply flagged "dirty", so the caller can read it back
	 * through getDate.
	 */
	public static class InvalidDateException extends Exception
	{
		public InvalidDateException(Calendar cal) {
			super("Invalid stats date :" + cal);
			this.begin = cal;
		}
		
		public Calendar getDate() {
			return begin;
		}
		
		private Calendar begin;
	}

	/**
	 * Thrown when the reply sets "device_moved" to true.
	 */
	public static class DeviceMismatchException extends Exception
	{
		public DeviceMismatchException() {
			super("Invalid device");
		}
	}

	/**
	 * A cached reply that is flagged dirty or device-moved cannot be loaded here and gives an
	 * IOException, the same as malformed JSON.
	 */
	public PathStats() throws IOException
	{
		try{
			final FileInputStream file = Application.getContext().openFileInput(PathStats.STATS_FILE_NAME);
			this.data = StringUtils.fromStream(file);
			final JSONObject json = new JSONObject(this.data);
			this.parse(json);
		}catch(JSONException e){
			throw new IOException();
		} catch (InvalidDateException e) {
			throw new IOException();
		} catch (DeviceMismatchException e) {
			throw new IOException();
		}
	}
	
	/**
	 * Unlike the cache route, the network route lets the two flag exceptions through so the caller
	 * can react to each one.
	 */
	public PathStats(final String sessionID, final String deviceID, final Calendar begin, final List<String> stats) throws IOException, PathStats.InvalidDateException, PathStats.DeviceMismatchException
	{
		this.fetch(sessionID, deviceID, begin, stats);
	}

	public double getLongitude()
	{
		return this.longitude;
	}
	
	public double getLatitude()
	{
		return this.latitude;
	}
	
	public Stats getDistanceStats()
	{
		return this.distance_stats;
	}
	
	public Stats getStepStats()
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
	
	public List<RoadPoint> getRoadPoints()
	{
		return this.road_points;
	}
	
	public List<RoadPoint> getRoadPointsDetailed()
	{
		return this.road_points_detailed;
	}
	
	public List<Award> getAwards()
	{
		return this.awards;
	}
	
	public List<Award> getFutureAwards()
	{
		return this.awards_future;
	}
	
	public List<MapPoint> getMapPoints()
	{
		return this.map_points;
	}
	
	public List<Notification> getNotifications()
	{
		return this.notifications;
	}
	
	public double getETA(){
		return this.eta;
	}
	
	/**
	 * Walks awards in list order and returns the first whose ID is greater than lastAwardID, or
	 * null if there is none. For example, IDs 3, 5 and 7 with lastAwardID 4 return the award with
	 * ID 5, even if 7 is also new.
	 */
	public Award getNewAward(Integer lastAwardID)
	{
		for(Award a : this.awards)
		{
			if(a.getID() > lastAwardID)
			{
				return a;
			}
		}
		return null;
	}
	
	private void fetch(final String sessionID, final String deviceID, final Calendar begin, final List<String> stats) throws IOException, InvalidDateException, DeviceMismatchException
	{
		try
		{
			final String string = Network.downloadPathStats(sessionID, deviceID, begin, stats);
			// The reply is stored before parse, so save writes exactly what was received.
			this.data = string;
			final JSONObject json = new JSONObject(string);
			this.parse(json);
		}
		catch (final JSONException e)
		{
			throw new IOException();
		}
	}
	
	private void parse(JSONObject json) throws IOException, InvalidDateException, DeviceMismatchException
	{
		try
		{
			// The flags are checked before the required sections because a flagged reply need not
			// carry them. "lastDate" must match yyyy-MM-dd, or the resulting ParseException
			// becomes an IOException.
			if(json.has("dirty") && json.getBoolean("dirty")){
				final String day = json.getString("lastDate");
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				cal.setTime(formatter.parse(day));
				throw new InvalidDateException(cal);
			}

			// This flag is checked after the dirty flag, so a reply with both set reports
			// InvalidDateException.
			if(json.has("device_moved") && json.getBoolean("device_moved")){
				throw new DeviceMismatchException();
			}
			
			// All eight sections are required, and a missing one aborts parse before any list is
			// filled.
			final JSONObject stats = json.getJSONObject("stats");
			final JSONObject position = json.getJSONObject("position");
			final JSONArray roadmap = json.getJSONArray("roadmap");
			final JSONArray roadmap_d = json.getJSONArray("roadmapDetailed");
			final JSONArray awards = json.getJSONArray("awards");
			final JSONArray awards_future = json.getJSONArray("awards_future");
			final JSONArray map_points = json.getJSONArray("map_points");
			final JSONArray notifications = json.getJSONArray("notifications");
			
			this.distance_stats = new Stats(Stats.StatsType.DISTANCE, stats.getJSONObject("km"));
			this.steps_stats = new Stats(Stats.StatsType.STEPS, stats.getJSONObject("steps"));
			this.distance_history = new History(History.StatsType.DISTANCE, stats.getJSONObject("history").getJSONObject("km"));
			this.steps_history = new History(History.StatsType.STEPS, stats.getJSONObject("history").getJSONObject("steps"));
			// "coordinates" is ordered longitude first, latitude second.
			this.longitude = position.getJSONArray("coordinates").getDouble(0);
			this.latitude = position.getJSONArray("coordinates").getDouble(1);
			// ETA is read from inside "stats" rather than from the top level.
			this.eta = stats.getDouble("ETA");
			
			// Each array is converted in order into its own list. The lists start empty at
			// construction, so after the single parse each list holds exactly the reply's entries.
			for(int i = 0; i < roadmap.length(); ++i)
			{
				this.road_points.add(new RoadPoint(roadmap.getJSONObject(i)));
			}
			for(int i = 0; i < roadmap_d.length(); ++i)
			{
				this.road_points_detailed.add(new RoadPoint(roadmap_d.getJSONObject(i)));
			}
			for(int i = 0; i < awards.length(); ++i)
			{
				this.awards.add(new Award(awards.getJSONObject(i)));
			}
			for(int i = 0; i < awards_future.length(); ++i)
			{
				this.awards_future.add(new Award(awards_future.getJSONObject(i)));
			}
			for(int i = 0; i < map_points.length(); ++i)
			{
				this.map_points.add(new MapPoint(map_points.getJSONObject(i)));
			}
			for(int i = 0; i < notifications.length(); ++i)
			{
				this.notifications.add(new Notification(notifications.getJSONObject(i)));
			}
		}
		catch (final JSONException e)
		{
			throw new IOException();
		} catch (ParseException e) {
			throw new IOException();
		}
	}

	/**
	 * Writes the raw reply as bytes in the default charset. The stream is closed in finally even
	 * if writing fails.
	 */
	public void save() throws IOException
	{
		final FileOutputStream file = Application.getContext().openFileOutput(PathStats.STATS_FILE_NAME, Context.MODE_PRIVATE);
		try
		{
			file.write(this.data.getBytes());
		}
		finally
		{
			file.close();
		}
	}

	/**
	 * After this, the no-argument constructor fails with an IOException until save runs again.
	 */
	public static void delete()
	{
		Application.getContext().deleteFile(PathStats.STATS_FILE_NAME);
	}
	
	private static String STATS_FILE_NAME = "stats.json";

	private double longitude;
	private double latitude;
	private Stats distance_stats;
	private Stats steps_stats;
	private History distance_history;
	private History steps_history;
	private double eta;
	private List<RoadPoint> road_points = new ArrayList<RoadPoint>();
	private List<RoadPoint> road_points_detailed = new ArrayList<RoadPoint>();
	private List<Award> awards = new ArrayList<Award>();
	private List<Award> awards_future = new ArrayList<Award>();
	private List<MapPoint> map_points = new ArrayList<MapPoint>();
	private List<Notification> notifications = new ArrayList<Notification>();
	private String data;
}
