/*
 * Checks that the goal home's help menu item starts HelpActivity, and that the screen built from
 * that same intent shows the help title in its action bar and the help text among its content's
 * texts.
 */
package travel.year.one.activities;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import travel.year.one.Harness;
import travel.year.one.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the help screen from the goal home's menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Harness.start();
	}

	@Test
	public void menuOpensHelpText() throws Exception
	{
		Harness.chooseGoal(8);
		final GoalHomeActivity home = Robolectric.buildActivity(GoalHomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.action_help);
		final Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

		// The activity is built from the captured intent, so any extras the menu handler put on it
		// reach the help screen as they would in the app.
		final HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		assertEquals(help.getString(R.string.help), help.getSupportActionBar().getTitle());
		assertTrue(Harness.texts(help.findViewById(android.R.id.content)).contains(help.getString(R.string.help_text)));
	}
}
