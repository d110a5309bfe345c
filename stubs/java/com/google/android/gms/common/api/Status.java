// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common.api;

/**
 * How a call to the host ended: a status code, 0 (or below) for success.
 */
public final class Status
{
	private final int statusCode;

	public Status(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public boolean isSuccess()
	{
		return statusCode <= 0;
	}
}
