// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.common;

/**
 * Thrown when the host is missing from the phone. The stand-in never throws it.
 */
public class GooglePlayServicesNotAvailableException extends Exception
{
}
