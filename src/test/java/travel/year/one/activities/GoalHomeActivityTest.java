package travel.year.one.activities;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The goal home: tabs filled from the journey the server computes from the walked days. */
@RunWith(RobolectricTestRunner.class)
public class GoalHomeActivityTest
{
	private static final int RED = 0xFFF44336;
	private static final int GREEN = 0xFF7CB342;

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
		Fitness.HistoryApi.clear();
		StepsStorage.getInstance().clear();
	}

	@Test
	public void showsJourneyWalkedWithFit() throws Exception
	{
		Harness.chooseGoal(5);
		// Fit days since the last upload, two days ago: 4, 6 and 2 km
		walkFit(2, 4000, 6000);
		walkFit(1, 6000, 9000);
		walkFit(0, 2000, 3000);
		Settings.setStatsLastDay(daysAgo(2));

		final GoalHomeActivity home = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		final BarChart chart = home.findViewById(R.id.stats_chart);
		Harness.await(() -> chart.getData() != null);

		assertEquals("Goal: Prague", home.getSupportActionBar().getTitle());
		assertEquals("12.0", ((TextView) home.findViewById(R.id.goal_home_distance)).getText().toString());
		final SimpleDateFormat format = new SimpleDateFormat("dd-MM");
		assertEquals(Arrays.asList(format.format(daysAgo(2).getTime()), format.format(daysAgo(1).getTime()),
				format.format(daysAgo(0).getTime())), chart.getData().getXVals());
		final IBarDataSet bars = chart.getData().getDataSets().get(0);
		assertEquals(Arrays.asList(4f, 6f, 2f), Arrays.asList(bars.getEntryForIndex(0).getVal(),
				bars.getEntryForIndex(1).getVal(), bars.getEntryForIndex(2).getVal()));
		assertEquals(Arrays.asList(RED, GREEN, RED), bars.getColors());
		assertEquals(5f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);

		final List<String> poi = Harness.texts(home.findViewById(R.id.details_poi_future));
		assertTrue(poi.toString(), poi.contains("Wrocław Market Square") && poi.contains("Prague"));
		final List<String> markers = new ArrayList<>();
		for (Marker marker : map(home, R.id.goal_home_map).getMarkers())
			markers.add(marker.getTitle());
		assertTrue(markers.toString(), markers.contains("You are here") && markers.contains("Prague"));

		// the first award of the two earned is shown, both are posted as notifications
		final Dialog award = ShadowDialog.getLatestDialog();
		assertEquals("First kilometre", ((TextView) award.findViewById(R.id.award_name)).getText().toString());
		assertEquals(Arrays.asList("New award: First kilometre", "New award: Ten kilometres"), notificationTitles());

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

	private static Calendar daysAgo(final int days)
	{
		final Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.add(Calendar.DATE, -days);
		return day;
	}

	private static void walkFit(final int daysAgo, final float metres, final float steps)
	{
		Fitness.HistoryApi.record(DataType.TYPE_DISTANCE_DELTA, daysAgo(daysAgo).getTimeInMillis(), metres);
		Fitness.HistoryApi.record(DataType.TYPE_STEP_COUNT_DELTA, daysAgo(daysAgo).getTimeInMillis(), steps);
	}

	private static GoogleMap map(final GoalHomeActivity home, final int id) throws Exception
	{
		final GoogleMap[] map = new GoogleMap[1];
		for (android.support.v4.app.Fragment tab : home.getSupportFragmentManager().getFragments())
		{
			final SupportMapFragment fragment = (SupportMapFragment) tab.getChildFragmentManager().findFragmentById(id);
			if (fragment != null)
				fragment.getMapAsync(m -> map[0] = m);
		}
		Harness.await(() -> map[0] != null);
		return map[0];
	}

	private static List<String> notificationTitles()
	{
		final List<String> titles = new ArrayList<>();
		for (android.app.Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			titles.add(shadowOf(n).getContentTitle().toString());
		return titles;
	}
}
