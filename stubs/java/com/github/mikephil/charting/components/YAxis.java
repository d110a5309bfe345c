// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A value axis (left or right); it keeps whether it is shown and the limit lines added to it.
 */
public class YAxis
{
	private boolean enabled = true;
	private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void addLimitLine(LimitLine line)
	{
		limitLines.add(line);
	}

	public List<LimitLine> getLimitLines()
	{
		return limitLines;
	}
}
