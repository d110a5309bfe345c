/*
 * Checks the achievements screen with a real goal and saved stats: the titles in the earned and
 * future lists, the dialog each row opens, its share intent and its way back to the list. The
 * first test counts pool threads before building the screen and waits for the count to drop back,
 * so the pools that load photos must end once their work is done. Without saved stats the screen
 * finishes during setup, which the second test checks.
 */
package travel.year.one.activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Achievements: the awards earned on the walked journey and those ahead, each opening its dialog. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void listsAwardsAndSharesOne() throws Exception
	{
		Harness.chooseGoal(5);
		// 20000 steps today, 12 km, uploaded and kept as the home screen does
		StepsStorage.getInstance().setSteps(20000L);
		// getStats(today) builds the day's values from the steps just set; save keeps the server's
		// answer on the phone, which the second test shows the screen needs.
		final Calendar today = Calendar.getInstance();
		new PathStats(Settings.getSessionID(), Settings.getDeviceID(), today,
				StepsStorage.getInstance().getStats(today)).save();

		// Counted before the screen exists, so the final await can tell when the screen's own
		// pools have ended.
		final int threads = Harness.poolThreads();
		final AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
		final ViewGroup earned = screen.findViewById(R.id.achievements_list);
		final ViewGroup future = screen.findViewById(R.id.achievements_future_list);
		// With 12 km walked, only the 1 km and 10 km awards are earned; the rest are ahead, in the
		// order the screen lists them.
		assertEquals(Arrays.asList("First kilometre", "Ten kilometres"), Harness.texts(earned));
		assertEquals(Arrays.asList("Marathon", "A hundred kilometres", "A quarter of the way", "Halfway there",
				"Three quarters of the way", "Five hundred kilometres", "Arrived in Prague"), Harness.texts(future));

		// Row 1 is Ten kilometres; its dialog's texts are read from the root view: header, title,
		// message and both buttons.
		earned.getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("New achievement!", "Ten kilometres", "You have walked 10 km on your journey.",
				"Share", "Achievements"), Harness.texts(dialog.findViewById(R.id.award_header).getRootView()));
		// Share opens a chooser wrapping an ACTION_SEND intent whose subject is the award title
		// and whose text names the route.
		dialog.findViewById(R.id.award_share).performClick();
		final Intent chooser = shadowOf(screen).getNextStartedActivity();
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Ten kilometres", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ten kilometres on my walk from Warsaw to Prague"));
		// The dialog's list button starts AchievementsActivity again.
		dialog.findViewById(R.id.award_list).performClick();
		assertEquals(AchievementsActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// an award ahead: how far it is, nothing to share
		future.getChildAt(0).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// 12 km walked with 30 km to go puts Marathon at 42 km, and 12 / 42 ≈ 28.6% shows as 29%;
		// a future award's dialog hides its share button.
		assertEquals(Arrays.asList("Achievement ahead", "Marathon",
				"You have walked 29% of the way to this achievement; 30 km to go.", "Achievements"),
				Harness.texts(dialog.findViewById(R.id.award_header).getRootView()));
		assertEquals(View.GONE, dialog.findViewById(R.id.award_share).getVisibility());
		// the photo pools of the lists and of the dialogs end with their photos
		Harness.await(() -> Harness.poolThreads() <= threads);
	}

	@Test
	public void closesWithoutSavedStats() throws Exception
	{
		Harness.chooseGoal(5);
		// Only a goal is chosen and no PathStats saved, so the screen must be finishing right
		// after setup.
		assertTrue(Robolectric.buildActivity(AchievementsActivity.class).setup().get().isFinishing());
	}
}
