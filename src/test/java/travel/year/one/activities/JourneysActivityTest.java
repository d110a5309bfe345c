/*
 * Exercises the journeys screen: the current goal's row, the speed shown, the list of earlier
 * journeys loaded from the server, editing the daily speed and giving up the goal. walkDay saves a
 * day's stats for whichever goal is saved at that moment, so calling it between two chooseGoal
 * calls leaves one earlier journey behind the current one. row builds the texts a journey row is
 * expected to show, joined with the same bar used to join Harness.texts.
 */
package travel.year.one.activities;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.Settings;
import travel.year.one.views.EditDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 8: the journeys screen, from the goal home's menu. */
@RunWith(RobolectricTestRunner.class)
public class JourneysActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	/** Walks a day of the saved goal through the server as the step service does, and saves the stats. */
	private static PathStats walkDay(final double km) throws Exception
	{
		// Each day's stats are the km walked and 1500 steps per km cut to an int, both as strings:
		// walkDay(3) gives "3.0" and "4500".
		final PathStats stats = new PathStats(Settings.getSessionID(), Settings.getDeviceID(), Calendar.getInstance(),
				Arrays.asList(String.valueOf(km), String.valueOf((int) (km * 1500))));
		stats.save();
		return stats;
	}

	private static String row(final PathDetails details, final int km, final int days, final JourneysActivity screen)
	{
		// A row is two texts: "start - end" and "km label - days plural", where the plural form is
		// picked by the days count.
		return details.getStartName() + " - " + details.getEndName() + "|" + km + " "
				+ screen.getString(R.string.label_distance) + " - " + days + " "
				+ screen.getResources().getQuantityString(R.plurals.poi_days, days);
	}

	@Test
	public void showsJourneysSetsSpeedAndChangesGoal() throws Exception
	{
		Harness.chooseGoal(5);
		final PathStats first = walkDay(3);
		final PathDetails details = Harness.chooseGoal(10);
		// The journey length in days comes from the saved stats of the current goal, the one the
		// screen is expected to show as current.
		final int days = walkDay(7).getDistanceStats().getJourneyLength();

		final JourneysActivity screen = Robolectric.buildActivity(JourneysActivity.class).setup().get();
		final View current = screen.findViewById(R.id.journey_current);
		assertEquals(row(details, details.getDistance(), days, screen), String.join("|", Harness.texts(current)));
		// The speed label is expected to show the number given to chooseGoal as a decimal, 10 as
		// "10.0".
		assertEquals("10.0", ((TextView) screen.findViewById(R.id.journey_speed_value)).getText().toString());

		// the other journey (the first one, at half the speed, total km cut to int) comes from the server
		Harness.await(() -> screen.findViewById(R.id.loadingbar).getVisibility() == View.GONE);
		assertEquals(View.GONE, screen.findViewById(R.id.network_error_box).getVisibility());
		final List<String> list = Harness.texts(screen.findViewById(R.id.journey_all_container));
		assertEquals(row(details, (int) first.getDistanceStats().getTotal(),
				first.getDistanceStats().getJourneyLength(), screen), String.join("|", list));

		// set the daily speed: the server takes it and the stats are fetched anew
		Harness.tap(screen, R.string.journey_set_speed);
		final EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
		final EditText input = dialog.findViewById(R.id.edit_dialog_input);
		assertEquals("10.0", input.getText().toString());
		// An empty speed is refused: a toast with the edit dialog error appears and the dialog
		// stays open.
		input.setText("");
		dialog.findViewById(R.id.edit_dialog_save).performClick();
		Harness.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.settings_edit_dialog_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		input.setText("20");
		dialog.findViewById(R.id.edit_dialog_save).performClick();
		Harness.await(() -> !dialog.isShowing());
		assertEquals("20.0", ((TextView) screen.findViewById(R.id.journey_speed_value)).getText().toString());
		// The PathStats built with no arguments is expected to carry the stats fetched after the
		// change; doubling the speed from 10 to 20 must shorten the journey in days.
		final int newDays = new PathStats().getDistanceStats().getJourneyLength();
		assertTrue(newDays < days);
		assertEquals(row(details, details.getDistance(), newDays, screen), String.join("|", Harness.texts(current)));

		// change goal: confirmed, the goal is cleared and the screen closes
		Harness.tap(screen, R.string.journey_change_goal);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets work posted by the confirm button finish before the session
		// and path are checked.
		ShadowLooper.idleMainLooper();
		assertNull(Settings.getSessionID());
		assertNull(Settings.getPathID());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void seededSpeedSavedUnderArabicDigits() throws Exception
	{
		Harness.chooseGoal(5);
		walkDay(3);
		final JourneysActivity screen = Robolectric.buildActivity(JourneysActivity.class).setup().get();
		// Under an Egyptian Arabic locale the speed field may show Arabic digits; saving the
		// pre-filled value must still succeed and close the dialog.
		Harness.inLocale(new Locale("ar", "EG"), () -> {
			Harness.tap(screen, R.string.journey_set_speed);
			final EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
			dialog.findViewById(R.id.edit_dialog_save).performClick();
			Harness.await(() -> !dialog.isShowing());
			return null;
		});
	}

	@Test
	public void withoutSavedJourneyItJustFinishes()
	{
		// With no goal chosen, the screen has no journey to show and is expected to finish at
		// once.
		assertTrue(Robolectric.buildActivity(JourneysActivity.class).setup().get().isFinishing());
	}

}
