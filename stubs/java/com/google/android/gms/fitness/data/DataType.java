// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.List;

/**
 * A kind of Fit data: the deltas a history holds and the aggregates a read gives of them.
 */
public final class DataType
{
	public static final DataType TYPE_DISTANCE_DELTA = new DataType(Field.DISTANCE);
	public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType(Field.DISTANCE);
	public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(Field.STEPS);
	public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType(Field.STEPS);

	private final List<Field> fields;

	private DataType(Field field)
	{
		this.fields = Collections.singletonList(field);
	}

	public List<Field> getFields()
	{
		return fields;
	}
}
