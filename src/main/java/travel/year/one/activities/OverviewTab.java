/*
 * Fills the overview tab with progress, day count, distances, the nearest future award, the list
 * of road points and the map path. The view, the map and the data arrive separately, through
 * onCreateView, onMapReady and setDetails, and each calls updateStats only when all three are
 * present. updateStats therefore runs when the last of them arrives and again on each later
 * setDetails. A start box for Google Fit mode is shown at most once per fragment instance.
 */
package travel.year.one.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import travel.year.one.R;
import travel.year.one.entities.Award;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.RoadPoint;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.Settings;
import travel.year.one.views.MapFragment;
import travel.year.one.views.StatsRow;

/**
 * The Overview tab
 */
public class OverviewTab extends Fragment implements OnMapReadyCallback {

    private PathDetails details;
    private PathStats stats;

    /**
     * Null until onCreateView; updateStats needs it, together with the map and the data.
     */
    private View view = null;
    private GoogleMap gMap = null;
    /**
     * Set only in setDetails, which is also the only place details is set, so it is non-null
     * whenever updateStats runs.
     */
    private Context context;
    /**
     * Cleared the first time the start box is shown.
     */
    private boolean first = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_overview, container, false);
        if (details != null && stats != null && gMap != null)
            updateStats();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SupportMapFragment fragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.goal_home_overview_map);
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        if (details != null && stats != null && view != null) {
            updateStats();
        }
    }


    public void setDetails(Context context, PathDetails details, PathStats stats) {
        this.context = context;
        this.details = details;
        this.stats = stats;

        if (view != null && details != null && stats != null && gMap != null) {
            updateStats();
        }
    }

    /** Shows the overview statistics */
    private void updateStats() {

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        StatsRow.updateRow((ViewGroup)view, stats.getDistanceStats());

        SeekBar sb = (SeekBar) view.findViewById(R.id.goal_home_totalprogress);
        // Example: 45.0 covered of 300 gives 15; min caps the value at 100.
        sb.setProgress(Math.min(100,(int)Math.round(100 * stats.getDistanceStats().getCurrent() / stats.getDistanceStats().getTotal())));
        // Returning true consumes every touch, so the bar only shows progress and cannot be
        // dragged.
        sb.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View view, MotionEvent motionEvent) { return true; } });

        ((TextView)view.findViewById(R.id.goal_home_journey)).setText(Html.fromHtml(Application.getContext().
                getString(R.string.stats_days, stats.getDistanceStats().getJourneyDay(), stats.getDistanceStats().getJourneyLength())));

        ((TextView)view.findViewById(R.id.goal_home_distance)).setText(String.format("%.1f", stats.getDistanceStats().getCurrent()));
        ((TextView)view.findViewById(R.id.goal_home_total)).setText(String.format("%d", (int)stats.getDistanceStats().getTotal()));

        view.findViewById(R.id.goal_home_steps_line).setVisibility(View.GONE);

        // Only the first future award in the list is shown; with none, the whole box is hidden.
        if (stats.getFutureAwards().size() > 0) {
            Award future_award = stats.getFutureAwards().get(0);
            ((TextView)view.findViewById(R.id.goal_nearest_achievement_text)).setText(Html.fromHtml(Application.getContext().
                    getString(R.string.home_achievement_box_body, formatter(future_award.getRemainingDistance().doubleValue()))));

            ImageView iview = (ImageView)view.findViewById(R.id.goal_nearest_achievement_photo);
            new DownloadImageTask(iview, true, true, future_award.getRemainingProc().doubleValue()).execute(future_award.getPhoto());
        }
        else view.findViewById(R.id.goal_nearest_achievement).setVisibility(View.GONE);

        // Show roadpoints

        ViewGroup pointsView = (ViewGroup)view.findViewById(R.id.goal_home_overview_points);
        // Cleared first so that repeated updates replace the road points instead of adding to
        // them.
        pointsView.removeAllViews();
        for (RoadPoint point : stats.getRoadPoints()) {
            View pointview = inflater.inflate(R.layout.roadpoint_list_item, null);

            TextView nameView = (TextView)pointview.findViewById(R.id.roadpoint_name);
            TextView distanceView = (TextView)pointview.findViewById(R.id.roadpoint_distance);

            nameView.setText(point.getName());
            distanceView.setText(formatter(point.getDistance()));

            if (point.isImportant()) {
                // Important points get larger text, e.g. a 40 px name becomes 50 px.
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * 1.25f);
                distanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * 1.25f);
            }

            pointsView.addView(pointview);
        }

        // Posted so that it runs after layout, when the points list has a measured height.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Example: a points list 400 px high, minus 60 dp at 320 dpi (120 px), gives a top
                // padding of 280; a list shorter than 60 dp adds no padding.
                int padd = view.findViewById(R.id.goal_home_overview_points).getHeight() - convertDpToPixel(60, context);
                if (padd > 0)
                    gMap.setPadding(0, padd, 0, 0);

                // The path is drawn after the padding is set.
                MapFragment.showPath(gMap, details, stats, false);
            }
        });

        // Shows the start box once while no distance is covered in Google Fit mode
        if (first && stats.getDistanceStats().getCurrent() == 0 && Settings.getStepsMode() == Settings.STEPSMODE.GOOGLEFIT) {
            // Cleared here so a later updateStats does not rebuild the start box.
            first = false;

            view.findViewById(R.id.goal_overview_start_box).setVisibility(View.VISIBLE);

            ((TextView)view.findViewById(R.id.goal_box_goal)).setText(details.getEndName());
            ((TextView)view.findViewById(R.id.goal_box_speed)).setText(formatter(stats.getDistanceStats().getAvgSpeedInitialGoal()));
            ImageView iview = (ImageView)view.findViewById(R.id.goal_box_photo);
            new DownloadImageTask(iview, true, false).execute(details.getPhoto());

            view.findViewById(R.id.goal_home_close_box_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverviewTab.this.view.findViewById(R.id.goal_overview_start_box).setVisibility(View.GONE);
                }
            });

            view.findViewById(R.id.home_box_install).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        // With no app able to open the store link, the exception is ignored and
                        // the tap does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.fitness")));
                    } catch (ActivityNotFoundException e) {}
                }
            });
        } else if (stats.getDistanceStats().getCurrent() > 0) {
            // When current is 0 and the box was already shown, its visibility is left as the user
            // last set it.
            view.findViewById(R.id.goal_overview_start_box).setVisibility(View.GONE);
        }
    }

    /**
     * Values below 10 keep one decimal, larger ones are rounded to whole numbers: 7.26 gives "7.3"
     * and 12.5 gives "13".
     */
    private static String formatter(double d) {
        if (d < 10) return String.format("%.1f", d);
        else return String.format("%d", Math.round(d));
    }

    private static int convertDpToPixel(int dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // One dp is densityDpi / 160 pixels, truncated: 60 dp at 480 dpi gives 180 px.
        return (int) (dp * (metrics.densityDpi / 160f));
    }

}
