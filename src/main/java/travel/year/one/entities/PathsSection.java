/*
 * Groups paths under a named section with an integer difficulty and a speed, turning each element
 * of the "Paths" array into a Path in order. Every key, in the section and in each path, is
 * required. A failure in any one path throws JSONException out of the constructor.
 */
package travel.year.one.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathsSection
{
	public PathsSection(JSONObject json) throws JSONException
	{
		final JSONArray paths = json.getJSONArray("Paths");
		this.name = json.getString("Name");
		this.difficulty = json.getInt("Difficulty");
		this.speed = json.getDouble("Speed");
		
		for(int i = 0; i < paths.length(); ++i)
		{
			final Path path = new Path(paths.getJSONObject(i));
			this.paths.add(path);
		}
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public List<Path> getPaths()
	{
		return this.paths;
	}
	
	public Integer getDifficulty()
	{
		return this.difficulty;
	}
	
	public Double getSpeed()
	{
		return this.speed;
	}
	
	private List<Path> paths = new ArrayList<Path>();
	private String name;
	private Integer difficulty;
	private Double speed;
}
