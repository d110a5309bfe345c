// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place the user picked.
 */
public interface Place
{
	CharSequence getName();

	LatLng getLatLng();
}
