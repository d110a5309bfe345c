/*
 * Draws the goal path on a map once both the map and the path data are present, whichever arrives
 * first. setDetails, onMapReady and onMapLoaded each call MapFragment.showPath with false when the
 * other half is already held; the centre button makes the same call with true.
 */
package travel.year.one.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.views.MapFragment;

/**
 * The Map tab
 */
public class MapTab extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    private PathDetails details;
    private PathStats stats;
    /**
     * Null until onMapReady; every draw checks it.
     */
    private GoogleMap gMap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_map, container, false);

        view.findViewById(R.id.map_center_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only call that passes true.
                if (gMap != null && details != null && stats != null)
                    MapFragment.showPath(gMap, details, stats, true);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SupportMapFragment fragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.goal_home_map);
        // Requests the map; the result arrives later in onMapReady.
        fragment.getMapAsync(this);
    }

    public void setDetails(PathDetails details, PathStats stats) {
        this.details = details;
        this.stats = stats;

        if (gMap != null && details != null && stats != null) {
            MapFragment.showPath(gMap, details, stats, false);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // Registering this redraws the path after the map has loaded.
        gMap.setOnMapLoadedCallback(this);

        // Data given through setDetails before the map was ready is drawn here.
        if (details != null && stats != null) {
            MapFragment.showPath(gMap, details, stats, false);
        }

    }

    @Override
    public void onMapLoaded() {
        if (gMap != null && details != null && stats != null)
            MapFragment.showPath(gMap, details, stats, false);
    }
}
