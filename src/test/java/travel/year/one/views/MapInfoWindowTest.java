/*
 * Opens the goal home with a goal from Warsaw to Prague, reaches the GoogleMap behind its map tab
 * and taps three markers: a point of interest, the user's position and the start. For each, the
 * texts of the returned info window are compared in order, so the point shows title, arrival and
 * description, the position shows distance walked and the start shows only its name.
 */
package travel.year.one.views;

import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.activities.GoalHomeActivity;
import travel.year.one.activities.MapTab;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;

/** Job 17: a marker's info window on the goal home's map (MapFragment.InfoWindow). */
@RunWith(RobolectricTestRunner.class)
public class MapInfoWindowTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void tappedMarkersShowTitleEtaAndDescription() throws Exception
	{
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
		Harness.chooseGoal(6); // Warsaw to Prague through Wrocław, 6 km a day
		final GoalHomeActivity activity = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		// A one-element array holds the map because the async callback may only write through an
		// effectively final variable.
		final GoogleMap[] map = new GoogleMap[1];
		for (Fragment tab : activity.getSupportFragmentManager().getFragments())
			if (tab instanceof MapTab)
				((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.goal_home_map))
						.getMapAsync(m -> map[0] = m);
		// The map comes back asynchronously and its markers may be added later, so both are
		// awaited.
		Harness.await(() -> map[0] != null && marker(map[0], "Wrocław Market Square") != null);

		assertEquals(Arrays.asList("Wrocław Market Square", "Arrival in 48 days",
				"One of the largest medieval market squares in Europe, with its Gothic town hall."),
				Harness.texts(map[0].tapMarker(marker(map[0], "Wrocław Market Square"))));
		assertEquals(Arrays.asList("You are here", "0.0 km walked"),
				Harness.texts(map[0].tapMarker(marker(map[0], "You are here"))));
		assertEquals(Collections.singletonList("Warsaw"), Harness.texts(map[0].tapMarker(marker(map[0], "Warsaw"))));
	}

	private static Marker marker(final GoogleMap map, final String title)
	{
		// Linear search by title; it returns null when no marker has the title, which keeps the
		// await above polling.
		for (Marker marker : map.getMarkers())
			if (title.equals(marker.getTitle()))
				return marker;
		return null;
	}
}
