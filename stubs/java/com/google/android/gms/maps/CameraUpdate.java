// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either to a point at a zoom, or to fit bounds inside a margin.
 */
public final class CameraUpdate
{
	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
		this.bounds = null;
		this.padding = 0;
	}

	CameraUpdate(LatLngBounds bounds, int padding)
	{
		this.target = null;
		this.zoom = 0;
		this.bounds = bounds;
		this.padding = padding;
	}
}
