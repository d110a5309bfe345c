// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.components;

/**
 * The axis of x labels; it keeps where it is placed and which of its lines are drawn.
 */
public class XAxis
{
	/**
	 * Where the labels go; only the place the app uses is listed.
	 */
	public enum XAxisPosition
	{
		BOTTOM_INSIDE
	}

	private boolean drawAxisLine = true;
	private boolean drawGridLines = true;
	/**
	 * Null until set, whereas the library starts at TOP.
	 */
	private XAxisPosition position;

	public void setDrawAxisLine(boolean draw)
	{
		this.drawAxisLine = draw;
	}

	public void setDrawGridLines(boolean draw)
	{
		this.drawGridLines = draw;
	}

	public void setPosition(XAxisPosition position)
	{
		this.position = position;
	}
}
