/*
 * Covers the settings screen: the name, account and email shown, switching between Fit and sensor
 * step modes, the step length field, sharing the account code and changing user. setUp chooses a
 * goal and registers the name Ann, and open builds the screen and waits until its loading bar is
 * gone, so tests read fields only after loading. edit and text wrap the edit dialog round trip and
 * reading a TextView by id.
 */
package travel.year.one.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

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
import travel.year.one.entities.SetUserName;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the settings screen, from the goal home's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	/**
	 * Set by open; each test calls open before using it.
	 */
	private SettingsActivity screen;

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
		Harness.chooseGoal(5);
		new SetUserName(Settings.getUserID(), "Ann");
	}

	private void open() throws Exception
	{
		screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The loading bar going away marks the end of the screen's load, so the fields checked
		// afterwards hold loaded values.
		Harness.await(() -> screen.findViewById(R.id.loadingbar).getVisibility() == View.GONE);
	}

	private String text(final int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps an edit button, types the value into the EditDialog and saves; waits till it closes. */
	private void edit(final int button, final String value) throws Exception
	{
		Harness.tap(screen, button);
		// The latest dialog is the one the tap just opened.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_dialog_input)).setText(value);
		dialog.findViewById(R.id.edit_dialog_save).performClick();
		// Waiting for the dialog to close makes each edit finish before the next step reads the
		// screen.
		Harness.await(() -> !dialog.isShowing());
	}

	@Test
	public void showsAndEditsSettings() throws Exception
	{
		// A step counter is added so the sensor switch is accepted; the other test leaves it out
		// to get the refusal.
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		open();
		final String account = Settings.getAccountID();
		// The account id is two blocks of four capital letters or digits joined by a dash, such as
		// AB12-CD34.
		assertTrue(account.matches("[A-Z0-9]{4}-[A-Z0-9]{4}"));
		assertEquals("Ann", text(R.id.settings_name));
		assertEquals(account, text(R.id.settings_account));

		// sensor mode: the step service is restarted and the step length can be set
		final Switch fit = screen.findViewById(R.id.settings_google_fit_mode_switch);
		final Switch sensor = screen.findViewById(R.id.settings_hardware_mode_switch);
		final EditText length = screen.findViewById(R.id.settings_step_length_edit);
		sensor.performClick();
		assertEquals(Settings.STEPSMODE.HARDWARE, Settings.getStepsMode());
		assertTrue(sensor.isChecked() && !fit.isChecked() && length.isEnabled());
		// Switching to sensor mode is expected to send the restart broadcast, found as the first
		// broadcast recorded.
		assertEquals("RestartOneYearTravelService",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		length.setText("0.75");
		// Clearing the field afterwards leaves the stored length at 0.75, so an empty field does
		// not overwrite the saved value.
		length.setText("");
		assertEquals(0.75f, Settings.getStepLength(), 0.001);
		fit.performClick();
		assertEquals(Settings.STEPSMODE.GOOGLEFIT, Settings.getStepsMode());
		// Back in Fit mode the step length field is disabled.
		assertFalse(length.isEnabled());

		// a new name gets the user's code from the server; an email is kept
		assertNull(Settings.getUserCode());
		edit(R.string.settings_edit_name, "Annie");
		assertEquals("Annie", text(R.id.settings_name));
		// Asking again with the same user and name is expected to give the code that was saved.
		assertEquals(new SetUserName(Settings.getUserID(), "Annie").getUserCode(), Settings.getUserCode());
		edit(R.string.settings_edit_email, "ann@example.com");
		assertEquals("ann@example.com", text(R.id.settings_email));

		Harness.tap(screen, R.string.settings_share_code);
		final Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The started intent is a chooser; the send intent with the account id as its text is
		// inside its EXTRA_INTENT.
		final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(account, share.getStringExtra(Intent.EXTRA_TEXT));

		Harness.tap(screen, R.string.settings_change_user);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sensorModeIsRefusedWithoutStepCounter() throws Exception
	{
		// No step counter is added here, so choosing sensor mode is refused with an error dialog,
		// and both switches stay as they were with Fit on.
		open();
		((Switch) screen.findViewById(R.id.settings_hardware_mode_switch)).performClick();
		assertEquals(screen.getString(R.string.settings_hardware_error_message),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(Settings.STEPSMODE.GOOGLEFIT, Settings.getStepsMode());
		assertTrue(((Switch) screen.findViewById(R.id.settings_google_fit_mode_switch)).isChecked());
		assertFalse(((Switch) screen.findViewById(R.id.settings_hardware_mode_switch)).isChecked());
	}
}
