// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common.api;

/**
 * An OAuth scope the client asks the user for. The stand-in's host grants every scope.
 */
public final class Scope
{
	private final String uri;

	public Scope(String uri)
	{
		this.uri = uri;
	}
}
