/*
 * Loads a friend list either from the private file friends.json or from Network for a user ID,
 * then parses the JSON array into Friend objects. The raw text is kept in data, so save writes
 * exactly what was received back to friends.json. A later no-argument construction can then
 * rebuild the list without the network.
 */
package travel.year.one.entities;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.Context;

import travel.year.one.activities.Application;
import travel.year.one.utils.Network;
import travel.year.one.utils.StringUtils;

public class Friends
{
	public Friends() throws IOException
	{
		// Reads the cached copy. When no file has been saved yet, openFileInput fails with a
		// FileNotFoundException, which is an IOException.
		final FileInputStream file = Application.getContext().openFileInput(Friends.FRIENDS_FILE_NAME);
		this.data = StringUtils.fromStream(file);
		this.parse(this.data);
	}

	public Friends(final String userID) throws IOException
	{
		this.fetch(userID);
	}

	public List<Friend> getFriends()
	{
		return this.friends;
	}

	/**
	 * ArrayList.get throws IndexOutOfBoundsException for any pos outside 0 to size-1.
	 */
	public Friend getFriend(final int pos)
	{
		return this.friends.get(pos);
	}

	private void fetch(final String userID) throws IOException
	{
		this.data = Network.downloadFriends(userID);
		this.parse(this.data);
	}

	/**
	 * Appends one Friend per array element, in array order. One bad element aborts the whole
	 * parse, and the exception is printed before being replaced by a plain IOException.
	 */
	private void parse(final String string) throws IOException
	{
		try
		{
			final JSONArray json = new JSONArray(string);

			for (int i = 0; i < json.length(); ++i)
			{
				final Friend friend = new Friend(json.getJSONObject(i));
				this.friends.add(friend);
			}
		}
		catch (final JSONException e)
		{
			System.out.println(e);
			throw new IOException();
		}
	}

	public void save() throws IOException
	{
		final FileOutputStream file = Application.getContext().openFileOutput(Friends.FRIENDS_FILE_NAME, Context.MODE_PRIVATE);
		file.write(this.data.getBytes());
		file.close();
	}
	
	private static String FRIENDS_FILE_NAME = "friends.json";

	private List<Friend> friends = new ArrayList<Friend>();
	private String data;
}
