// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location, which the stand-in takes from the device's own LocationManager.
 */
public class FusedLocationProviderApi
{
	private static final String[] PROVIDERS =
	{
		LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
	};

	FusedLocationProviderApi()
	{
	}

	/**
	 * The newest of the last known locations of the GPS, network and passive providers, or null
	 * when the device knows none. A SecurityException for a missing location permission reaches
	 * the caller.
	 */
	public Location getLastLocation(GoogleApiClient client)
	{
		// Unlike the real call, this also works on a client that has not connected.
		LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
		{
			return null;
		}
		Location newest = null;
		for (String provider : PROVIDERS)
		{
			Location location;
			try
			{
				location = manager.getLastKnownLocation(provider);
			}
			catch (IllegalArgumentException e)
			{
				// The device has no such provider.
				continue;
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
			{
				newest = location;
			}
		}
		return newest;
	}
}
