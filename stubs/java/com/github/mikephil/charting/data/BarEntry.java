// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.data;

/**
 * One bar: its value, the x index (label position) it stands at, and an optional object the
 * caller attaches to it.
 */
public class BarEntry
{
	private final float val;
	private final int xIndex;
	private final Object data;

	public BarEntry(float val, int xIndex)
	{
		this(val, xIndex, null);
	}

	public BarEntry(float val, int xIndex, Object data)
	{
		this.val = val;
		this.xIndex = xIndex;
		this.data = data;
	}

	public float getVal()
	{
		return val;
	}

	public int getXIndex()
	{
		return xIndex;
	}

	public Object getData()
	{
		return data;
	}
}
