// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps;

/**
 * Hears when a SupportMapFragment's map can be used.
 */
public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap map);
}
