// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps.model;

/**
 * A marker's image. The stand-in's map draws nothing, so it holds nothing.
 */
public final class BitmapDescriptor
{
	BitmapDescriptor()
	{
	}
}
