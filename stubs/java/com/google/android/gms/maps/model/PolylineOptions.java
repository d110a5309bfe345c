// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a line through points on a map. The map draws nothing, so the width and the geodesic
 * flag are not kept.
 */
public final class PolylineOptions
{
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int color = Color.BLACK;

	public PolylineOptions add(LatLng point)
	{
		points.add(point);
		return this;
	}

	public PolylineOptions width(float width)
	{
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic)
	{
		return this;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public int getColor()
	{
		return color;
	}
}
