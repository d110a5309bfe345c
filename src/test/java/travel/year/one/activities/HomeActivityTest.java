/*
 * Drives the welcome screen through its routes: a view link whose hash query value is stored
 * before a saved goal sends the user on to the goal home, a start tap without a step counter that
 * picks Fit mode and offers a dialog to install or connect Fit, and a start tap with a step
 * counter that goes straight to the goal selector, next to a login tap. Fit history and the sensor
 * list are seeded before the activity is built and tapped.
 */
package travel.year.one.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void launchLinkStoresHashAndSavedGoalOpensGoalHome() throws Exception
	{
		// With a goal saved first, the link is expected to lead on to GoalHomeActivity and close
		// the welcome screen.
		Harness.chooseGoal(8);
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://one.year.travel/?hash=AB23CD"))).setup().get();

		assertEquals("AB23CD", Settings.getHash());
		assertEquals(GoalHomeActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void startWithoutStepCounterReadsFitSpeedOrOpensStore() throws Exception
	{
		// a month of Fit days at 12.3 km a day (one sample at noon each day)
		final Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		// Forty days back from today cover more than the month of samples; the calendar moves back
		// one day after each pair of samples is recorded.
		for (int i = 0; i < 40; i++, day.add(Calendar.DATE, -1))
		{
			Fitness.HistoryApi.record(DataType.TYPE_DISTANCE_DELTA, day.getTimeInMillis(), 12300);
			Fitness.HistoryApi.record(DataType.TYPE_STEP_COUNT_DELTA, day.getTimeInMillis(), 16400);
		}
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertTrue(Harness.tap(home.findViewById(android.R.id.content), home.getString(R.string.home_start)));
		final Dialog fit = ShadowDialog.getLatestDialog();
		assertTrue(fit.isShowing());
		// No step counter sensor was added in this test, so tapping start is expected to choose
		// Fit mode and show the Fit dialog.
		assertEquals(Settings.STEPSMODE.GOOGLEFIT, Settings.getStepsMode());

		assertTrue(Harness.tap(fit.getWindow().getDecorView(), home.getString(R.string.home_install)));
		final Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.google.android.apps.fitness", store.getDataString());

		assertTrue(Harness.tap(fit.getWindow().getDecorView(), home.getString(R.string.home_connect)));
		// The selector is started after the tap returns, so the test polls until a started
		// activity shows up before taking it.
		Harness.await(() -> shadowOf(home).peekNextStartedActivity() != null);
		final Intent selector = shadowOf(home).getNextStartedActivity();
		assertEquals(GoalSelectorActivity.class.getName(), selector.getComponent().getClassName());
		// 12300 metres a day is 12.3 km, and the selector's int speed extra is expected to hold
		// 12.
		assertEquals(12, selector.getIntExtra("speed", -1));
		assertTrue(home.isFinishing());
	}

	@Test
	public void startWithStepCounterOpensSelectorAndLinkOpensLogin() throws Exception
	{
		final Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertTrue(Harness.tap(home.findViewById(android.R.id.content), home.getString(R.string.home_start)));
		// With a step counter there is no Fit dialog, and the selector gets no speed extra.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(Settings.STEPSMODE.HARDWARE, Settings.getStepsMode());
		final Intent selector = shadowOf(home).getNextStartedActivity();
		assertEquals(GoalSelectorActivity.class.getName(), selector.getComponent().getClassName());
		assertFalse(selector.hasExtra("speed"));

		// A fresh welcome screen is built for the login tap, apart from the one that already
		// started the selector.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(Harness.tap(home.findViewById(android.R.id.content), home.getString(R.string.home_login)));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
