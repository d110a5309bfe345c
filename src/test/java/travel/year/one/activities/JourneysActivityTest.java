package travel.year.one.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 8: the journeys screen, from the goal home's menu. */
@RunWith(RobolectricTestRunner.class)
public class JourneysActivityTest
{
	@Test
	public void withoutSavedJourneyItJustFinishes()
	{
		assertTrue(Robolectric.buildActivity(JourneysActivity.class).setup().get().isFinishing());
	}
}
