package travel.year.one.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.RestoreUser;
import travel.year.one.entities.SetUserEmail;
import travel.year.one.entities.UserInfo;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static travel.year.one.Harness.tap;

/** Jobs 2, 3 and 13: log in with an account ID, have it sent by email, the invalid device screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so the step and Fit histories are emptied and the clock moves on
		// each time; the server process is started only when none is running yet.
		Harness.start();
	}

	/**
	 * An account as the app makes one: a goal chosen, its account ID as SettingsActivity reads it
	 * from the server, and the email when one is given.
	 */
	private static String newAccount(final String email) throws IOException
	{
		// Speed 8 picks a path from Warsaw and stores user, path and session IDs in Settings;
		// UserInfo then asks the server for the account ID tied to that user ID.
		Harness.chooseGoal(8);
		final String account = new UserInfo(Settings.getUserID()).getAccountID();
		// With a null email no address is registered, so the account can be restored only by its
		// ID.
		if (email != null)
			new SetUserEmail(account, email);
		return account;
	}

	/** Forgets everything this phone kept, as a new phone. */
	private static void newPhone()
	{
		// Clears the preferences and every file the application kept, so saved data such as the
		// goal can come back only from the server.
		Settings.clearAll();
		for (String file : RuntimeEnvironment.getApplication().fileList())
			RuntimeEnvironment.getApplication().deleteFile(file);
	}

	private static void type(final Activity screen, final int input, final String text)
	{
		((EditText) screen.findViewById(input)).setText(text);
	}

	/**
	 * Waits until the screen has started another activity, then takes that intent off the queue
	 * and returns its target class; a later call needs a new start.
	 */
	private static String awaitNext(final Activity screen) throws Exception
	{
		Harness.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * An empty field is ignored; an unknown value gets its dialog; without network the error box
	 * shows, and its retry goes on to the next screen once the network is back.
	 */
	private static void errorPaths(final Activity screen, final int input, final int button, final String unknown,
			final int error, final String good, final Class<?> next) throws Exception
	{
		// tap on the content view finds the button by its text wherever it sits; box is the
		// network error panel checked after each step.
		final View content = screen.findViewById(android.R.id.content);
		final View box = screen.findViewById(R.id.network_error_box);
		// Step one: the field is still empty, so the tap must show neither the error box, the
		// loading bar nor a dialog.
		assertTrue(tap(content, screen.getString(button)));
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.loadingbar).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());

		// Step two: a value the server doesn't know must bring a dialog whose texts include the
		// given error string, and dismissing it leaves the error box hidden.
		type(screen, input, unknown);
		assertTrue(tap(content, screen.getString(button)));
		Harness.await(() -> ShadowDialog.getLatestDialog() != null);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Harness.texts(dialog.getWindow().getDecorView()).contains(screen.getString(error)));
		dialog.dismiss();
		assertEquals(View.GONE, box.getVisibility());

		// Step three: the NetworkInfo is kept for later, then with no active network a tap on a
		// good value shows the error box at once and starts nothing.
		final ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		type(screen, input, good);
		assertTrue(tap(content, screen.getString(button)));
		assertEquals(View.VISIBLE, box.getVisibility());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Network restored and the clock moved 40 seconds on, as in Harness.start; the retry
		// button is looked up inside the box, and it must reach the expected next screen and hide
		// the box again.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
		assertTrue(tap(box, screen.getString(R.string.retry)));
		assertEquals(next.getName(), awaitNext(screen));
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void loginRestoresGoalSessionAndUser() throws Exception
	{
		// The IDs and destination are read before newPhone wipes them, so the asserts below prove
		// the login brought each one back from the server.
		final String account = newAccount(null);
		final String path = Settings.getPathID(), session = Settings.getSessionID(), user = Settings.getUserID();
		final String destination = new PathDetails().getEndName();
		newPhone();

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_input, account);
		assertTrue(tap(login.findViewById(android.R.id.content), login.getString(R.string.login)));

		assertEquals(HomeActivity.class.getName(), awaitNext(login));
		assertEquals(path, Settings.getPathID());
		assertEquals(session, Settings.getSessionID());
		assertEquals(user, Settings.getUserID());
		assertEquals(account, Settings.getAccountID());
		assertEquals(destination, new PathDetails().getEndName());
	}

	@Test
	public void loginErrorPaths() throws Exception
	{
		// ZZZZ-9999 is passed as the unknown value; the account made here is the good one.
		final String account = newAccount(null);
		newPhone();
		errorPaths(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.login_input, R.string.login,
				"ZZZZ-9999", R.string.login_error, account, HomeActivity.class);
		// After the retried login, Settings holds the account ID that was typed.
		assertEquals(account, Settings.getAccountID());
	}

	@Test
	public void sendCodeMailsAccountIdThenBackToLogin() throws Exception
	{
		// System.nanoTime gives each run its own address, so this account is the only one
		// registered with it.
		final String email = "walker" + System.nanoTime() + "@example.com";
		newAccount(email);
		newPhone();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(tap(login.findViewById(android.R.id.content), login.getString(R.string.login_send_code)));
		assertEquals(SendCodeActivity.class.getName(), awaitNext(login));

		final SendCodeActivity send = Robolectric.buildActivity(SendCodeActivity.class).setup().get();
		type(send, R.id.email_input, email);
		assertTrue(tap(send.findViewById(android.R.id.content), send.getString(R.string.send_code_send)));
		Harness.await(() -> shadowOf(send).peekNextStartedActivity() != null);
		// The intent must carry the typed address under "email", the extra CheckEmailActivity
		// formats into its text.
		final Intent check = shadowOf(send).getNextStartedActivity();
		assertEquals(CheckEmailActivity.class.getName(), check.getComponent().getClassName());
		assertEquals(email, check.getStringExtra("email"));

		// Built from the captured intent, so getIntent returns it and the text includes the
		// address.
		final CheckEmailActivity shown = Robolectric.buildActivity(CheckEmailActivity.class, check).setup().get();
		final View content = shown.findViewById(android.R.id.content);
		assertTrue(Harness.texts(content).contains(shown.getString(R.string.check_email_text, email)));
		assertTrue(tap(content, shown.getString(R.string.login)));
		assertEquals(LoginActivity.class.getName(), awaitNext(shown));
	}

	@Test
	public void sendCodeErrorPaths() throws Exception
	{
		final String email = "walker" + System.nanoTime() + "@example.com";
		newAccount(email);
		errorPaths(Robolectric.buildActivity(SendCodeActivity.class).setup().get(), R.id.email_input,
				R.string.send_code_send, "nobody@example.com", R.string.send_code_error, email,
				CheckEmailActivity.class);
	}

	@Test
	public void invalidDeviceContinueRestoresAccountOnThisPhone() throws Exception
	{
		// The first PathStats upload goes through because this phone's device ID still holds the
		// session.
		final String account = newAccount(null);
		Settings.setAccountID(account);
		final String session = Settings.getSessionID();
		new PathStats(session, Settings.getDeviceID(), null, null);
		// the account was restored on another phone since
		new RestoreUser(account, "another-phone");
		try
		{
			// After RestoreUser ties the account to another device ID, the same upload from this
			// phone must throw DeviceMismatchException.
			new PathStats(session, Settings.getDeviceID(), null, null);
			fail("journey should have moved to the other phone");
		}
		catch (PathStats.DeviceMismatchException e)
		{
			// as GoalHomeActivity finds it before opening InvalidDeviceActivity
		}

		// Continue must claim the account for this phone: session and account stay in Settings and
		// an upload with this device ID works again.
		final InvalidDeviceActivity screen = Robolectric.buildActivity(InvalidDeviceActivity.class).setup().get();
		assertTrue(tap(screen.findViewById(android.R.id.content), screen.getString(R.string.invalid_device_continue)));
		assertEquals(HomeActivity.class.getName(), awaitNext(screen));
		assertEquals(session, Settings.getSessionID());
		assertEquals(account, Settings.getAccountID());
		new PathStats(session, Settings.getDeviceID(), null, null);
	}

	@Test
	public void invalidDeviceStartAnewClearsSettings() throws Exception
	{
		// Start anew must remove the account, user, path and session IDs from Settings and go to
		// HomeActivity.
		Settings.setAccountID(newAccount(null));
		final InvalidDeviceActivity screen = Robolectric.buildActivity(InvalidDeviceActivity.class).setup().get();
		assertTrue(tap(screen.findViewById(android.R.id.content), screen.getString(R.string.invalid_device_start_new)));

		assertEquals(HomeActivity.class.getName(), awaitNext(screen));
		assertNull(Settings.getAccountID());
		assertNull(Settings.getUserID());
		assertNull(Settings.getPathID());
		assertNull(Settings.getSessionID());
	}
}
