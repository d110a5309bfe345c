/*
 * Static helpers that draw a travel path on a GoogleMap. showPath clears the map and draws the
 * path through displayPath. When stats are given, it also adds point markers through
 * displayMarkers and redraws both whenever the zoom changes, because marker selection depends on
 * zoom. Marker snippets carry the ETA and the description joined by a newline, and the InfoWindow
 * adapter splits them again to build the popup. Without stats, the path is drawn as one line with
 * start and end markers.
 */
package travel.year.one.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import travel.year.one.R;
import travel.year.one.activities.Application;
import travel.year.one.entities.MapPoint;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathPoint;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.StringUtils;

public class MapFragment {

    /**
     * center only matters when stats are given. Then the camera goes to the current position at
     * zoom 10; otherwise it fits the path bounds with 40 px of padding.
     */
    public static void showPath(final GoogleMap map, final PathDetails details, final PathStats stats, boolean center) {
        map.clear();
        map.setInfoWindowAdapter(new InfoWindow());

        LatLngBounds.Builder builder = displayPath(map, details, stats);

        if(stats != null) {
            displayMarkers(map, details, stats);
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                // Starts at 0, so the first camera change at a nonzero zoom redraws. Pans that
                // keep the zoom redraw nothing.
                private float lastZoom = 0;

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    try {
                        if (map.getCameraPosition().zoom != lastZoom) {
                            lastZoom = map.getCameraPosition().zoom;
                            map.clear();
                            displayPath(map, details, stats);
                            displayMarkers(map, details, stats);
                        }
                    } catch (Exception e) {}
                }
            });
        } else {
            // Without stats nothing is redrawn on zoom, so the listener of a path shown before
            // goes.
            map.setOnCameraChangeListener(null);
        }

        // Any exception from moving the camera, such as building bounds from a path with no
        // points, is caught, and the camera is left where it was.
        try {
            if(center && stats != null)
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stats.getLatitude(), stats.getLongitude()), 10));
            else
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 40));
        } catch (Exception e) {}
    }


    /**
     * Splits the path at the current distance into a blue covered part and a red remaining part.
     * The returned bounds include every path point but not the current position.
     */
    private static LatLngBounds.Builder displayPath(GoogleMap map, PathDetails details, PathStats stats) {
        PolylineOptions blue = new PolylineOptions().width(7).color(Color.rgb(33, 150, 243)).geodesic(true);
        PolylineOptions red = new PolylineOptions().width(7).color(Color.rgb(244, 67, 54)).geodesic(true);
        LatLng startpos = null;
        LatLng endpos = null;
        LatLng currentpos = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for(PathPoint point : details.getPathPoints()) {
            LatLng pos = new LatLng(point.getLatitude(), point.getLongitude());

            // At the first point at or past the current distance, the current position is added to
            // both lines so they meet there, and every later point goes to red. If no point
            // reaches that distance, the whole path stays blue.
            if(stats != null && currentpos == null && point.getDistance() >= stats.getDistanceStats().getCurrent()) {
                currentpos = new LatLng(stats.getLatitude(), stats.getLongitude());
                blue.add(new LatLng(stats.getLatitude(), stats.getLongitude()));
                red.add(new LatLng(stats.getLatitude(), stats.getLongitude()));
            }

            // Without stats, currentpos stays null, so every point goes to red.
            if(currentpos == null && stats != null) {
                blue.add(pos);
            } else {
                red.add(pos);
            }

            builder.include(pos);

            if (startpos == null)
                startpos = pos;

            endpos = pos;
        }

        map.addPolyline(blue);
        map.addPolyline(red);

        // Without stats, only start and end markers are drawn. An empty path has neither, and gets
        // no markers.
        if(stats == null && startpos != null) {
            map.addMarker(new MarkerOptions()
                    .position(startpos)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_position)));
            map.addMarker(new MarkerOptions()
                    .position(endpos)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end)));
        }

        return builder;
    }

    private static void displayMarkers(GoogleMap map, PathDetails details, PathStats stats) {

        try {
            // The threshold shrinks as the zoom grows. Zoom 10 gives a world width of 262144 and a
            // threshold near 1.91, while zoom 0 gives 256 and about 1953. Only points with a
            // priority above the threshold are drawn.
            float worldWidth = (256 * (float) Math.pow(2, map.getCameraPosition().zoom));
            float pri = 500000.0f / worldWidth;

            for (MapPoint point : stats.getMapPoints()) {

                if (point.getPriority() > pri) {
                    LatLng pos = new LatLng(point.getLatitude(), point.getLongitude());
                    // Points at or before the current distance count as visited, which changes
                    // only the POI icon.
                    BitmapDescriptor icon = getIcon(point.getType(), point.getDistance() <= stats.getDistanceStats().getCurrent());
                    MarkerOptions moptions = new MarkerOptions()
                            .position(pos)
                            .anchor(0.5f, 0.5f)
                            .icon(icon);

                    // Markers with an empty header get no title or snippet. The snippet is the ETA
                    // text (or nothing), then a newline, then the description, which is the format
                    // InfoWindow expects.
                    if (!point.getHeader().isEmpty()) {
                        moptions.title(point.getHeader());
                        String snippet = (point.getETA() != null) ? point.getETA().toString() : "";
                        snippet += "\n" + point.getDescription();
                        moptions.snippet(snippet);
                    }

                    map.addMarker(moptions);
                }
            }
        } catch (Exception e) {}
    }


    /**
     * START, END and POSITION have fixed icons. Every other type gets the POI icon, in its visited
     * or unvisited form.
     */
    private static BitmapDescriptor getIcon(MapPoint.PointType type, boolean visited) {
        BitmapDescriptor desc;

        switch (type) {
            case START:
                desc = BitmapDescriptorFactory.fromResource(R.drawable.marker_start);
                break;
            case END:
                desc = BitmapDescriptorFactory.fromResource(R.drawable.marker_end);
                break;
            case POSITION:
                desc = BitmapDescriptorFactory.fromResource(R.drawable.marker_position);
                break;
            default:
                desc = (visited) ? BitmapDescriptorFactory.fromResource(R.drawable.marker_poi_visited) : BitmapDescriptorFactory.fromResource(R.drawable.marker_poi);
        }

        return desc;
    }


    private static class InfoWindow implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and fills it from getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            LinearLayout info = new LinearLayout(Application.getContext());
            info.setOrientation(LinearLayout.VERTICAL);

            if(marker.getTitle() != null) {
                TextView title = new TextView(Application.getContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());
                info.addView(title);
            }

            if(marker.getSnippet() != null) {
                String text = marker.getSnippet();
                // Splits at the first newline, which displayMarkers puts in every snippet it sets.
                // The part before the newline is parsed as an integer by Integer.valueOf below.
                String eta = text.substring(0, text.indexOf("\n"));
                String description = text.substring(text.indexOf("\n") + 1);

                if(!eta.isEmpty()) {
                    TextView snippet = new TextView(Application.getContext());
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(Application.getContext().getString(R.string.map_eta, StringUtils.getETAString(Integer.valueOf(eta), true)));
                    info.addView(snippet);
                }

                if(!description.isEmpty()) {
                    TextView snippet = new TextView(Application.getContext());
                    snippet.setTextColor(Color.GRAY);
                    snippet.setText(Html.fromHtml(description));
                    info.addView(snippet);
                }
            }

            return info;
        }
    }

}
