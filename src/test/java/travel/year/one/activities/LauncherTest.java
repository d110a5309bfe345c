/*
 * Starts the app the way the system launcher would: it checks the application class, resolves the
 * package's launch intent to an activity class by name and builds that activity from the intent.
 * It then expects the welcome screen to stay open with exactly its start and login texts, and a
 * StepService start to be recorded.
 */
package travel.year.one.activities;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import travel.year.one.Harness;
import travel.year.one.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the manifest's launcher opens HomeActivity under the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void launcherOpensWelcomeScreen() throws Exception
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
		// The launch intent comes from the manifest's launcher entry for the package.
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("travel.year.one");
		// Class.forName with asSubclass fails at once if the launch component is not an Activity,
		// before the build starts.
		final Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		assertTrue(home instanceof HomeActivity);
		assertFalse(home.isFinishing());
		assertEquals(Arrays.asList(home.getString(R.string.home_start), home.getString(R.string.home_login)),
				Harness.texts(home.findViewById(android.R.id.content)));
		// the restart broadcast reached StartServiceReceiver, which started the step service
		assertEquals("travel.year.one.services.StepService",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
