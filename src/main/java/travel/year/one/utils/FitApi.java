/*
 * Reads daily distance and step totals from the Google Fit history API and turns them into an
 * average speed or per-day strings. getSteps builds a GoogleApiClient. With an activity, the
 * client is auto-managed and connected by the library; without one, it is connected here. Once
 * connected, GetDataTask sends an aggregated read, waits up to a minute, releases the client and
 * reports through FitConnectionCallbacks. mClient is shared state that the connection listeners
 * and the task read, and each getSteps call replaces it.
 */
package travel.year.one.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FitApi
{
	/**
	 * A static counter shared across the whole process; it goes up once for each activity-bound
	 * client and is never reset.
	 */
	private static int clientid = 0; // auto managed ids must be different for individual fragments
	private GoogleApiClient mClient;
	
	/**
	 * onSuccess is called from onPostExecute on the main thread, and only with a result whose
	 * status is successful.
	 */
	public interface FitConnectionCallbacks
	{
		public void onSuccess(DataReadResult result);
		public void onError();
	}
	
	/**
	 * begin is changed in place: queryFitnessData later moves it to midnight of its day.
	 */
	public synchronized void getSteps(final Context context, final FragmentActivity activity, final Calendar begin,
			final FitConnectionCallbacks callbacks)
	{
		buildFitnessClient(context, activity, begin, callbacks);
	}
	
	private void buildFitnessClient(final Context context, final FragmentActivity activity,
			final Calendar begin, final FitConnectionCallbacks callbacks)
	{
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
			.addApi(Fitness.HISTORY_API)
			.addScope(new Scope("https://www.googleapis.com/auth/fitness.location.read"))
			.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
		
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
			{
				@Override
				public void onConnected(Bundle bundle)
				{
					// The data read starts only after the client has connected.
					new GetDataTask(activity, begin, callbacks).execute();
				}

				@Override
				public void onConnectionSuspended(int i)
				{
					// A suspended connection ends the request; the client is released the same way
					// the task does, then onError is called.
					if(activity != null) mClient.stopAutoManage(activity);
					else mClient.disconnect();
					
					callbacks.onError();
				}
			});
		
		// An auto-managed client is connected by the library, so connect() is called only in the
		// branch without an activity.
		if(activity != null)
		{
			builder.enableAutoManage(activity, clientid++, new GoogleApiClient.OnConnectionFailedListener()
			{
				@Override
				public void onConnectionFailed(ConnectionResult result)
				{
					mClient.stopAutoManage(activity);
					callbacks.onError();
				}
			});

			mClient = builder.build();
		}
		
		else
		{
			builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
			{
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult)
				{
					mClient.disconnect();
					callbacks.onError();
				}
			});

			mClient = builder.build();
			mClient.connect();
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, DataReadResult>
	{
		FragmentActivity activity;
		FitConnectionCallbacks callbacks;
		Calendar begin;
		
		public GetDataTask(final FragmentActivity activity, final Calendar begin, final FitConnectionCallbacks callbacks)
		{
			this.activity = activity;
			this.callbacks = callbacks;
			this.begin = begin;
		}
		
		@Override
		protected DataReadResult doInBackground(Void... params)
		{
			DataReadResult result = null;
			
			try
			{
				DataReadRequest readRequest = queryFitnessData(begin);

				// This blocks the background thread for up to one minute. A timeout or an
				// exception gives a null or unsuccessful result, which leads to onError.
				result = Fitness.HistoryApi.readData(mClient, readRequest).await(1, TimeUnit.MINUTES);
			}
		
			catch(Exception e) {}
	        
			return result;
		}

		@Override
	    protected void onPostExecute(DataReadResult dataReadResult)
		{
			// The client is released before any callback, whatever the outcome.
			if(activity != null) mClient.stopAutoManage(activity);
			else mClient.disconnect();
			
	    	if(dataReadResult != null && dataReadResult.getStatus().isSuccess()) callbacks.onSuccess(dataReadResult);
	    	else callbacks.onError();
	    }
	}

	/**
	 * Sets both ends to midnight. Example: with begin on Monday at 15:30 and now Wednesday at
	 * 10:00, the range runs from Monday 00:00 to Thursday 00:00, giving three one-day buckets.
	 */
	private DataReadRequest queryFitnessData(final Calendar begin_cal)
	{
		final Calendar today_cal = Calendar.getInstance();
		
		begin_cal.set(Calendar.MILLISECOND, 0);
		begin_cal.set(Calendar.SECOND, 0);
		begin_cal.set(Calendar.MINUTE, 0);
		begin_cal.set(Calendar.HOUR_OF_DAY, 0);
		
		today_cal.setTime(new Date());
		today_cal.set(Calendar.MILLISECOND, 0);
		today_cal.set(Calendar.SECOND, 0);
		today_cal.set(Calendar.MINUTE, 0);
		today_cal.set(Calendar.HOUR_OF_DAY, 0);
		today_cal.add(Calendar.DATE, 1); // end at next midnight so today is included
		
		final long endTime = today_cal.getTimeInMillis();
        final long startTime = begin_cal.getTimeInMillis();

        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
	}

	/**
	 * Adds up the distance in meters over all buckets and divides by the bucket count, so days
	 * with no data still lower the average. It then converts to kilometers, rounds, and clamps to
	 * 2 through 30. Example: 15000 m over 3 buckets gives 5. With no buckets the speed is 0, which
	 * is clamped to 2.
	 */
	public static int getSpeed(final DataReadResult dataReadResult)
	{
		float distance = 0;
		int days = 0;
		
		for (Bucket bucket : dataReadResult.getBuckets())
		{
			List<DataSet> dataSets = bucket.getDataSets();
			++days;
			
			for (DataSet dataSet : dataSets)
			{ 
				for (DataPoint dp : dataSet.getDataPoints())
					for(Field field : dp.getDataType().getFields())
						if(field.getName().equals("distance"))
							distance += dp.getValue(field).asFloat();
			}
		}
		
		int speed = 0;
		
		if(days > 0) speed = Math.round((distance / days) / 1000);
		
		return Math.max(Math.min(speed, 30), 2);
	}

	/**
	 * Returns two strings per daily bucket, in bucket order: kilometers as a float string and then
	 * steps. For example, 4523 m and 6012 steps give "4.523", "6012".
	 */
	public static List<String> getStats(final DataReadResult dataReadResult)
	{
        final List<String> stats = new ArrayList<String>(); // [ [distance], [steps] ]

        for (Bucket bucket : dataReadResult.getBuckets())
		{
			List<DataSet> dataSets = bucket.getDataSets();
			// These defaults are kept for a day with no data points. If a bucket has several
			// points for the same field, the last one wins.
			String distance = "0.0";
			String steps = "0";
			
			for (DataSet dataSet : dataSets)
			{ 
				for (DataPoint dp : dataSet.getDataPoints())
				{
					for(Field field : dp.getDataType().getFields())
					{
						if(field.getName().equals("distance"))
						{
							distance = String.valueOf(dp.getValue(field).asFloat() / 1000);
						}
						
						else if(field.getName().equals("steps"))
						{
							steps = String.valueOf(dp.getValue(field).asInt());
						}
					}
				}
			}
			
			stats.add(distance);
			stats.add(steps);
		}
        
        return stats;
	}
}
