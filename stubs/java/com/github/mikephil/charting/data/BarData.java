// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * What a BarChart shows: the x labels, one per x index, and the data sets drawn over them.
 */
public class BarData
{
	private final List<String> xVals;
	private final List<IBarDataSet> dataSets;

	public BarData(List<String> xVals, IBarDataSet dataSet)
	{
		this.xVals = new ArrayList<String>(xVals);
		this.dataSets = new ArrayList<IBarDataSet>();
		this.dataSets.add(dataSet);
	}

	public BarData(List<String> xVals, List<IBarDataSet> dataSets)
	{
		this.xVals = new ArrayList<String>(xVals);
		this.dataSets = new ArrayList<IBarDataSet>(dataSets);
	}

	public List<String> getXVals()
	{
		return xVals;
	}

	public List<IBarDataSet> getDataSets()
	{
		return dataSets;
	}
}
