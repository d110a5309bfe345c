package travel.year.one.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import travel.year.one.Harness;
import travel.year.one.R;
import travel.year.one.entities.PathsSections;
import travel.year.one.entities.SetUserName;
import travel.year.one.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: adding a friend by code, and inviting one with one's own code. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest
{
	private AddFriendActivity screen;

	@Before
	public void setUp() throws Exception
	{
		Harness.start();
		Harness.chooseGoal(5);
		// The server hands out the user code when a nickname is set; it must be in Settings before
		// the screen is built so the screen can show it.
		Settings.setUserCode(new SetUserName(Settings.getUserID(), "Ann").getUserCode());
		screen = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
	}

	/** Types a code, taps "Add" and returns the dialog that answers (null when none comes). */
	private Dialog send(final String code) throws Exception
	{
		// Kept so that a dialog shown earlier in the test isn't taken for the answer.
		final Dialog before = ShadowDialog.getLatestDialog();
		((EditText) screen.findViewById(R.id.addfriend_fcode)).setText(code);
		Harness.tap(screen, R.string.addfriend_send);
		// An empty code sends no request, so one looper pass is enough; otherwise it waits for a
		// new dialog, and send returns null when the latest is still the old one.
		if (code.isEmpty())
			ShadowLooper.idleMainLooper();
		else
			Harness.await(() -> ShadowDialog.getLatestDialog() != before);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == before ? null : dialog;
	}

	private static String message(final Dialog dialog)
	{
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void addsFriendByCodeAndInvitesWithOwnCode() throws Exception
	{
		final String mine = Settings.getUserCode();
		// The screen shows the code kept in Settings.
		assertEquals(mine, ((TextView) screen.findViewById(R.id.addfriend_mcode)).getText().toString());
		// The invite goes out through a chooser around ACTION_SEND whose text is the invite body
		// formatted with the user's own code.
		Harness.tap(screen, R.string.addfriend_invite);
		final Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.addfriend_invitebody, mine), share.getStringExtra(Intent.EXTRA_TEXT));

		// A second user, made from a start near 50,20 with no user ID, is given a nickname to get
		// a code this user can add.
		final String friend = new SetUserName(new PathsSections(new LatLng(50, 20), 5, null).getUserID(), "Bob")
				.getUserCode();
		// a friend's code (another user, made through the backend): success, then back to the list
		final Dialog dialog = send(friend);
		assertEquals(screen.getString(R.string.addfriend_success), message(dialog));
		((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button, one looper pass lets the screen finish and hand back to the
		// list.
		ShadowLooper.idleMainLooper();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyCodeIsIgnoredAndUnknownCodeGetsErrorDialog() throws Exception
	{
		// An empty code gives no dialog and no loading bar; NOPE99, a code no user was given, gets
		// the error message.
		assertNull(send(""));
		assertEquals(View.GONE, screen.findViewById(R.id.loadingbar).getVisibility());
		assertEquals(screen.getString(R.string.addfriend_error), message(send("NOPE99")));
	}
}
