// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

/**
 * What a history read gives: how it ended, and its buckets in time order (none when it failed).
 */
public final class DataReadResult
{
	private final List<Bucket> buckets;
	private final Status status;

	public DataReadResult(List<Bucket> buckets, Status status)
	{
		this.buckets = buckets;
		this.status = status;
	}

	public Status getStatus()
	{
		return status;
	}

	public List<Bucket> getBuckets()
	{
		return buckets;
	}
}
