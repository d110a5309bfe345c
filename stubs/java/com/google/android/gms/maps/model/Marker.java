// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps.model;

/**
 * A marker on a map: its position, title and snippet.
 */
public final class Marker
{
	private final LatLng position;
	private final String title;
	private final String snippet;

	/**
	 * @throws IllegalArgumentException when the options have no position
	 */
	public Marker(MarkerOptions options)
	{
		if (options.position == null)
		{
			throw new IllegalArgumentException("a marker needs a position");
		}
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}

	public String getSnippet()
	{
		return snippet;
	}
}
