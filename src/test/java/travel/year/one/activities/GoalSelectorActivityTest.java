/*
 * Checks the goal selector on six points: the daily speed, from hardware steps or Fit history; the
 * location the paths start from, which is the device's, a default or a picked area; the three
 * difficulty sections and their photos; the hand-off to the details screen; the network error with
 * retry; and a photo download that recovers from a broken answer. Helpers read a section's texts
 * by index into SECTIONS and its rows from the section's RecyclerView. awaitLists holds the checks
 * until the loading bar is gone and the last section has rows.
 */
package travel.year.one.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;
import travel.year.one.utils.StringUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: choosing a goal in GoalSelectorActivity. */
@RunWith(RobolectricTestRunner.class)
public class GoalSelectorActivityTest
{
	/**
	 * Section views in the order section() and row() index them: normal, challenging, difficult.
	 */
	private static final int[] SECTIONS =
			{R.id.goal_selector_list_normal, R.id.goal_selector_list_challanging, R.id.goal_selector_list_difficult};

	/**
	 * Application context for system services and the image views.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void sensorSpeedAndDeviceLocationGiveThreeSectionsWithPhotos() throws Exception
	{
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		StepsStorage.getInstance().setSteps(12000L); // 7.2 km today at 0.6 m a step
		final Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.8566);
		paris.setLongitude(2.3522);
		// A last known GPS fix in Paris becomes the start of the paths.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

		final GoalSelectorActivity activity = Robolectric.buildActivity(GoalSelectorActivity.class).setup().get();
		awaitLists(activity);
		final ImageView photo = (ImageView) row(activity, 0, 0).findViewById(R.id.path_photo);
		// The first row's photo has loaded once the view holds a BitmapDrawable.
		Harness.await(() -> photo.getDrawable() instanceof BitmapDrawable);

		// The three speeds are 1, 1.5 and 2 times the normal 7.0 km a day.
		assertEquals("Normal: 7.0 km/day", section(activity, 0).get(0));
		assertEquals("Challenging: 10.5 km/day", section(activity, 1).get(0));
		assertEquals("Difficult: 14.0 km/day", section(activity, 2).get(0));
		// paths from Paris: Berlin nearest, Warsaw among the far ones, Paris itself not offered
		assertEquals("Berlin", section(activity, 0).get(1));
		// 880 km at 7.0 km a day is about 126 days, shown as 4 months.
		assertEquals("880km - 4 months", section(activity, 0).get(2));
		assertEquals("Prague", section(activity, 0).get(3));
		assertEquals("Warsaw", section(activity, 2).get(1));
		for (int i = 0; i < 3; i++)
			assertFalse(section(activity, i).contains("Paris"));

		// Row 1 of the normal section is Prague, and its click passes the path ID and the session
		// to the details screen.
		row(activity, 0, 1).performClick();
		final Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoalDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("prague", details.getStringExtra("id"));
		// the session handed on is the one opened at the device's location
		assertEquals("Paris", new PathDetails("prague", details.getStringExtra("sessionid")).getStartName());
	}

	@Test
	public void fitSpeedFromRecordedDaysAndDefaultLocation() throws Exception
	{
		walkNineKmADayWithFit();

		final GoalSelectorActivity activity = Robolectric.buildActivity(GoalSelectorActivity.class).setup().get();
		awaitLists(activity);

		// Forty recorded days of 9 km each give the normal speed 9.0.
		assertEquals("Normal: 9.0 km/day", section(activity, 0).get(0));
		// no known location: the paths start from (52, 21), near Warsaw
		assertEquals("Prague", section(activity, 0).get(1));
		assertEquals("Berlin", section(activity, 1).get(1));
	}

	@Test
	public void fitErrorsGiveSpeedFive() throws Exception
	{
		// When Fit fails to connect, the speed falls back to 5.0 and the paths start from the
		// default location.
		GoogleApiClient.failNextConnections(true);

		final GoalSelectorActivity activity = Robolectric.buildActivity(GoalSelectorActivity.class).setup().get();
		awaitLists(activity);

		assertEquals("Normal: 5.0 km/day", section(activity, 0).get(0));
		assertEquals("Prague", section(activity, 0).get(1));

		// connected, but the history read times out
		GoogleApiClient.failNextConnections(false);
		Fitness.HistoryApi.failReads(true);
		final GoalSelectorActivity timedOut = Robolectric.buildActivity(GoalSelectorActivity.class).setup().get();
		awaitLists(timedOut);
		// Failed history reads give the same 5.0 fallback.
		assertEquals("Normal: 5.0 km/day", section(timedOut, 0).get(0));
	}

	@Test
	public void areaPickedBeforeFitSpeedIsLoadedAtThatSpeed() throws Exception
	{
		walkNineKmADayWithFit();
		// create() alone leaves the screen before start and resume, so the picked area arrives
		// before the lists load; they must then use Lisbon and still show the Fit speed 9.0.
		final ActivityController<GoalSelectorActivity> controller = Robolectric.buildActivity(GoalSelectorActivity.class).create();
		final GoalSelectorActivity activity = controller.get();
		activity.findViewById(R.id.goal_selector_autocomplete_picker).performClick();
		// The picker's result carries the name, lat and lng extras.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("name", "Lisbon").putExtra("lat", 38.7223).putExtra("lng", -9.1393));

		controller.start().resume().visible();
		Harness.await(() -> section(activity, 0).contains("Madrid"));
		assertEquals("Normal: 9.0 km/day", section(activity, 0).get(0));
	}

	@Test
	public void pickedAreaThenYourLocation() throws Exception
	{
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		final GoalSelectorActivity activity = Robolectric.buildActivity(GoalSelectorActivity.class).setup().get();
		awaitLists(activity);
		final TextView picker = (TextView) activity.findViewById(R.id.goal_selector_autocomplete_picker);

		picker.performClick();
		final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker is started for a result with the places picker action.
		assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", pick.getAction());
		final Intent lisbon = new Intent().putExtra("name", "Lisbon")
				.putExtra("lat", 38.7223).putExtra("lng", -9.1393);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, lisbon);
		assertEquals("Lisbon", picker.getText().toString());
		Harness.await(() -> section(activity, 0).contains("Madrid"));
		// The picked area itself is not offered as a goal.
		assertFalse(section(activity, 2).contains("Lisbon"));

		((ViewGroup) picker.getParent()).getChildAt(1).performClick();
		// Child 1 beside the picker clears the area: the text goes back to the prompt and the
		// paths start again from the default location, with Prague first.
		assertEquals(activity.getString(R.string.select_location), picker.getText().toString());
		Harness.await(() -> "Prague".equals(section(activity, 0).get(1)));
	}

	@Test
	public void noNetworkShowsErrorAndRetryRecovers() throws Exception
	{
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		final ConnectivityManager connectivity =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		final GoalSelectorActivity activity = Robolectric.buildActivity(GoalSelectorActivity.class).setup().get();
		final View error = activity.findViewById(R.id.network_error);
		Harness.await(() -> error.getVisibility() == View.VISIBLE);
		// While offline, the normal list is hidden and the error shows instead.
		assertEquals(View.GONE, activity.findViewById(R.id.goal_selector_list_normal).getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		((ViewGroup) error).getChildAt(1).performClick();
		// The lists load after the retry click, child 1 of the error view, once the network is
		// back.
		awaitLists(activity);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals("Prague", section(activity, 0).get(1));
	}

	@Test
	public void photoLoadsAfterABrokenDownload() throws Exception
	{
		// The bytes come from the app's server, so the local host serves a real image.
		final byte[] png = StringUtils.getBytes(new URL(Network.SERVER_ADDRESS + "photo/lisbon.png").openStream());
		// Port 0 takes a free port, and the backlog of 2 fits the two downloads served.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()))
		{
			// a photo host whose first answer breaks off halfway through the photo
			new Thread(() -> {
				// Serves exactly two connections, one for each download below.
				for (int i = 0; i < 2; i++)
					try (Socket client = server.accept())
					{
						final BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
						// Reading lines up to the blank one skips the request headers.
						while (!request.readLine().isEmpty())
							;
						final OutputStream out = client.getOutputStream();
						// The first answer is chunked and announces one chunk of the full size but
						// sends only half, then the socket closes; the second is complete, with
						// Content-Length.
						out.write((i == 0 ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
								+ Integer.toHexString(png.length) + "\r\n" : "HTTP/1.1 200 OK\r\nContent-Length: "
								+ png.length + "\r\nConnection: close\r\n\r\n").getBytes());
						out.write(png, 0, i == 0 ? png.length / 2 : png.length);
					}
					catch (IOException e)
					{
					}
			}).start();
			final String url = "http://127.0.0.1:" + server.getLocalPort() + "/photo.png";
			final ImageView broken = new ImageView(context), photo = new ImageView(context);
			broken.layout(0, 0, 100, 100);
			photo.layout(0, 0, 100, 100);

			// The cut-off download must leave the view without a drawable; a second task on the
			// same URL then gets the full answer.
			final AsyncTask<String, Void, byte[]> first = new DownloadImageTask(broken, false, false).execute(url);
			Harness.await(() -> first.getStatus() == AsyncTask.Status.FINISHED);
			assertNull(broken.getDrawable());
			new DownloadImageTask(photo, false, false).execute(url);
			Harness.await(() -> photo.getDrawable() instanceof BitmapDrawable);
		}
	}

	/** Fit has 9 km walked on each of the last 40 days. */
	private static void walkNineKmADayWithFit()
	{
		// The 1000L keeps the millisecond offset in long arithmetic.
		for (int day = 0; day < 40; day++)
			Fitness.HistoryApi.record(DataType.TYPE_DISTANCE_DELTA,
					Calendar.getInstance().getTimeInMillis() - day * 24 * 3600 * 1000L, 9000);
	}

	private static void awaitLists(final Activity activity) throws Exception
	{
		// A difficult section with more than its title means its rows have been bound.
		Harness.await(() -> activity.findViewById(R.id.loadingbar).getVisibility() == View.GONE
				&& section(activity, 2).size() > 1);
	}

	/** A section's shown texts: its title, then each shown path's name and distance. */
	private static List<String> section(final Activity activity, final int index)
	{
		return Harness.texts(activity.findViewById(SECTIONS[index]));
	}

	private static View row(final Activity activity, final int section, final int index)
	{
		// Rows are the RecyclerView's children, so only attached rows can be reached.
		return ((RecyclerView) activity.findViewById(SECTIONS[section]).findViewById(R.id.section_content))
				.getChildAt(index);
	}
}
