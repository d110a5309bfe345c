// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.data;

import java.util.List;

/**
 * The data of one time span of a read, one data set per aggregation asked for.
 */
public final class Bucket
{
	private final List<DataSet> dataSets;

	public Bucket(List<DataSet> dataSets)
	{
		this.dataSets = dataSets;
	}

	public List<DataSet> getDataSets()
	{
		return dataSets;
	}
}
