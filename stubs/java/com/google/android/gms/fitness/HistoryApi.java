// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Fit history of the phone's user: samples of a data type at a time, such as metres walked
 * (DataType.TYPE_DISTANCE_DELTA) or steps (DataType.TYPE_STEP_COUNT_DELTA). It is empty until a
 * test records samples through Fitness.HistoryApi.record; Fitness.HistoryApi.clear empties it. While
 * a test has called failReads(true), reads end in a timeout with no buckets.
 */
public class HistoryApi
{
	private static final class Sample
	{
		final DataType dataType;
		final long time;
		final float value;

		Sample(DataType dataType, long time, float value)
		{
			this.dataType = dataType;
			this.time = time;
			this.value = value;
		}
	}

	// The host's status code for a call that ran out of time.
	private static final int TIMEOUT = 15;

	private final List<Sample> samples = new ArrayList<Sample>();
	private boolean failing = false;

	HistoryApi()
	{
	}

	/**
	 * Test hook: records that value (metres for distance, a count for steps) of the data type was
	 * taken at timeMillis.
	 */
	public synchronized void record(DataType dataType, long timeMillis, float value)
	{
		samples.add(new Sample(dataType, timeMillis, value));
	}

	/**
	 * Test hook: forgets every recorded sample, and reads succeed again.
	 */
	public synchronized void clear()
	{
		samples.clear();
		failing = false;
	}

	/**
	 * Test hook: while failing is true, each read ends in a timeout.
	 */
	public synchronized void failReads(boolean failing)
	{
		this.failing = failing;
	}

	/**
	 * One bucket per bucket length from the request's start (the last one cut at its end), each
	 * with one data set per aggregation in the request's order. A data set holds one point, the
	 * sum of the input type's samples taken in the bucket, as the output type; or no point when
	 * none was taken.
	 */
	public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request)
	{
		if (failing)
		{
			// The timeout is reported at once, where a real read times out only after await's time
			// runs out.
			return new PendingResult<DataReadResult>(new DataReadResult(new ArrayList<Bucket>(), new Status(TIMEOUT)));
		}
		long start = request.getStartTime(TimeUnit.MILLISECONDS);
		long end = request.getEndTime(TimeUnit.MILLISECONDS);
		long length = request.getBucketDuration(TimeUnit.MILLISECONDS);
		List<DataType> inputs = request.getAggregatedInputs();
		List<DataType> outputs = request.getAggregatedOutputs();
		List<Bucket> buckets = new ArrayList<Bucket>();
		for (long from = start; from < end; from += length)
		{
			long to = Math.min(from + length, end);
			List<DataSet> dataSets = new ArrayList<DataSet>();
			for (int i = 0; i < inputs.size(); i++)
			{
				List<DataPoint> points = new ArrayList<DataPoint>();
				boolean taken = false;
				double sum = 0;
				for (Sample sample : samples)
				{
					if (sample.dataType == inputs.get(i) && sample.time >= from && sample.time < to)
					{
						taken = true;
						sum += sample.value;
					}
				}
				if (taken)
				{
					points.add(new DataPoint(outputs.get(i), sum));
				}
				dataSets.add(new DataSet(points));
			}
			buckets.add(new Bucket(dataSets));
		}
		return new PendingResult<DataReadResult>(new DataReadResult(buckets, new Status(0)));
	}
}
