// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * The result of a call to the host. The stand-in works it out during the call, so await never
 * waits.
 */
public class PendingResult<R>
{
	private final R result;

	public PendingResult(R result)
	{
		this.result = result;
	}

	public R await(long time, TimeUnit unit)
	{
		// Returns at once and ignores time and unit; the real await blocks for up to that long.
		return result;
	}
}
