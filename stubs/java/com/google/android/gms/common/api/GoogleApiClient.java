// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to the host's services. connect() reports onConnected on the main thread when the
 * main looper next runs. The stand-in's host serves every API and scope and is always there, so a
 * connection fails only while a test has called failNextConnections(true): then connect() reports
 * onConnectionFailed to the failure listeners instead.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
		private boolean autoManage = false;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			this.callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			this.failedListeners.add(listener);
			return this;
		}

		/**
		 * The built client connects by itself, without a call to connect().
		 */
		public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener)
		{
			this.autoManage = true;
			this.failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			GoogleApiClient client = new GoogleApiClient(context, callbacks, failedListeners);
			if (autoManage)
			{
				// Connects at build time. With auto-manage, the real client connects in the
				// activity's onStart and disconnects in its onStop.
				client.connect();
			}
			return client;
		}
	}

	private static final int DISCONNECTED = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;

	private static boolean failing = false;

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<OnConnectionFailedListener> failedListeners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int state = DISCONNECTED;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
			List<OnConnectionFailedListener> failedListeners)
	{
		this.context = context;
		this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
		this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
	}

	/**
	 * Test hook: while set, every connect() fails, as when the host's services are missing.
	 */
	public static void failNextConnections(boolean fail)
	{
		failing = fail;
	}

	/**
	 * The context the client was built with, through which the stand-in reaches the device.
	 */
	public Context getContext()
	{
		return context;
	}

	/**
	 * Does nothing while connecting or connected. A disconnect before the main looper runs
	 * cancels the report.
	 */
	public void connect()
	{
		if (state != DISCONNECTED)
		{
			return;
		}
		state = CONNECTING;
		final boolean fail = failing;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (state != CONNECTING)
				{
					return;
				}
				if (fail)
				{
					state = DISCONNECTED;
					for (OnConnectionFailedListener listener : failedListeners)
					{
						// Carries no error code or resolution, unlike the real ConnectionResult.
						listener.onConnectionFailed(new ConnectionResult());
					}
					return;
				}
				state = CONNECTED;
				for (ConnectionCallbacks callback : callbacks)
				{
					callback.onConnected(null);
				}
			}
		});
	}

	public void disconnect()
	{
		state = DISCONNECTED;
	}

	public void stopAutoManage(FragmentActivity activity)
	{
		disconnect();
	}
}
