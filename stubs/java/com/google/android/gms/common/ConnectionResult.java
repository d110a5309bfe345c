// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common;

/**
 * Why a connection to the host failed; the stand-in's connections fail only when a test asks.
 */
public class ConnectionResult
{
}
