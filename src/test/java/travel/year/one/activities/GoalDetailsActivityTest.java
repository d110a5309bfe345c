/*
 * Opens the goal details screen for the path "berlin" under a session computed from (52, 21), and
 * checks four things: the listed texts, the point-of-interest dialog, the route on the map and the
 * hand-off to the home screen. A second case opens the screen with no active network, then checks
 * that retry loads the details and that the action bar's first child closes the screen. Both cases
 * go through open(), which gives the screen the path ID and the session ID made in setUp.
 */
package travel.year.one.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathsSections;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a goal's details in GoalDetailsActivity, opened from the selector with its extras. */
@RunWith(RobolectricTestRunner.class)
public class GoalDetailsActivityTest
{
	/**
	 * Session of the paths computed in setUp; each intent carries it, and the direction test
	 * expects Settings to hold it after the hand-off.
	 */
	private String sessionID;

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
		sessionID = new PathsSections(new LatLng(52, 21), 6, null).getSessionID();
	}

	@Test
	public void detailsPoiMapAndDirection() throws Exception
	{
		// Counted before the screen opens, so the later wait can tell when the photo loads started
		// by the list and the dialog have ended.
		final int threads = Harness.poolThreads();
		final GoalDetailsActivity activity = open();
		final View scroll = activity.findViewById(R.id.goal_details_scroll);
		// The assertions run only after the scroll view has become visible.
		Harness.await(() -> scroll.getVisibility() == View.VISIBLE);

		// Order is start name, difficulty line, duration and total distance, then each point of
		// interest with its distance; 586 km at 9.0 km a day is about 65 days, shown as 2 months.
		assertEquals(Arrays.asList("Warsaw", "Challenging: 9.0 km/day", "2 months", "586km",
				"Wrocław Market Square", "292", "km", "Berlin", "586", "km"), Harness.texts(scroll));
		assertEquals("Berlin", Harness.texts(activity.findViewById(R.id.goal_details_end_name)).get(0));
		// The challenging difficulty is expected to show the medium drawable.
		assertEquals(R.drawable.difficulty_medium, shadowOf(((ImageView) activity.findViewById(
				R.id.goal_details_difficulty)).getDrawable()).getCreatedFromResId());

		((ViewGroup) activity.findViewById(R.id.details_poi_future)).getChildAt(0).performClick();
		// Clicking the first future point of interest opens a dialog holding its name and
		// description.
		final Dialog poi = ShadowDialog.getLatestDialog();
		assertTrue(poi.isShowing());
		assertTrue(Harness.texts(poi.getWindow().getDecorView()).containsAll(Arrays.asList("Wrocław Market Square",
				"One of the largest medieval market squares in Europe, with its Gothic town hall.")));
		poi.dismiss();
		// the photo pools of the list and of the dialog end with their photos
		Harness.await(() -> Harness.poolThreads() <= threads);

		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.goal_details_map))
				.getMapAsync(m -> map[0] = m);
		// Waiting for markers as well as the map keeps the polyline checks from running on an
		// empty map.
		Harness.await(() -> map[0] != null && !map[0].getMarkers().isEmpty());
		// without progress the whole route is red, from the start through Wrocław to Berlin
		assertEquals(2, map[0].getPolylines().size());
		assertEquals(Arrays.asList(new LatLng(52, 21), new LatLng(51.11, 17.032), new LatLng(52.52, 13.405)),
				map[0].getPolylines().get(1).getPoints());
		// The first two markers sit on the start and the end of the route, not on the Wrocław
		// point between them.
		assertEquals(Arrays.asList(new LatLng(52, 21), new LatLng(52.52, 13.405)),
				Arrays.asList(map[0].getMarkers().get(0).getPosition(), map[0].getMarkers().get(1).getPosition()));

		// After the direction click, Settings holds the path ID and the session ID, and
		// PathDetails() with no arguments returns Berlin's details.
		activity.findViewById(R.id.goal_details_direction).performClick();
		assertEquals(GoalHomeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("berlin", Settings.getPathID());
		assertEquals(sessionID, Settings.getSessionID());
		assertEquals("Berlin", new PathDetails().getEndName());
	}

	@Test
	public void noNetworkShowsErrorRetryRecoversAndBackCloses() throws Exception
	{
		final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = connectivity.getActiveNetworkInfo();
		// The connected state is kept so it can be put back; a null active network makes the
		// device look offline while the screen opens.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		final GoalDetailsActivity activity = open();
		final View error = activity.findViewById(R.id.network_error);
		// Offline, the error view shows and the direction button is hidden.
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.goal_details_direction).getVisibility());

		// The network is restored before the click on child 1 of the error view, its retry, so the
		// retry can load the details.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		((ViewGroup) error).getChildAt(1).performClick();
		Harness.await(() -> activity.findViewById(R.id.goal_details_direction).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals("Warsaw", Harness.texts(activity.findViewById(R.id.goal_details_start_name)).get(0));

		((ViewGroup) activity.findViewById(R.id.goal_details_actionbar)).getChildAt(0).performClick();
		// The click on the action bar's first child acts as back and finishes the screen.
		assertTrue(activity.isFinishing());
	}

	private GoalDetailsActivity open()
	{
		// The extras a selector row hands on: the path ID and the session the paths were computed
		// in.
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoalDetailsActivity.class)
				.putExtra("id", "berlin").putExtra("sessionid", sessionID);
		return Robolectric.buildActivity(GoalDetailsActivity.class, intent).setup().get();
	}
}
