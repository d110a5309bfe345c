// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps.model;

/**
 * Describes a marker to add to a map. The map draws nothing, so the anchor and icon are not kept.
 */
public final class MarkerOptions
{
	LatLng position = null;
	String title = null;
	String snippet = null;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		this.snippet = snippet;
		return this;
	}
}
