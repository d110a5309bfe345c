/*
 * Builds GET URLs for the backend's commands and returns each response body as a string. Each
 * download method joins SERVER_ADDRESS, one command prefix, its parameters and the language string
 * from the app's resources, then calls downloadUrl. downloadUrl opens an HttpURLConnection with
 * 20-second timeouts and throws IOException when the status is not 200 or the body is null. These
 * methods block on network I/O, which Android does not allow on the main thread; isConnected can
 * be checked before calling them.
 */
package travel.year.one.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import travel.year.one.R;
import travel.year.one.activities.Application;

public class Network
{
	/**
	 * Every request URL starts with this base.
	 */
	public final static String SERVER_ADDRESS = "https://backend.example/service/";
	
	/**
	 * Each prefix selects the command through com and ends with '&', so the first parameter is
	 * appended directly after it.
	 */
	private static final String PATHS_URL = "index.py?com=paths&";
	private static final String EXECUTEHASH_URL = "index.py?com=executeHash&";
	private static final String SETNAME_URL = "index.py?com=userCode&";
	private static final String SETSPEED_URL = "index.py?com=setSpeed&";
	private static final String SETEMAIL_URL = "index.py?com=setEmail&";
	private static final String SENDEMAIL_URL = "index.py?com=remindAccountID&";
	private static final String USERINFO_URL = "index.py?com=getUserInfo&";
	private static final String FRIENDS_URL = "index.py?com=social&";
	private static final String SETCODE_URL = "index.py?com=enterCode&";
	private static final String RESTORE_URL = "index.py?com=restoreUser&";
	private static final String PATH_DETAILS_URL = "index.py?com=path&";
	private static final String JOURNEYS_URL = "index.py?com=journeys&";
	private static final String PATH_STATS_URL = "index.py?com=pos&";
	
	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	public static boolean isConnected()
	{
		ConnectivityManager connMgr = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		return networkInfo!=null && networkInfo.isConnected();
	}
	
	public static String downloadPaths(final LatLng pos, final int speed, final String uid) throws IOException
	{
        // origin is sent as longitude, then latitude. tz is the short standard-time name of the
        // device's default zone, formatted in the UK locale and URL-encoded.
        String url = SERVER_ADDRESS + PATHS_URL + "speed=" + speed + "&origin=" + pos.longitude + "," + pos.latitude +
        			 "&tz=" + URLEncoder.encode(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.UK), "utf-8")
					 + "&lng=" + Application.getContext().getString(R.string.language);
        // userID is added only when uid is not null.
        if(uid != null) url += "&userID=" + uid;
        
        return downloadUrl(url);
	}
	
	public static String downloadExecuteHash(final String userid, final String hash) throws IOException
	{
		// userid is inserted as given, while hash is URL-encoded.
		return downloadUrl(SERVER_ADDRESS + EXECUTEHASH_URL + "userID=" + userid + "&hash=" + URLEncoder.encode(hash, "utf-8") +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadSetName(final String uid, final String name) throws IOException
	{
		// The nickname is URL-encoded, so spaces and symbols survive the query string.
		return downloadUrl(SERVER_ADDRESS + SETNAME_URL + "userID=" + uid + "&nick=" + URLEncoder.encode(name, "utf-8") +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadSetSpeed(final String sessionid, final String speed) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + SETSPEED_URL + "sessionID=" + sessionid + "&speed=" + URLEncoder.encode(speed, "utf-8") +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadSetEmail(final String accountid, final String email) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + SETEMAIL_URL + "accountID=" + accountid + "&email=" + URLEncoder.encode(email, "utf-8") +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadSendEmail(final String email) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + SENDEMAIL_URL + "email=" + URLEncoder.encode(email, "utf-8") +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadUserInfo(final String uid) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + USERINFO_URL + "userID=" + uid + "&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadFriends(final String uid) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + FRIENDS_URL + "userID=" + uid +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadAddFriend(final String uid, final String code) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + SETCODE_URL + "userID=" + uid + "&code=" + URLEncoder.encode(code, "utf-8") +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadRestore(final String accountID, final String deviceID) throws IOException
	{
		// Both IDs are URL-encoded here, unlike the IDs in most other requests.
		return downloadUrl(SERVER_ADDRESS + RESTORE_URL + "accountID=" + URLEncoder.encode(accountID, "utf-8") +
				"&deviceID=" + URLEncoder.encode(deviceID, "utf-8") + "&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadPathDetails(final String id, final String sessionID) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + PATH_DETAILS_URL + "id=" + id + "&sessionID=" + sessionID +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	public static String downloadJourneys(final String sessionID) throws IOException
	{
		return downloadUrl(SERVER_ADDRESS + JOURNEYS_URL + "sessionID=" + sessionID +
				"&lng=" + Application.getContext().getString(R.string.language));
	}
	
	/**
	 * Adds walked only when both cal and stats are given. It is the date followed by the stats
	 * joined with commas, for example walked=yyyy-MM-dd,4.523,6012,0.0,0 for two days from
	 * FitApi.getStats.
	 */
	public static String downloadPathStats(final String sessionID, final String deviceID, final Calendar cal, final List<String> stats)
			throws IOException
	{
		// Locale.US keeps the digits of the date ASCII whatever the device locale is.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		String request = SERVER_ADDRESS + PATH_STATS_URL + "sessionID=" + sessionID +
				"&lng=" + Application.getContext().getString(R.string.language) + "&deviceID=" + URLEncoder.encode(deviceID, "utf-8");
		
		if(cal != null && stats != null)
		{
			request += "&walked=";
			request += format.format(cal.getTime());

			// The entries are appended without URL encoding.
			for(String f : stats) request += "," + f;
		}
		
		return downloadUrl(request);
	}
	
	private static String downloadUrl(final String address) throws IOException
	{
	    InputStream is = null;
	    
		try
		{
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each have their own 20-second limit, and each throws when it
            // is exceeded.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            
            conn.connect(); // Starts the query
            // Any status other than 200 becomes an IOException before the body is read.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
            is = conn.getInputStream();

            final String contentAsString = StringUtils.fromStream(is);
            
            if(contentAsString == null) throw new IOException();
            else return contentAsString;
       }
		
       finally
       {
           // The stream is closed on both the return path and the exception path once it has been
           // opened.
           if (is != null) is.close();
       } 
	}
}
