// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

/**
 * What a history read gives: its buckets in time order.
 */
public final class DataReadResult
{
	private final List<Bucket> buckets;

	public DataReadResult(List<Bucket> buckets)
	{
		this.buckets = buckets;
	}

	public List<Bucket> getBuckets()
	{
		return buckets;
	}
}
