// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.data;

import java.util.List;

/**
 * The data points of one data type in a bucket.
 */
public final class DataSet
{
	private final List<DataPoint> dataPoints;

	public DataSet(List<DataPoint> dataPoints)
	{
		this.dataPoints = dataPoints;
	}

	public List<DataPoint> getDataPoints()
	{
		return dataPoints;
	}
}
