// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common.api;

/**
 * Names one of the host's services for GoogleApiClient.Builder.addApi.
 */
public final class Api
{
}
