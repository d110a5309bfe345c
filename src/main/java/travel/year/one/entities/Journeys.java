/*
 * Downloads the journeys for a session ID at construction and turns each element of the returned
 * JSON array into a Journey, in array order. A JSON problem in the array or in any single journey
 * becomes an IOException, so the constructor never completes with a partial list.
 */
package travel.year.one.entities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import travel.year.one.utils.Network;

public class Journeys
{

	public Journeys(final String sessionID) throws IOException
	{
		this.fetch(sessionID);
	}

	public List<Journey> getJourneys()
	{
		return this.journeys;
	}

    private List<Journey> journeys = new ArrayList<Journey>();

	private void fetch(final String sessionID) throws IOException
	{
		try
		{
			final String string = Network.downloadJourneys(sessionID);
			final JSONArray json = new JSONArray(string);
			for (int i = 0; i < json.length(); ++i)
			{
				final Journey journey = new Journey(json.getJSONObject(i));
				this.journeys.add(journey);
			}
		}
		catch (final JSONException e)
		{
			throw new IOException();
		}
	}
}
