package travel.year.one.activities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * The app's Application: keeps the application context for the classes that have none of their
 * own, and tells whether the device counts steps itself.
 */
public class Application extends android.app.Application
{
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Until this runs, getContext returns null and hasStepCounter throws, since both read this
		// field.
		Application.context = getApplicationContext();
	}

	public static Context getContext()
	{
		return Application.context;
	}

	public static boolean hasStepCounter()
	{
		final SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor service counts as no step counter rather than an error.
		return manager != null && manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
	}
}
