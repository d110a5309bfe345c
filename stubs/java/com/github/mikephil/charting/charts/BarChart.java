// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

/**
 * A bar chart view. It draws nothing of its own; it keeps the data, axes, legend and settings it
 * is given, so the bars (getData), their colours and the limit lines (getAxisLeft) can be read
 * back.
 */
public class BarChart extends View
{
	private BarData data;
	private String description;
	private boolean drawValueAboveBar;
	private boolean drawGridBackground;
	private boolean drawBorders;
	private float visibleXRangeMaximum;
	private float viewX;

	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();

	public BarChart(Context context)
	{
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setData(BarData data)
	{
		this.data = data;
	}

	public BarData getData()
	{
		return data;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Legend getLegend()
	{
		return legend;
	}

	public XAxis getXAxis()
	{
		return xAxis;
	}

	public YAxis getAxisLeft()
	{
		return axisLeft;
	}

	public YAxis getAxisRight()
	{
		return axisRight;
	}

	public void setDrawValueAboveBar(boolean draw)
	{
		this.drawValueAboveBar = draw;
	}

	public void setDrawGridBackground(boolean draw)
	{
		this.drawGridBackground = draw;
	}

	public void setDrawBorders(boolean draw)
	{
		this.drawBorders = draw;
	}

	public void setVisibleXRangeMaximum(float range)
	{
		this.visibleXRangeMaximum = range;
	}

	/**
	 * This only stores x. The library's call scrolls the chart so that x is at its left edge.
	 */
	public void moveViewToX(float x)
	{
		this.viewX = x;
	}

	/**
	 * Nothing is computed from the data, so there is nothing to refresh.
	 */
	public void notifyDataSetChanged()
	{
	}
}
