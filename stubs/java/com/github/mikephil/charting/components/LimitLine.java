// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.components;

/**
 * A horizontal line across the chart at one value of a y axis, with its colour, dash and label.
 */
public class LimitLine
{
	private final float limit;
	private int lineColor;
	private float[] dash;
	private String label = "";
	private float textSize;

	public LimitLine(float limit)
	{
		this.limit = limit;
	}

	public void setLineColor(int color)
	{
		this.lineColor = color;
	}

	/**
	 * This keeps the three numbers. The library builds a DashPathEffect from them.
	 */
	public void enableDashedLine(float lineLength, float spaceLength, float phase)
	{
		this.dash = new float[] { lineLength, spaceLength, phase };
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setTextSize(float size)
	{
		this.textSize = size;
	}

	public float getLimit()
	{
		return limit;
	}

	public int getLineColor()
	{
		return lineColor;
	}

	public String getLabel()
	{
		return label;
	}
}
