/*
 * Lists points of interest through POIFragment.showPOI once both the layout and the data are
 * present, then scrolls so that a row near the visited part is in view.
 */
package travel.year.one.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.views.POIFragment;

/**
 * The POI tab
 */
public class POITab extends Fragment {

    private PathDetails details;
    private PathStats stats;
    private Activity activity;
    private ViewGroup layout;
    private ScrollView scroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_poi, container, false);

        scroll = (ScrollView) view.findViewById(R.id.goal_poi_scroll);
        layout = (ViewGroup) view.findViewById(R.id.details_poi_list);

        // A non-null activity means setDetails has already run.
        if (details != null && activity != null && stats != null)
            show();

        return view;
    }

    public void setDetails(Activity activity, PathDetails details, PathStats stats) {
        this.activity = activity;
        this.details = details;
        this.stats = stats;

        // Before onCreateView, layout is null and drawing waits until onCreateView.
        if (layout != null) show();
    }

    private void show() {
        POIFragment.showPOI(activity, layout, details, stats);

        // Posted so the measured positions are known when the scroll is computed.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                // Only scrolls when the list is still at the top, so a later redraw does not move
                // a list the user has scrolled.
                if (scroll.getScrollY() == 0) {
                    // Target: bottom of the visited view minus 1.5 row heights, e.g. 900 - 1.5 *
                    // 100 = 750.
                    if (scroll.findViewById(R.id.details_poi_row) != null)
                        scroll.scrollTo(0, (int) (scroll.findViewById(R.id.details_poi_visited).getBottom() - scroll.findViewById(R.id.details_poi_row).getHeight() * 1.5));
                }
            }});
    }
}
