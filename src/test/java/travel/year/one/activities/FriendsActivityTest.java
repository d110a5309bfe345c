package travel.year.one.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.AddFriend;
import travel.year.one.entities.Friends;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.PathsSections;
import travel.year.one.entities.SetUserName;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 10: the friends' ranking, its benchmark, and setting a nickname first. */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	/** Walks a day of a journey through the server as the step service does; returns the stats. */
	private static PathStats walk(final String session, final String device, final double km) throws Exception
	{
		// Values go as strings, two per day starting today, so one pair is one day walked; the
		// benchmark test below passes two pairs for two days.
		return new PathStats(session, device, Calendar.getInstance(), Arrays.asList(String.valueOf(km), "1000"));
	}

	/** Another user, made through the backend: a goal at 8 km a day, a day walked and a nickname; returns the code. */
	private static String traveller(final String nick, final double km) throws Exception
	{
		// No user ID is passed, so the server makes a new user; the nick also serves as the device
		// ID for the upload.
		final PathsSections sections = new PathsSections(new LatLng(52, 21), 8, null);
		new PathDetails(sections.getPathsSections().get(0).getPaths().get(0).getID(), sections.getSessionID());
		walk(sections.getSessionID(), nick, km);
		return new SetUserName(sections.getUserID(), nick).getUserCode();
	}

	/** The user with a goal at 5 km a day, 3 km walked, nicknamed, and the given friends. */
	private static void me(final String... friends) throws Exception
	{
		Harness.chooseGoal(5);
		// save keeps this user's own stats on the phone; the friends' stats come only from the
		// server.
		walk(Settings.getSessionID(), Settings.getDeviceID(), 3).save();
		Settings.setUserCode(new SetUserName(Settings.getUserID(), "Ann").getUserCode());
		// Friends come as name, km pairs, so the loop steps by two.
		for (int i = 0; i < friends.length; i += 2)
			new AddFriend(Settings.getUserID(), traveller(friends[i], Double.parseDouble(friends[i + 1])));
	}

	private static String text(final Activity screen, final int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void withoutCodeSetsNicknameFirst() throws Exception
	{
		Harness.chooseGoal(5);
		// Without a saved user code the friends screen starts SetNameActivity and finishes itself.
		final FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		assertEquals(SetNameActivity.class.getName(),
				shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
		assertTrue(friends.isFinishing());

		final SetNameActivity screen = Robolectric.buildActivity(SetNameActivity.class).setup().get();
		// The clock moves 40 seconds on before the first tap, as Harness.start does.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
		// an empty name is ignored, and does not hold back the next tap
		Harness.tap(screen, R.string.save);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.loadingbar).getVisibility());
		// Nothing was saved for the empty name.
		assertNull(Settings.getUserCode());

		((EditText) screen.findViewById(R.id.setname_input)).setText("Ann");
		Harness.tap(screen, R.string.save);
		// The screen finishes once the server answered; the assert expects the server to return
		// the same code when the same user sets the same name again.
		Harness.await(screen::isFinishing);
		assertEquals(new SetUserName(Settings.getUserID(), "Ann").getUserCode(), Settings.getUserCode());
		assertEquals(FriendsActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ranksFriendsAndComparesWithOne() throws Exception
	{
		// Bob walked 7 km, Cy 1 km, this user 3 km.
		me("Bob", "7", "Cy", "1");
		final FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		// The ranking loads in the background; the loading bar hiding marks its end.
		Harness.await(() -> screen.findViewById(R.id.loadingbar).getVisibility() == View.GONE);
		final String you = screen.getString(R.string.friends_you), perDay = screen.getString(R.string.label_distance_day);
		final ViewGroup list = screen.findViewById(R.id.friends_list_container);
		// Each row reads position, name (friends_you for this user), distance with one decimal and
		// the per-day label, ordered 7.0, 3.0, 1.0.
		assertEquals(Arrays.asList("1", "Bob", "7.0", perDay, "2", you, "3.0", perDay, "3", "Cy", "1.0", perDay),
				Harness.texts(list));

		Harness.tap(screen, R.string.friends_add);
		assertEquals(AddFriendActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Row 0 is Bob, first by distance; tapping it starts the benchmark with the intent the
		// built screen reads.
		list.getChildAt(0).performClick();
		final Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(BenchmarkActivity.class.getName(), started.getComponent().getClassName());
		final BenchmarkActivity benchmark = Robolectric.buildActivity(BenchmarkActivity.class, started).setup().get();
		// 3 and 7 km over one day each give speeds of 3.0 and 7.0 km a day.
		assertEquals(Arrays.asList(you, "Bob", "3", "7", "1", "1", "3.0", "7.0"), Arrays.asList(
				text(benchmark, R.id.benchmark_my_name), text(benchmark, R.id.benchmark_friend_name),
				text(benchmark, R.id.benchmark_my_distance), text(benchmark, R.id.benchmark_friend_distance),
				text(benchmark, R.id.benchmark_table_my_days), text(benchmark, R.id.benchmark_table_friend_days),
				text(benchmark, R.id.benchmark_table_my_speed), text(benchmark, R.id.benchmark_table_friend_speed)));

		// the chart: one day, a bar for each, and each one's daily goal as a limit line
		final BarChart chart = benchmark.findViewById(R.id.benchmark_chart);
		final BarData data = chart.getData();
		// One label per day in dd-MM form, here only today.
		assertEquals(Arrays.asList(new SimpleDateFormat("dd-MM").format(Calendar.getInstance().getTime())), data.getXVals());
		assertEquals(2, data.getDataSets().size());
		assertEquals(3f, data.getDataSets().get(0).getEntryForIndex(0).getVal(), 0.01);
		assertEquals(7f, data.getDataSets().get(1).getEntryForIndex(0).getVal(), 0.01);
		final ArrayList<Float> limits = new ArrayList<>();
		for (LimitLine line : chart.getAxisLeft().getLimitLines())
			limits.add(line.getLimit());
		// Limit lines at each one's daily goal: 5 km for this user, 8 km for Bob.
		assertEquals(Arrays.asList(5f, 8f), limits);

		// the arcs run up to each one's distance, the leader's full
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After three seconds of looper time the arcs show their values; both take the leader's 7
		// as max, so Bob's arc is full and this user's reads 3 of 7.
		final ArcProgress mine = benchmark.findViewById(R.id.benchmark_my_progress);
		final ArcProgress friend = benchmark.findViewById(R.id.benchmark_friend_progress);
		assertEquals(Arrays.asList(3, 7, 7, 7),
				Arrays.asList(mine.getProgress(), mine.getMax(), friend.getProgress(), friend.getMax()));
	}

	@Test
	public void benchmarkLabelsEachDayOfTheLongerHistory() throws Exception
	{
		// No friends passed: just this user's goal and 3 km.
		me();
		// Bob's phone runs a zone ahead: he walked today and, by its clock, tomorrow
		final PathsSections sections = new PathsSections(new LatLng(52, 21), 8, null);
		new PathDetails(sections.getPathsSections().get(0).getPaths().get(0).getID(), sections.getSessionID());
		// Two pairs of values make Bob's history two days long, against this user's one.
		new PathStats(sections.getSessionID(), "Bob", Calendar.getInstance(), Arrays.asList("4", "1000", "5", "1000"));
		new AddFriend(Settings.getUserID(), new SetUserName(sections.getUserID(), "Bob").getUserCode());
		final Friends friends = new Friends(Settings.getUserID());
		friends.save();
		// The list includes this user, so Bob's position is the first entry that isn't the user's
		// own; it goes in the "pos" extra.
		int bob = 0;
		while (friends.getFriend(bob).isMyUser())
			bob++;

		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BenchmarkActivity.class).putExtra("pos", bob);
		final BarChart chart = Robolectric.buildActivity(BenchmarkActivity.class, intent).setup().get()
				.findViewById(R.id.benchmark_chart);
		// One X label per day of the longer history: two.
		assertEquals(2, chart.getData().getXVals().size());
	}

	@Test
	public void withoutNetworkShowsSavedRankingAndRetryRecovers() throws Exception
	{
		// Bob is in the saved ranking; Cy is added on the server only afterwards, so the saved and
		// fresh lists differ by one row.
		me("Bob", "7");
		new Friends(Settings.getUserID()).save();
		new AddFriend(Settings.getUserID(), traveller("Cy", 1));

		final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the screen shows the error box and the saved ranking's two rows,
		// this user and Bob.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		final FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
		final ViewGroup list = screen.findViewById(R.id.friends_list_container);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.network_error_box).getVisibility());
		assertEquals(2, list.getChildCount());

		// Once the network is back, retry loads the server's ranking with Cy: three rows and no
		// error box.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		Harness.tap(screen, R.string.retry);
		Harness.await(() -> screen.findViewById(R.id.loadingbar).getVisibility() == View.GONE);
		assertEquals(View.GONE, screen.findViewById(R.id.network_error_box).getVisibility());
		assertEquals(3, list.getChildCount());
	}
}
