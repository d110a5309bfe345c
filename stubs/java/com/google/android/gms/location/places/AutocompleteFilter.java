// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.location.places;

/**
 * Restricts the kinds of place the place picker offers.
 */
public final class AutocompleteFilter
{
	public static final int TYPE_FILTER_CITIES = 5;

	public static class Builder
	{
		private int typeFilter = 0;

		public Builder setTypeFilter(int typeFilter)
		{
			this.typeFilter = typeFilter;
			return this;
		}

		public AutocompleteFilter build()
		{
			return new AutocompleteFilter(typeFilter);
		}
	}

	private final int typeFilter;

	private AutocompleteFilter(int typeFilter)
	{
		this.typeFilter = typeFilter;
	}

	public int getTypeFilter()
	{
		return typeFilter;
	}
}
