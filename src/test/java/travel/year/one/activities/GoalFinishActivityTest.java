/*
 * Builds a finished journey and checks the finish screen's summary, its share intent and the way
 * back to choosing a goal. The goal is chosen first, then one saved PathStats record supplies the
 * walked days, so the screen opens on a journey already past its total. The share and new-goal
 * buttons are found as the last two children of the column that holds the goal name.
 */
package travel.year.one.activities;

import android.content.Intent;
import android.view.ViewGroup;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the finished journey's summary, share and a new goal in GoalFinishActivity. */
@RunWith(RobolectricTestRunner.class)
public class GoalFinishActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void summaryShareAndNewGoal() throws Exception
	{
		Harness.chooseGoal(6); // Warsaw to Prague, 508 km
		final Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// two walked days of 300 km each pass the total, as the home screen sends and saves them
		new PathStats(Settings.getSessionID(), Settings.getDeviceID(), yesterday,
				Arrays.asList("300.0", "400000", "300.0", "400000")).save();

		// Two days of 300 km give 600 km over 2 days, so the summary shows the route name, the day
		// count 2 and 300.0 km a day.
		final GoalFinishActivity activity = Robolectric.buildActivity(GoalFinishActivity.class).setup().get();
		assertEquals(Arrays.asList("Warsaw - Prague", "2", activity.getString(R.string.finish_days), "300.0",
				activity.getString(R.string.label_distance_day), activity.getString(R.string.share),
				activity.getString(R.string.finish_new_goal)),
				Harness.texts(activity.findViewById(android.R.id.content)));
		// The progress circle's maximum is the route's 508 km, not the 600 km walked.
		assertEquals(508, ((DonutProgress) activity.findViewById(R.id.goal_finish_progress)).getMax());

		// The buttons are reached through the name's parent column, counting back from its end.
		final ViewGroup column = (ViewGroup) activity.findViewById(R.id.goal_finish_name).getParent();
		column.getChildAt(column.getChildCount() - 2).performClick(); // share
		// The share goes through a chooser wrapping an ACTION_SEND intent; its text names the
		// goal, the route total of 508 km rather than the 600 km walked, and the 2 days.
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I walked all the way to Prague: 508 km in 2 days with One Year Travel!",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(activity.getString(R.string.finish_share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));

		column.getChildAt(column.getChildCount() - 1).performClick(); // choose a new goal
		assertEquals(GoalSelectorActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Choosing a new goal clears the stored path ID and finishes this screen.
		assertNull(Settings.getPathID());
		assertTrue(activity.isFinishing());
	}
}
