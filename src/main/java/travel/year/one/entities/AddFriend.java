/*
 * Sends a friend request for a user ID and code through Network as soon as the object is built,
 * and keeps the "status" string from the JSON reply. A reply that is not valid JSON comes back as
 * an IOException.
 */
package travel.year.one.entities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import travel.year.one.utils.Network;

public class AddFriend
{

	public AddFriend (final String userID, final String code) throws IOException
	{
		this.fetch(userID, code);
	}

	public String getStatus()
	{
		return this.status;
	}

    private String status;

	/**
	 * Any JSON failure, including a missing "status" key, is rethrown as a bare IOException, so
	 * callers handle a single exception type.
	 */
	private void fetch(final String userid, final String code) throws IOException
	{
		try
		{
			final String string = Network.downloadAddFriend(userid, code);
			final JSONObject json = new JSONObject(string);
			this.status = json.getString("status");
			if (this.status == null) this.status = "ERROR";
		}
		catch (final JSONException e)
		{
			throw new IOException();
		}
	}
}
