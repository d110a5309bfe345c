// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common;

/**
 * Why a connection to the host failed. The stand-in's connections never fail, so none is made.
 */
public class ConnectionResult
{
}
