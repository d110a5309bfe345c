// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * The host's place picker, an activity of the host's own. IntentBuilder gives the Intent that
 * opens it: action "com.google.android.gms.location.places.ui.PICK_PLACE", package
 * "com.google.android.gms", extras "mode" (int) and, with a filter, "type_filter" (int). The
 * picker answers with RESULT_OK and an Intent holding the picked place as extras "name" (a
 * String), "lat" and "lng" (doubles), which getPlace reads back.
 */
public final class PlaceAutocomplete
{
	public static final int MODE_OVERLAY = 2;

	private static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";
	private static final String HOST_PACKAGE = "com.google.android.gms";

	private PlaceAutocomplete()
	{
	}

	public static class IntentBuilder
	{
		private final int mode;
		private AutocompleteFilter filter = null;

		public IntentBuilder(int mode)
		{
			this.mode = mode;
		}

		public IntentBuilder setFilter(AutocompleteFilter filter)
		{
			this.filter = filter;
			return this;
		}

		public Intent build(Activity activity)
				throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException
		{
			// Never throws the declared exceptions, which the real builder throws when the host is
			// missing or needs repair.
			Intent intent = new Intent(ACTION);
			intent.setPackage(HOST_PACKAGE);
			intent.putExtra("mode", mode);
			if (filter != null)
			{
				intent.putExtra("type_filter", filter.getTypeFilter());
			}
			return intent;
		}
	}

	/**
	 * The place in the picker's result Intent, or null when it holds none.
	 */
	public static Place getPlace(Context context, Intent intent)
	{
		if (intent == null || !intent.hasExtra("lat") || !intent.hasExtra("lng"))
		{
			return null;
		}
		final CharSequence name = intent.getCharSequenceExtra("name");
		final LatLng latLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
		return new Place()
		{
			@Override
			public CharSequence getName()
			{
				return name;
			}

			@Override
			public LatLng getLatLng()
			{
				return latLng;
			}
		};
	}
}
