/*
 * Turns a JSON object holding a "firstDate" string and a "data" number array into a start Calendar
 * and a list of doubles, tagged as distance or steps. Friend and PathStats each build one of each
 * kind.
 */
package travel.year.one.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History
{
	public enum StatsType
	{
		DISTANCE,
		STEPS
	}
	
	public History(StatsType type, JSONObject json) throws JSONException
	{
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		final JSONArray array = json.getJSONArray("data");

		this.type = type;
		
		try{
			// The date must match yyyy-MM-dd. A text that does not fit is rethrown as
			// JSONException, so callers handle a single exception type.
			this.firstDate.setTime(format.parse(json.getString("firstDate")));
		}catch(ParseException e){
			throw new JSONException("Invalid date");
		}
		
		for(int i = 0; i < array.length(); ++i)
		{
			double value = array.getDouble(i);
			this.data.add(value);
		}
	}
	
	public List<Double> getData()
	{
		return this.data;
	}
	
	public Calendar getFirstDate()
	{
		return this.firstDate;
	}
	
	private List<Double> data = new ArrayList<Double>();
	/**
	 * Starts at the current time and is overwritten by the parsed date in the constructor.
	 */
	private Calendar firstDate = Calendar.getInstance();
	private StatsType type;
}
