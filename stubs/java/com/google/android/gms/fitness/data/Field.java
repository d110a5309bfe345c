// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.data;

/**
 * One field of a data type: "distance" (metres, a float) or "steps" (a count, an int).
 */
public final class Field
{
	static final Field DISTANCE = new Field("distance");
	static final Field STEPS = new Field("steps");

	private final String name;

	private Field(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
