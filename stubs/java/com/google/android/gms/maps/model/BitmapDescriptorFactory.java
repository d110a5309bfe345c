// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps.model;

/**
 * Makes marker images.
 */
public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	public static BitmapDescriptor fromResource(int resourceId)
	{
		// resourceId is ignored.
		return new BitmapDescriptor();
	}
}
