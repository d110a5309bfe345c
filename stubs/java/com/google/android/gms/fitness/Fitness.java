// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

/**
 * The host's Fit service.
 */
public final class Fitness
{
	public static final Api HISTORY_API = new Api();

	public static final HistoryApi HistoryApi = new HistoryApi();

	private Fitness()
	{
	}
}
