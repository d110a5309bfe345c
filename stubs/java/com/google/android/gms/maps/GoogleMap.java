// Stand-in for Google Play services (a host program on the phone that these machines lack).
package com.google.android.gms.maps;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map inside a SupportMapFragment. It draws nothing: it keeps what the caller adds, the
 * camera and the padding, so that a test can read them through getPolylines, getMarkers,
 * getCameraPosition and getPadding, and tap a marker through tapMarker.
 */
public class GoogleMap
{
	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	// The Mercator projection reaches this far north and south.
	private static final double MAX_LATITUDE = 85.0511;

	/** The map's own view, which SupportMapFragment sets; the map's size is its size. */
	View view = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Rect padding = new Rect();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private InfoWindowAdapter infoWindowAdapter = null;
	private OnCameraChangeListener cameraChangeListener = null;
	private OnMapLoadedCallback mapLoadedCallback = null;
	private boolean loading = false;
	private boolean loaded = false;

	GoogleMap()
	{
	}

	public void clear()
	{
		polylines.clear();
		markers.clear();
	}

	public void addPolyline(PolylineOptions options)
	{
		polylines.add(options);
	}

	/**
	 * @throws IllegalArgumentException when the options have no position
	 */
	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Moves the camera at once; the camera change listener hears of it when the main looper next
	 * runs, as at the end of an animation.
	 *
	 * @throws IllegalStateException for bounds, when the map has not been laid out yet
	 */
	public void animateCamera(CameraUpdate update)
	{
		if (update.bounds != null)
		{
			camera = fit(update.bounds, update.padding);
		}
		else
		{
			// The zoom is kept as given; the real map clamps it to its minimum and maximum zoom.
			camera = new CameraPosition(update.target, update.zoom);
		}
		final CameraPosition moved = camera;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (cameraChangeListener != null)
				{
					cameraChangeListener.onCameraChange(moved);
				}
			}
		});
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
		padding.set(left, top, right, bottom);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		this.infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		this.cameraChangeListener = listener;
	}

	/**
	 * The callback is called once, when the map has loaded; when it already has, as soon as the
	 * main looper next runs.
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
	{
		this.mapLoadedCallback = callback;
		if (loaded)
		{
			postLoaded();
		}
	}

	/**
	 * Test hook: the polylines added since the last clear, in the order they were added.
	 */
	public List<PolylineOptions> getPolylines()
	{
		return new ArrayList<PolylineOptions>(polylines);
	}

	/**
	 * Test hook: the markers added since the last clear, in the order they were added.
	 */
	public List<Marker> getMarkers()
	{
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Test hook: the padding last set, in pixels.
	 */
	public Rect getPadding()
	{
		return new Rect(padding);
	}

	/**
	 * Test hook: taps a marker as a finger on the map does, which shows its info window. Gives
	 * the adapter's whole window, else the adapter's contents for the default frame, else null
	 * (no adapter, or it gave neither).
	 */
	public View tapMarker(Marker marker)
	{
		if (infoWindowAdapter == null)
		{
			return null;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		if (window != null)
		{
			return window;
		}
		return infoWindowAdapter.getInfoContents(marker);
	}

	/**
	 * Called by SupportMapFragment after the map was handed out ready: the map loads when the
	 * main looper next runs.
	 */
	void ready()
	{
		if (loading)
		{
			return;
		}
		loading = true;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				loaded = true;
				callLoaded();
			}
		});
	}

	private void postLoaded()
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callLoaded();
			}
		});
	}

	private void callLoaded()
	{
		OnMapLoadedCallback callback = mapLoadedCallback;
		mapLoadedCallback = null;
		if (callback != null)
		{
			callback.onMapLoaded();
		}
	}

	/**
	 * The camera that shows the bounds whole, margin pixels inside the map's padded area: the
	 * Mercator world is 256 dp wide at zoom 0 and doubles with each zoom level.
	 */
	private CameraPosition fit(LatLngBounds bounds, int margin)
	{
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0)
		{
			throw new IllegalStateException("the map has no size yet: it has not been laid out");
		}
		double world = 256 * view.getResources().getDisplayMetrics().density;
		double width = Math.max(1, view.getWidth() - padding.left - padding.right - 2 * margin);
		double height = Math.max(1, view.getHeight() - padding.top - padding.bottom - 2 * margin);
		// Bounds across the 180th meridian (northeast longitude below southwest) give a negative
		// span, which is skipped, and a plain-average centre; the real map fits them the short way
		// round.
		double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double spanY = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
		double zoom = MAX_ZOOM;
		if (spanX > 0)
		{
			zoom = Math.min(zoom, log2(width / (world * spanX)));
		}
		if (spanY > 0)
		{
			zoom = Math.min(zoom, log2(height / (world * spanY)));
		}
		zoom = Math.max(MIN_ZOOM, zoom);
		LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraPosition(centre, (float) zoom);
	}

	/** A latitude's distance from the equator on the Mercator map, as a share of the world's height. */
	private static double mercatorY(double latitude)
	{
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double log2(double x)
	{
		return Math.log(x) / Math.log(2);
	}
}
