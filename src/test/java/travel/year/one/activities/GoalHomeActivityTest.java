/*
 * Drives the goal home screen through journeys built from walked days. Most tests choose goal 5,
 * whose goal is Prague, and feed distance as Fit history through walkFit or as a hardware step
 * count in StepsStorage. They then open the screen, mostly through launch(), and read the chart,
 * the distance text, the dialogs, the notifications or the next started activity. Settings carries
 * state between launches within one test: the last uploaded day, the hash to send and the details
 * update time. daysAgo fixes every time at noon, so recorded days and chart labels land on the
 * intended dates.
 */
package travel.year.one.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.Friend;
import travel.year.one.entities.Friends;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.RestoreUser;
import travel.year.one.entities.SetUserName;
import travel.year.one.entities.UserInfo;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The goal home: tabs filled from the journey the server computes from the walked days. */
@RunWith(RobolectricTestRunner.class)
public class GoalHomeActivityTest
{
	/**
	 * Expected bar colours, compared with the colours of the chart's first data set.
	 */
	private static final int RED = 0xFFF44336;
	private static final int GREEN = 0xFF7CB342;
	/**
	 * Day-month labels as on the chart's x axis, formatted in the default locale.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("dd-MM");

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void showsJourneyWalkedWithFit() throws Exception
	{
		Harness.chooseGoal(5);
		// Fit days since the last upload, two days ago: 4, 6 and 2 km
		walkFit(2, 4000, 6000);
		// With 6000 steps for 6 km, this day is the one that reaches the 5 km limit line below.
		walkFit(1, 6000, 9000);
		walkFit(0, 2000, 3000);
		// The last upload is set after the Fit records, to two days back, the first of the three
		// recorded days.
		Settings.setStatsLastDay(daysAgo(2));

		final GoalHomeActivity home = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		final BarChart chart = home.findViewById(R.id.stats_chart);
		// The chart's data must exist before its labels and bars are read.
		Harness.await(() -> chart.getData() != null);

		assertEquals("Goal: Prague", home.getSupportActionBar().getTitle());
		// 4 + 6 + 2 km from the Fit records gives the 12.0 shown.
		assertEquals("12.0", ((TextView) home.findViewById(R.id.goal_home_distance)).getText().toString());
		assertEquals(Arrays.asList(format.format(daysAgo(2).getTime()), format.format(daysAgo(1).getTime()),
				format.format(daysAgo(0).getTime())), chart.getData().getXVals());
		final IBarDataSet bars = chart.getData().getDataSets().get(0);
		assertEquals(Arrays.asList(4f, 6f, 2f), Arrays.asList(bars.getEntryForIndex(0).getVal(),
				bars.getEntryForIndex(1).getVal(), bars.getEntryForIndex(2).getVal()));
		// Against the 5 km limit line, the 4 and 2 km days are RED and the 6 km day is GREEN.
		assertEquals(Arrays.asList(RED, GREEN, RED), bars.getColors());
		assertEquals(5f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);

		final List<String> poi = Harness.texts(home.findViewById(R.id.details_poi_future));
		// Points and markers are checked with contains, so others may be listed too.
		assertTrue(poi.toString(), poi.contains("Wrocław Market Square") && poi.contains("Prague"));
		final List<String> markers = new ArrayList<>();
		// The map is fetched from the tab that holds goal_home_map.
		for (Marker marker : map(home, R.id.goal_home_map).getMarkers())
			markers.add(marker.getTitle());
		assertTrue(markers.toString(), markers.contains("You are here") && markers.contains("Prague"));

		// the first award of the two earned is shown, both are posted as notifications
		final Dialog award = ShadowDialog.getLatestDialog();
		assertEquals("First kilometre", ((TextView) award.findViewById(R.id.award_name)).getText().toString());
		// 12 km passes both one and ten kilometres, so both awards are posted, in that order.
		assertEquals(Arrays.asList("New award: First kilometre", "New award: Ten kilometres"), notificationTitles());

		// Menu items and the screens they open are paired by index; each click's started activity
		// is taken off the queue before the next click.
		final int[] items = {R.id.action_achievements, R.id.action_journeys, R.id.action_friends, R.id.action_help,
				R.id.action_settings};
		final Class<?>[] screens = {AchievementsActivity.class, JourneysActivity.class, FriendsActivity.class,
				HelpActivity.class, SettingsActivity.class};
		for (int i = 0; i < items.length; i++)
		{
			shadowOf(home).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void dirtyAnswerMakesItResendFromLastDate() throws Exception
	{
		Harness.chooseGoal(5);
		// the journey's last walked day on the server is three days ago, as on a phone restored since
		new PathStats(Settings.getSessionID(), Settings.getDeviceID(), daysAgo(3), Arrays.asList("3.0", "5000"));
		// In hardware mode, 2000 steps count as today's 1.2 km at 0.6 m a step.
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		StepsStorage.getInstance().setSteps(2000L);

		final BarChart chart = launch().findViewById(R.id.stats_chart);

		// The chart starts three days back at the server's last day; the two days between, with
		// nothing walked, hold 0, and today holds 1.2 km.
		assertEquals(format.format(daysAgo(3).getTime()), chart.getData().getXVals().get(0));
		final IBarDataSet bars = chart.getData().getDataSets().get(0);
		assertEquals(4, bars.getEntryCount());
		assertEquals(Arrays.asList(3f, 0f, 0f, 1.2f), Arrays.asList(bars.getEntryForIndex(0).getVal(),
				bars.getEntryForIndex(1).getVal(), bars.getEntryForIndex(2).getVal(), bars.getEntryForIndex(3).getVal()));
	}

	@Test
	public void newAwardAndNotificationsShownOnce() throws Exception
	{
		Harness.chooseGoal(5);
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		StepsStorage.getInstance().setSteps(2000L);
		launch();
		// 1.2 km is enough for the first award only.
		assertEquals("First kilometre", awardShown());
		assertEquals(Arrays.asList("New award: First kilometre"), notificationTitles());

		// the user dismisses them; the same journey again brings neither back
		ShadowDialog.getLatestDialog().dismiss();
		notifications().cancelAll();
		launch();
		// The count is still one shown dialog after the second launch, so the first launch's award
		// is not offered again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(0, notificationTitles().size());

		// 17000 steps are 10.2 km, which earns the second award; only that one is shown and
		// posted.
		StepsStorage.getInstance().setSteps(17000L);
		launch();
		assertEquals("Ten kilometres", awardShown());
		assertEquals(Arrays.asList("New award: Ten kilometres"), notificationTitles());
	}

	@Test
	public void movedDeviceAndPassedTotalLeaveHome() throws Exception
	{
		Harness.chooseGoal(5);
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		// another phone restores the account
		new RestoreUser(new UserInfo(Settings.getUserID()).getAccountID(), "another-phone");
		assertLeavesFor(InvalidDeviceActivity.class);

		Harness.chooseGoal(5);
		// 900000 steps are 540 km at 0.6 m a step, past the route's total, so home leaves for the
		// finish screen.
		StepsStorage.getInstance().setSteps(900000L);
		assertLeavesFor(GoalFinishActivity.class);
	}

	@Test
	public void hashSentOnceAndDetailsFetchedWeekly() throws Exception
	{
		Harness.chooseGoal(5);
		// Ann's user code comes from the user who chose first; after clearAll and a new choice,
		// the current user holds that code as the hash to send.
		final String annCode = new SetUserName(Settings.getUserID(), "Ann").getUserCode();
		Settings.clearAll();
		Harness.chooseGoal(5);
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		Settings.setHash(annCode);
		// Seven days plus one minute ago, so the details count as older than a week.
		final long weekAgo = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L - 60000;
		Settings.setDetailsUpdateTime(weekAgo);

		launch();
		// The hash is expected to be cleared once it has been sent; Ann then shows among the
		// current user's friends.
		Harness.await(() -> Settings.getHash() == null);
		final List<String> friends = new ArrayList<>();
		for (Friend friend : new Friends(Settings.getUserID()).getFriends())
			friends.add(friend.getUserName());
		assertTrue(friends.toString(), friends.contains("Ann"));
		// A later update time shows that the week-old details were fetched again.
		assertTrue(Settings.getDetailsUpdateTime() > weekAgo);

		// fetched less than a week ago: kept
		Settings.setDetailsUpdateTime(weekAgo + 120000);
		launch();
		// weekAgo + 120000 is one minute inside the week, so the launch leaves the update time as
		// it was.
		assertEquals(weekAgo + 120000, (long) Settings.getDetailsUpdateTime());
	}

	@Test
	public void savedJourneyShownOfflineAndRetryUpdatesIt() throws Exception
	{
		Harness.chooseGoal(5);
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		StepsStorage.getInstance().setSteps(2000L);
		launch();
		StepsStorage.getInstance().setSteps(3000L);
		final ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first launch, online, stored the journey at 1.2 km; the steps then rise to 3000,
		// which is 1.8 km, while offline.
		final NetworkInfo connected = manager.getActiveNetworkInfo();
		final ShadowConnectivityManager network = shadowOf(manager);
		network.setActiveNetworkInfo(null);

		final GoalHomeActivity home = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		final ViewGroup box = home.findViewById(R.id.network_error_box);
		final TextView distance = home.findViewById(R.id.goal_home_distance);
		assertEquals(View.VISIBLE, box.getVisibility());
		// Offline, the error box shows and the distance is the stored 1.2, not the 1.8 now
		// counted.
		assertEquals("1.2", distance.getText().toString());

		network.setActiveNetworkInfo(connected);
		// Child 1 of the error box is retry; after it the distance becomes 1.8 and the box is
		// hidden.
		box.getChildAt(1).performClick();
		Harness.await(() -> distance.getText().toString().equals("1.8"));
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void detailsFetchedOnFirstLaunchAreShown() throws Exception
	{
		Harness.chooseGoal(5);
		// With details.json deleted, the first launch starts without stored details, and the title
		// and distance must still appear.
		RuntimeEnvironment.getApplication().deleteFile("details.json");
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		StepsStorage.getInstance().setSteps(2000L);

		final GoalHomeActivity home = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		final TextView distance = home.findViewById(R.id.goal_home_distance);
		Harness.await(() -> "Goal: Prague".equals(String.valueOf(home.getSupportActionBar().getTitle()))
				&& distance.getText().toString().equals("1.2"));
	}

	@Test
	public void walkedDaysUploadedUnderArabicDigits() throws Exception
	{
		Harness.chooseGoal(5);
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		StepsStorage.getInstance().setSteps(2000L);
		// Under an Arabic locale the upload must still succeed: the error box stays hidden and the
		// stored current distance is 1.2.
		Harness.inLocale(new Locale("ar", "EG"), () -> {
			assertEquals(View.GONE, launch().findViewById(R.id.network_error_box).getVisibility());
			assertEquals(1.2, new PathStats().getDistanceStats().getCurrent(), 0.001);
			return null;
		});
	}

	/** Opens the home screen and waits until its stats upload has ended. */
	private static GoalHomeActivity launch() throws Exception
	{
		final GoalHomeActivity home = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		Harness.await(() -> home.findViewById(R.id.loadingbar).getVisibility() == View.GONE);
		return home;
	}

