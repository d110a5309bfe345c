// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.data;

/**
 * The value of one field in a data point.
 */
public final class Value
{
	private final double value;

	Value(double value)
	{
		this.value = value;
	}

	public float asFloat()
	{
		return (float) value;
	}

	public int asInt()
	{
		// Rounds any value. The real Value throws when asked for an int from a float field, or for
		// a float from an int one.
		return (int) Math.round(value);
	}
}
