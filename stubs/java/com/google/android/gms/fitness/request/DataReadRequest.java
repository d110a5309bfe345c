// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A history read: which data types to aggregate, over which time range, in buckets of which
 * length.
 */
public final class DataReadRequest
{
	public static class Builder
	{
		private final List<DataType> inputs = new ArrayList<DataType>();
		private final List<DataType> outputs = new ArrayList<DataType>();
		private long bucketMillis = 0;
		private long startMillis = 0;
		private long endMillis = 0;

		public Builder aggregate(DataType input, DataType output)
		{
			// Unlike the real builder, this accepts any output type for the input.
			inputs.add(input);
			outputs.add(output);
			return this;
		}

		public Builder bucketByTime(int duration, TimeUnit unit)
		{
			bucketMillis = unit.toMillis(duration);
			return this;
		}

		public Builder setTimeRange(long start, long end, TimeUnit unit)
		{
			startMillis = unit.toMillis(start);
			endMillis = unit.toMillis(end);
			return this;
		}

		/**
		 * @throws IllegalStateException without a time range or a bucket length
		 */
		public DataReadRequest build()
		{
			if (startMillis <= 0 || endMillis <= startMillis)
			{
				throw new IllegalStateException("a valid time range is needed");
			}
			if (bucketMillis <= 0)
			{
				throw new IllegalStateException("aggregation needs a bucket length");
			}
			// Unlike the real builder, this lets through a request with nothing aggregated.
			return new DataReadRequest(this);
		}
	}

	private final List<DataType> inputs;
	private final List<DataType> outputs;
	private final long bucketMillis;
	private final long startMillis;
	private final long endMillis;

	private DataReadRequest(Builder builder)
	{
		this.inputs = new ArrayList<DataType>(builder.inputs);
		this.outputs = new ArrayList<DataType>(builder.outputs);
		this.bucketMillis = builder.bucketMillis;
		this.startMillis = builder.startMillis;
		this.endMillis = builder.endMillis;
	}

	public long getStartTime(TimeUnit unit)
	{
		return unit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit unit)
	{
		return unit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public long getBucketDuration(TimeUnit unit)
	{
		return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
	}

	/** The data types read, in the order they were asked for. */
	public List<DataType> getAggregatedInputs()
	{
		return inputs;
	}

	/** The aggregate type each of the inputs gives. */
	public List<DataType> getAggregatedOutputs()
	{
		return outputs;
	}
}
