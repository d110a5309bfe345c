// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks and how far it is zoomed in.
 */
public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}
}
