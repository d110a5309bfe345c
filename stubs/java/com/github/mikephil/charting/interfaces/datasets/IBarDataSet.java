// Stand-in for the MPAndroidChart 2.x chart library, which no registry serves.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * A series of bars as BarData holds it; the getters let a test read the bars and their colours.
 */
public interface IBarDataSet
{
	int getEntryCount();

	BarEntry getEntryForIndex(int index);

	List<Integer> getColors();
}