	private static void assertLeavesFor(final Class<?> screen) throws Exception
	{
		final GoalHomeActivity home = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		// peekNextStartedActivity leaves the started activity queued for getNextStartedActivity on
		// the next line.
		Harness.await(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	private static String awardShown()
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.award_name)).getText().toString();
	}

	private static Calendar daysAgo(final int days)
	{
		// Fixing the hour at noon keeps the instant inside the intended calendar day, whatever the
		// time the test runs.
		final Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.add(Calendar.DATE, -days);
		return day;
	}

	private static void walkFit(final int daysAgo, final float metres, final float steps)
	{
		// Both records use the same noon instant, so the distance and the steps fall on one day.
		Fitness.HistoryApi.record(DataType.TYPE_DISTANCE_DELTA, daysAgo(daysAgo).getTimeInMillis(), metres);
		Fitness.HistoryApi.record(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(daysAgo).getTimeInMillis(), steps);
	}

	private static GoogleMap map(final GoalHomeActivity home, final int id) throws Exception
	{
		final GoogleMap[] map = new GoogleMap[1];
		// Each tab keeps its map in its child fragment manager, so every tab is searched; a tab
		// without that ID is skipped.
		for (android.support.v4.app.Fragment tab : home.getSupportFragmentManager().getFragments())
		{
			final SupportMapFragment fragment = (SupportMapFragment) tab.getChildFragmentManager().findFragmentById(id);
			if (fragment != null)
				fragment.getMapAsync(m -> map[0] = m);
		}
		Harness.await(() -> map[0] != null);
		return map[0];
	}

	private static NotificationManager notifications()
	{
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<String> notificationTitles()
	{
		final List<String> titles = new ArrayList<>();
		// Titles of all posted notifications; after cancelAll the test expects this list to be
		// empty.
		for (android.app.Notification n : shadowOf(notifications()).getAllNotifications())
			titles.add(shadowOf(n).getContentTitle().toString());
		return titles;
	}
}
