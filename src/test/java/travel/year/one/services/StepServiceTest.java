/*
 * Drives the background step service with a fake step counter and Robolectric's clock: sensor
 * readings turn into today's steps in StepsStorage, a two-minute repeating alarm uploads them, and
 * an award notification shows the upload went through. setUp adds a step counter, chooses a goal
 * and picks sensor mode, so each test starts in hardware mode unless it switches to Fit. The
 * helpers read, tick and notificationTitles feed sensor events, fire the alarm and wait, and read
 * back posted notification titles.
 */
package travel.year.one.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import travel.year.one.Harness;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background step counting. StepService times readings with System.currentTimeMillis; instrumented,
 * its calls follow Robolectric's clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "travel.year.one.services")
public class StepServiceTest
{
	private Application app;
	private Sensor counter;

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
		app = RuntimeEnvironment.getApplication();
		counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(counter);
		Harness.chooseGoal(5);
		Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
	}

	@Test
	public void countsStepsAndUploadsEveryTwoMinutes() throws Exception
	{
		// The restart broadcast is what starts the service; the looper is run so the receiver gets
		// it before the started service is checked.
		app.sendBroadcast(new Intent("RestartOneYearTravelService"));
		ShadowLooper.idleMainLooper();
		final Intent start = shadowOf(app).getNextStartedService();
		assertEquals(StepService.class.getName(), start.getComponent().getClassName());
		// The service is built from the intent that was started, with flags 0 and start id 1.
		final ServiceController<StepService> service = Robolectric.buildService(StepService.class, start)
				.create().startCommand(0, 1);

		// five minutes' walk: 2000 steps, 1.2 km
		read(10000);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		// Two readings five minutes apart count their difference: 12000 - 10000 = 2000 steps.
		read(12000);
		assertEquals(2000, stepsToday());

		final ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm repeats every 120000 ms, two minutes, and its pending intent carries the
		// service's alarm action.
		assertEquals(120000, alarm.getIntervalMs());
		assertEquals(StepService.ACTION_STEP_SERVICE_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());
		alarms().fireAlarm(alarm);
		Harness.await(() -> notificationTitles().equals(Arrays.asList("New award: First kilometre")));

		// stopped, it asks to be started again
		service.destroy();
		// Destroying the service is expected to start it again once the looper runs.
		ShadowLooper.idleMainLooper();
		assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void readingsBecomeSteps() throws Exception
	{
		Robolectric.buildService(StepService.class).create().startCommand(0, 1);
		read(5000);
		// The first reading only sets the base, so no steps are counted yet.
		assertEquals(0, stepsToday());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		read(5006);
		assertEquals(6, stepsToday());
		// 94 steps in 300 ms: at most one each 100 ms
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		read(5100);
		// Only 300 / 100 = 3 of the 94 are kept, taking today from 6 to 9.
		assertEquals(9, stepsToday());
		// the counter restarted (a reboot): one step
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		read(12);
		// Today goes from 9 to 10, not up by 12.
		assertEquals(10, stepsToday());
	}

	@Test
	public void uploadsOnlyWhenMovedOver350() throws Exception
	{
		Robolectric.buildService(StepService.class).create().startCommand(0, 1);
		// StepsStorage is set directly, so no sensor readings are needed; this first tick is the
		// upload the 350-step rule is measured from.
		StepsStorage.getInstance().setSteps(1500L);
		tick();
		// 1850 steps would pass the first kilometre, but moved only 350 since the upload
		StepsStorage.getInstance().setSteps(1850L);
		tick();
		// 1850 - 1500 = 350 is not over the limit, so no award notification has been posted.
		assertEquals(0, notificationTitles().size());

		StepsStorage.getInstance().setSteps(1851L);
		// 1851 - 1500 = 351 passes the limit; the alarm is fired directly because the wait is on
		// the notification itself.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Harness.await(() -> notificationTitles().equals(Arrays.asList("New award: First kilometre")));
	}

	@Test
	public void uploadsFitDaysInFitMode() throws Exception
	{
		Settings.setStepsMode(Settings.STEPSMODE.GOOGLEFIT);
		// In Fit mode today's figures come from Fit history: 1500 metres and 2500 steps are
		// recorded for now.
		Fitness.HistoryApi.record(DataType.TYPE_DISTANCE_DELTA, Calendar.getInstance().getTimeInMillis(), 1500);
		Fitness.HistoryApi.record(DataType.TYPE_STEP_COUNT_DELTA, Calendar.getInstance().getTimeInMillis(), 2500);
		Robolectric.buildService(StepService.class).create().startCommand(0, 1);
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Harness.await(() -> notificationTitles().equals(Arrays.asList("New award: First kilometre")));
	}

	private void read(final float value)
	{
		// Sends one counter event whose single value is the running total, as a step counter
		// sensor reports steps since boot.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(counter).setValues(new float[] {value}).build());
	}

	private static long stepsToday()
	{
		final List<String> stats = StepsStorage.getInstance().getStats(Calendar.getInstance());
		// The last entry of today's stats list is taken as today's step count.
		return Long.parseLong(stats.get(stats.size() - 1));
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The two-minute alarm goes off; waits for the AsyncTasks started so far, which run one after another. */
	private void tick() throws Exception
	{
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		// The looper is run first so tasks the alarm starts from the main thread are queued ahead
		// of the marker.
		ShadowLooper.idleMainLooper();
		// An empty task queued last; its FINISHED status shows the tasks queued before it are
		// done.
		final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(final Void... nothing)
			{
				return null;
			}
		}.execute();
		Harness.await(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
	}

	private List<String> notificationTitles()
	{
		final List<String> titles = new ArrayList<>();
		// Titles are read from every notification the manager holds, so duplicates and order count
		// in the equals checks.
		for (android.app.Notification n : shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			titles.add(shadowOf(n).getContentTitle().toString());
		return titles;
	}
}
