// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment holding a map, usable from a layout's fragment tag (android:name). Its view is a
 * plain, empty View. The map is handed out once that view is up: laid out inside its window.
 */
public class SupportMapFragment extends Fragment
{
	private final GoogleMap map = new GoogleMap();
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		map.view = new View(inflater.getContext());
		return map.view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		for (OnMapReadyCallback callback : waiting)
		{
			handOut(view, callback);
		}
		waiting.clear();
	}

	/**
	 * Calls onMapReady on the main thread once the fragment's view is up, then the map loads.
	 */
	public void getMapAsync(OnMapReadyCallback callback)
	{
		// No main-thread check here; Play services throws IllegalStateException when called off
		// it.
		View view = getView();
		if (view == null)
		{
			waiting.add(callback);
		}
		else
		{
			handOut(view, callback);
		}
	}

	private void handOut(View view, final OnMapReadyCallback callback)
	{
		// A view runs what is posted to it once it is attached to a window, after any pending layout.
		view.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapReady(map);
				map.ready();
			}
		});
	}
}
