// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled series of bars with the colours they are drawn in: one colour for all bars
 * (setColor) or one per bar, in order (setColors).
 */
public class BarDataSet implements IBarDataSet
{
	private final List<BarEntry> yVals;
	private final String label;
	private final List<Integer> colors = new ArrayList<Integer>();
	private float valueTextSize;

	public BarDataSet(List<BarEntry> yVals, String label)
	{
		this.yVals = new ArrayList<BarEntry>(yVals);
		this.label = label;
	}

	public void setColor(int color)
	{
		colors.clear();
		colors.add(color);
	}

	public void setColors(int[] colors)
	{
		this.colors.clear();
		for (int color : colors)
		{
			this.colors.add(color);
		}
	}

	public void setValueTextSize(float size)
	{
		this.valueTextSize = size;
	}

	@Override
	public int getEntryCount()
	{
		return yVals.size();
	}

	@Override
	public BarEntry getEntryForIndex(int index)
	{
		return yVals.get(index);
	}

	@Override
	public List<Integer> getColors()
	{
		return colors;
	}
}
