// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.data;

/**
 * One value of a data type, which has a single field.
 */
public final class DataPoint
{
	private final DataType dataType;
	private final Value value;

	public DataPoint(DataType dataType, double value)
	{
		this.dataType = dataType;
		this.value = new Value(value);
	}

	public DataType getDataType()
	{
		return dataType;
	}

	/**
	 * @throws IllegalArgumentException for a field that is not the data type's
	 */
	public Value getValue(Field field)
	{
		if (!dataType.getFields().contains(field))
		{
			throw new IllegalArgumentException("not a field of this data type: " + field.getName());
		}
		return value;
	}
}
