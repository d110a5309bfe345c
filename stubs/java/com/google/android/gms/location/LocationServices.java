// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The host's location service.
 */
public final class LocationServices
{
	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices()
	{
	}
}
