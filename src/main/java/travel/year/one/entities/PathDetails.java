/*
 * Holds the details of one path: start and end names, section, distance, expected time,
 * difficulty, daily km, photo and the list of PathPoints. The data comes either from Network, for
 * a path ID and session ID, or from the private file details.json written earlier by save. Both
 * routes keep the raw reply text in data and feed the same parse, so a saved copy reloads into the
 * same fields.
 */
package travel.year.one.entities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import travel.year.one.activities.Application;
import travel.year.one.utils.Network;
import travel.year.one.utils.StringUtils;

public class PathDetails
{
	/**
	 * This is the cache route, and the id field stays null here because only the network route
	 * uses it.
	 */
	public PathDetails() throws IOException
	{
		try{
			final FileInputStream file = Application.getContext().openFileInput(PathDetails.DETAILS_FILE_NAME);
			this.data = StringUtils.fromStream(file);
			final JSONObject json = new JSONObject(this.data);
			this.parse(json);
		}catch(JSONException e){
			throw new IOException();
		}
	}

	/**
	 * id must be set before fetch, because fetch passes this.id to the download.
	 */
	public PathDetails(String id, String sessionID) throws IOException {
		this.id = id;
		this.fetch(sessionID);
	}

	public List<PathPoint> getPathPoints()
	{
		return this.points;
	}
	
	public String getPhoto()
	{
		return this.photo;
	}
	
	public Integer getDistance()
	{
		return this.distance;
	}
	
	public Integer getExpectedTime()
	{
		return this.etime;
	}
	
	public Integer getDifficulty()
	{
		return this.difficulty;
	}
	
	public String getStartName()
	{
		return this.sname;
	}
	
	public String getEndName()
	{
		return this.ename;
	}
	
	public String getSection()
	{
		return this.section;
	}
	
	public Double getDaily()
	{
		return this.daily;
	}
	
	private void fetch(final String sessionID) throws IOException
	{
		try
		{
			final String string = Network.downloadPathDetails(this.id, sessionID);
			// The raw text is kept before parsing, so save writes the exact reply rather than a
			// re-serialised object.
			this.data = string;
			final JSONObject json = new JSONObject(string);
			this.parse(json);
		}
		catch (final JSONException e)
		{
			throw new IOException();
		}
	}
	
	private void parse(JSONObject json) throws IOException
	{
		try
		{
			this.distance = json.getInt("Distance");
			this.photo = json.getString("Photo");
			this.etime = json.getInt("ExpectedTime");
		    this.sname = json.getString("StartName");
		    this.ename = json.getString("EndName");
		    this.section = json.getString("SectionName");
		    this.difficulty = json.getInt("Difficulty");
		    this.daily = json.getDouble("DailyKm");
			
			// Points are collected into a fresh list and assigned only after every one has parsed,
			// so points never holds a half-built list from a failing reply.
			final JSONArray points = json.getJSONArray("Path");
			final List<PathPoint> new_points = new ArrayList<PathPoint>();
			for(int i = 0; i < points.length(); ++i)
			{
				final PathPoint new_point = new PathPoint(points.getJSONObject(i));
				new_points.add(new_point);
			}
			this.points = new_points;
		}
		catch (final JSONException e)
		{
			throw new IOException();
		}
	}
	
	/**
	 * Writes the raw text as bytes in the platform default charset. The finally block closes the
	 * stream even when the write fails.
	 */
	public void save() throws IOException
	{
		final FileOutputStream file = Application.getContext().openFileOutput(PathDetails.DETAILS_FILE_NAME, Context.MODE_PRIVATE);
		try
		{
			file.write(this.data.getBytes());
		}
		finally
		{
			file.close();
		}
	}
	
	private static String DETAILS_FILE_NAME = "details.json";

	private String sname;
	private String ename;
	private String section;
	private Integer distance;
	private List<PathPoint> points = new ArrayList<PathPoint>();
	private Integer etime;
	private String photo;
	private Integer difficulty;
	private Double daily;

	private String data;
	private String id;
}
