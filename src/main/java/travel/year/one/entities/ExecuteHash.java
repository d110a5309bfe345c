/*
 * Sends a user ID and hash through Network when constructed. The reply is not kept, and only a
 * reply that fails to parse as JSON is reported, as an IOException.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class ExecuteHash
{

	public ExecuteHash(final String userid, final String hash) throws IOException
	{
		this.fetch(userid,hash);
	}


	/**
	 * Nothing is stored, so the only result the object carries is that the constructor completed
	 * without an exception.
	 */
	private void fetch(final String userid, final String hash) throws IOException
	{
		try
		{
			final String string = Network.downloadExecuteHash(userid, hash);
			// Parsed only to check that the response is valid JSON
			final JSONObject json = new JSONObject(string);
		}
		catch (final JSONException e)
		{
			throw new IOException();
		}
	}
}
