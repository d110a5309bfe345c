/*
 * Runs in the background to count steps from the hardware step counter and to upload progress
 * every two minutes. onStartCommand registers the sensor listener, the update receiver and a
 * repeating alarm once. onSensorChanged turns cumulative counter readings into capped deltas and
 * stores them in StepsStorage. Each alarm broadcast reaches mUpdateReceiver, which reads stats
 * from StepsStorage or FitApi, depending on the steps mode, and hands them to CheckPathStatsTask.
 * That task decides off the main thread whether to upload, then posts any new notifications.
 * onDestroy tears this down and broadcasts a restart intent.
 */
package travel.year.one.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Calendar;
import java.util.List;

import travel.year.one.R;
import travel.year.one.activities.Application;
import travel.year.one.activities.HomeActivity;
import travel.year.one.entities.Notification;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.FitApi;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;

public class StepService extends Service implements SensorEventListener {

    /**
     * Prevents double registration; it is read and written only inside the synchronized
     * onStartCommand and onDestroy.
     */
    private boolean isRunning = false;

    private SensorManager smanager;
    private Sensor sensor = null;

    /**
     * Assigned only when a step counter exists, so it stays null on devices without one.
     */
    private StepsStorage sstorage;

    /**
     * Counter value and wall-clock time of the last processed event. A value of 0 means no event
     * yet, so the first reading only sets the baseline and stores a zero delta.
     */
    private Long lastSteps = 0L;
    private Long lastUpdate = 0L;

