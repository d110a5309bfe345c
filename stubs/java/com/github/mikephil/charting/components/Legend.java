// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.components;

/**
 * The chart's legend; it only keeps whether it is shown.
 */
public class Legend
{
	private boolean enabled = true;

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