    /**
     * The alarm's PendingIntent and the receiver's IntentFilter must both use this action for the
     * update cycle to run.
     */
    public final static String ACTION_STEP_SERVICE_ALARM = "OneYearTravelServiceAlarm";
    private PendingIntent mSensorUpdatePIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            registerListeners();
            isRunning = true;
        }

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();

        if (isRunning) {
            isRunning = false;

            // sstorage is null when no step counter was found, so this final addSteps call with
            // zero steps and the true flag runs only on devices that have one.
            if (sstorage != null)
                sstorage.addSteps(0L,true);

            unregisterListeners();
        }

        // Sent after every destroy, even when isRunning was already false.
        sendBroadcast(new Intent("RestartOneYearTravelService"));
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        // Value at the last upload, kept across alarms for the life of this receiver. It starts at
        // 0, so the first upload happens once the latest value exceeds 350.
        private double lastValue = 0;

        public void onReceive(Context context, Intent intent) {

            try {
                if (ACTION_STEP_SERVICE_ALARM.equals(intent.getAction())) {

                    // Sensor batching could delay step events; flushing first makes stored counts
                    // current before stats are read. flush needs KitKat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && smanager != null) {
                        smanager.flush(StepService.this);
                    }

                    // Nothing is uploaded while offline or before a path and a session exist; the
                    // next alarm checks again.
                    if (Network.isConnected() && Settings.getPathID() != null && Settings.getSessionID() != null ) {

                        // The same day is passed to the stats source and to the task, which moves
                        // it to now only after an upload.
                        final Calendar cal = Settings.getStatsLastDay();

                        // HARDWARE mode reads the locally counted steps synchronously. Any other
                        // mode queries FitApi and continues in its callback.
                        if (Settings.getStepsMode() == Settings.STEPSMODE.HARDWARE) {
                            List<String> result = sstorage.getStats(cal);
                            new CheckPathStatsTask(cal, result).execute();

                        } else {
                            FitApi fit = new FitApi();

                            fit.getSteps(StepService.this, null, cal, new FitApi.FitConnectionCallbacks() {
                                @Override
                                public void onSuccess(DataReadResult dataReadResult) {

                                    List<String> result = FitApi.getStats(dataReadResult);

                                    new CheckPathStatsTask(cal, result).execute();
                                }

                                // Errors are ignored, and the next alarm tries again.
                                @Override
                                public void onError() {

                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends this tick silently.
                return;
            }
        }

        // doInBackground decides whether to build PathStats. onPostExecute, which runs on the main
        // thread, records the upload day and posts notifications only when that returned true.
        class CheckPathStatsTask extends AsyncTask<Void, Void, Boolean> {

            private PathStats stats;
            private Calendar cal;
            private List<String> result;

            public CheckPathStatsTask(Calendar cal, List<String> result) {
                this.cal = cal;
                this.result = result;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The last entry is taken as the latest value. An empty list or a non-numeric
                    // entry throws, and the method returns false.
                    double current_value = Double.valueOf(result.get(result.size() - 1));

                    // Only upload when the latest value moved far enough since the last upload
                    if (Math.abs(current_value - lastValue) > 350) {
                        // Example: with lastValue 1000, a current value of 1400 differs by 400,
                        // which is over 350, so PathStats is built and lastValue becomes 1400; a
                        // value of 1300 differs by only 300 and is skipped.
                        stats = new PathStats(Settings.getSessionID(), Settings.getDeviceID(), cal, result);
                        lastValue = current_value;
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    // A failure leaves lastValue unchanged, so the next tick compares against the
                    // same baseline.
                    return false;
                }
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    Settings.setStatsLastDay(Calendar.getInstance());

                    for (Notification notification : stats.getNotifications()) {
                        // Only ids above the stored maximum are shown, and each one raises that
                        // maximum. Each id is therefore shown once, and lower ids that arrive
                        // after a higher one are skipped.
                        if (notification.getID() > Settings.getLastNotificationID()) {
                            Settings.setLastNotificationID(notification.getID());

                            // Tapping the notification opens HomeActivity as a launcher start.
                            Intent intent = new Intent(StepService.this, HomeActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(StepService.this)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setColor(Color.rgb(76, 176, 79))
                                            .setAutoCancel(true)
                                            .setDefaults(android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS)
                                            .setContentTitle(notification.getTitle())
                                            .setContentText(notification.getDescription())
                                            .setContentIntent(PendingIntent.getActivity(StepService.this, 0, intent, 0));

                            NotificationManager mNotificationManager =
                                    (NotificationManager) StepService.this.getSystemService(Context.NOTIFICATION_SERVICE);

                            mNotificationManager.notify(notification.getID(), mBuilder.build());
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() != Sensor.TYPE_STEP_COUNTER || event.values.length <= 0)
                return;

            // The step counter reports a cumulative total as a float; the deltas below come from
            // differences between readings.
            long steps = (long) event.values[0];

            if (lastSteps == 0)
                lastSteps = steps;

            if (lastUpdate == 0)
                lastUpdate = System.currentTimeMillis();

            long newSteps = steps - lastSteps;

            long lastTimeInterval = System.currentTimeMillis() - lastUpdate;

            // Cap at one step per 100 ms since the previous update
            long maxNewSteps = lastTimeInterval / 100;

            // Example: if 3 s have passed since the last update, at most 30 steps are allowed, so
            // a jump of 80 is stored as 30.
            if (newSteps > maxNewSteps)
                newSteps = maxNewSteps;

            // A reading below lastSteps gives a negative delta, which the cap above leaves as it
            // is; it is stored as a single step.
            if (newSteps < 0)
                newSteps = 1;

            sstorage.addSteps(newSteps, false);

            // The baseline moves to the raw reading even after capping, so steps above the cap are
            // dropped rather than carried over.
            lastSteps = steps;
            lastUpdate = System.currentTimeMillis();

        } catch (Exception e) {
            return;
        }
    }

    void registerListeners() {
        try {
            // Without a step counter, neither the sensor nor the storage is set up, but the
            // receiver and the alarm are still registered.
            if (Application.hasStepCounter()) {
                smanager = (SensorManager) getSystemService(SENSOR_SERVICE);

                sstorage = StepsStorage.getInstance();

                sensor = smanager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                smanager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            registerReceiver(mUpdateReceiver, new IntentFilter(ACTION_STEP_SERVICE_ALARM));

            mSensorUpdatePIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_STEP_SERVICE_ALARM), 0);
            // The alarm uses RTC_WAKEUP, which wakes the device, and its start time is now, so the
            // first update runs right away.
            AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Fire every two minutes
            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 120000L, mSensorUpdatePIntent);

        } catch (Exception e) {
            // The caller still sets isRunning afterwards, so a failure here is not retried on
            // later starts.
            return;
        }
    }

    void unregisterListeners() {
        try {
            if (sensor != null && smanager != null) {
                smanager.unregisterListener(this, sensor);
                // Cleared so that a second call skips unregistering the sensor.
                sensor = null;
            }

            if (mSensorUpdatePIntent != null) {
                AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                mAlarmManager.cancel(mSensorUpdatePIntent);
                mSensorUpdatePIntent = null;
            }

            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // the catch absorbs it.
            unregisterReceiver(mUpdateReceiver);
        } catch (Exception e) {
            return;
        }
    }
}
