/*
 * Fills three lists of points of interest inside one container: points already passed, the
 * upcoming road points, and points further ahead on the path. showPOI empties the three child
 * groups and inflates one row per point through getItem. A path point goes to a list by comparing
 * its distance with the current distance from pathStats; when pathStats is null the nearest list
 * is hidden and path points beyond zero distance go to the future list. getItem styles each row,
 * starts its photo download on the shared executor and may attach a click that opens a
 * DetailsDialog, while formatter renders the distance text.
 */
package travel.year.one.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.year.one.R;
import travel.year.one.activities.Application;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathPoint;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.RoadPoint;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.StringUtils;

public class POIFragment {
    public static void showPOI(final Activity activity, final ViewGroup poiContainer, PathDetails path, final PathStats pathStats) {
        // Both image downloads share this two-thread pool, so at most two photos load at once for
        // one call of showPOI; shut down at its end, its threads end with the last photo.
        final ExecutorService executor = Executors.newFixedThreadPool(2);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup visitedContainer = poiContainer.findViewById(R.id.details_poi_visited);
        ViewGroup nearestContainer = poiContainer.findViewById(R.id.details_poi_nearest);
        ViewGroup futureContainer = poiContainer.findViewById(R.id.details_poi_future);

        // Holds the largest distance among the nearest road points, so future points already
        // covered by that list are not shown twice; it stays 0 when pathStats is null.
        Double maxNearestDistance = 0d;

        // Clearing first lets showPOI run again on the same container without leaving duplicate
        // rows.
        visitedContainer.removeAllViews();
        nearestContainer.removeAllViews();
        futureContainer.removeAllViews();

        if (pathStats != null) {
            // Marks the first row of the nearest list so getItem hides its separator; vfirst and
            // ffirst below do the same for the visited and future lists.
            boolean ffirst = true;
            poiContainer.findViewById(R.id.details_poi_nearest_container).setVisibility(View.VISIBLE);
            for (RoadPoint point : pathStats.getRoadPointsDetailed()) {
                nearestContainer.addView(getItem(activity, executor, inflater, false, true, ffirst,
                        point.getPhoto(), point.getBigPhoto(), point.getName(), point.getDescription(), point.getType(),
                        point.getDistance(), point.getETA()));
                maxNearestDistance = Math.max(maxNearestDistance, point.getDistance());
                ffirst = false;
            }
        } else {
            poiContainer.findViewById(R.id.details_poi_nearest_container).setVisibility(View.GONE);
        }

        boolean vfirst = true;
        boolean ffirst = true;

        for (PathPoint point : path.getPathPoints()) {
            if (point.getPOI() != null) {
                // A path point counts as visited when its distance along the path is at most the
                // current distance covered.
                if (pathStats != null && point.getDistance() <= pathStats.getDistanceStats().getCurrent()) {
                    View item = getItem(activity, executor, inflater, false, false, vfirst,
                            point.getPhoto(), point.getBigPhoto(), point.getPOI(), point.getDescription(), null, point.getDistance(), null);

                    visitedContainer.addView(item);
                    vfirst = false;
                } else {
                    // Remaining points are measured from the current position, e.g. a point at 120
                    // with current 100 shows 20 and is listed only if 20 exceeds
                    // maxNearestDistance.
                    Double distance = point.getDistance();
                    if (pathStats != null) {
                        distance -= pathStats.getDistanceStats().getCurrent();
                    }
                    // The 0.0001 margin keeps a point whose distance equals the farthest nearest
                    // point, up to rounding, out of the future list.
                    if (distance - 0.0001 > maxNearestDistance) {
                        View item = getItem(activity, executor, inflater, false, false, ffirst,
                                point.getPhoto(), point.getBigPhoto(), point.getPOI(), point.getDescription(), null, distance,null);

                        futureContainer.addView(item);
                        ffirst = false;
                    }
                }
            }
        }
        // The position row is appended after all visited points and reuses vfirst, so it has no
        // separator when nothing was visited.
        if (pathStats != null) {
            visitedContainer.addView(getItem(activity, executor, inflater, true, false, vfirst,
                    null, null,
                    Application.getContext().getString(R.string.poi_current), null, null,
                    pathStats.getDistanceStats().getCurrent(),
                    null));
        }
        // Must follow every getItem call, because a download submitted to a shut-down executor is
        // rejected; already queued downloads still run.
        executor.shutdown();
    }

    /**
     * Inflates one row with no parent, so the caller adds it. current marks the position row (grey
     * background, position icon, "so far" text, no click), nearest gives white text and a bold
     * name, and first hides the top separator.
     */
    private static View getItem(final Activity activity, ExecutorService executor,
                                LayoutInflater inflater, boolean current, boolean nearest, boolean first, String photo, String bigPhoto,
                                final String name, final String description, RoadPoint.PointType point_type, Double distance, Integer eta) {
        View poiview = inflater.inflate(R.layout.goal_poi_list_item, null);

        TextView nameView = poiview.findViewById(R.id.details_poi_name);
        TextView typeView = poiview.findViewById(R.id.details_poi_type);
        TextView distanceView = poiview.findViewById(R.id.details_poi_distance);
        TextView distanceLabelView = poiview.findViewById(R.id.details_poi_distance_label);
        TextView etaView = poiview.findViewById(R.id.details_poi_eta);
        ImageView img = poiview.findViewById(R.id.details_poi_photo);
        View sepView = poiview.findViewById(R.id.details_poi_sep);

        // The position, border and river rows also set this because they show a drawable; without
        // any image the view turns INVISIBLE, keeping its space so rows stay aligned.
        boolean has_image = photo != null;

        if (first) {
            sepView.setVisibility(View.GONE);
        }

        if (nearest) {
            sepView.setBackgroundColor(Color.rgb(23, 132, 101));
            nameView.setTypeface(null, Typeface.BOLD);
            nameView.setTextColor(Color.rgb(255, 255, 255));
            typeView.setTextColor(Color.rgb(255, 255, 255));
            distanceView.setTextColor(Color.rgb(255, 255, 255));
            distanceLabelView.setTextColor(Color.rgb(255, 255, 255));
            etaView.setTextColor(Color.rgb(255, 255, 255));
        }

        if (current) {
            has_image = true;
            nameView.setTypeface(null, Typeface.BOLD);
            img.setImageResource(R.drawable.icon_position);
            poiview.setBackgroundColor(Color.rgb(236,236,236));
        }
        nameView.setText(name);
        distanceView.setText(formatter(distance));

        if (photo != null) {
            new DownloadImageTask(img, true, true)
                    .executeOnExecutor(executor, photo);
        }

        if (point_type != null) {
            // Achievement rows get a type label but keep the image state set by the photo.
            if (point_type == RoadPoint.PointType.Achivement) {
                typeView.setText(Application.getContext().getString(R.string.poi_achievement));
            } else if (point_type == RoadPoint.PointType.Border) {
                has_image = true;
                img.setImageResource(R.drawable.border_cross);
                typeView.setText(Application.getContext().getString(R.string.poi_border));
            } else if (point_type == RoadPoint.PointType.River) {
                has_image = true;
                img.setImageResource(R.drawable.river);
                typeView.setText(Application.getContext().getString(R.string.poi_river));
            } else {
                typeView.setVisibility(View.GONE);
            }
        } else {
            typeView.setVisibility(View.GONE);
        }

        if (has_image == false) {
            img.setVisibility(View.INVISIBLE);
        }

        // Only road points pass an eta, so visited and future rows hide this text unless they are
        // the position row.
        if (current) {
            etaView.setText(Application.getContext().getString(R.string.poi_so_far));
        } else if (eta != null) {
            etaView.setText(StringUtils.getETAString(eta, false));
        } else {
            etaView.setVisibility(View.GONE);
        }

        // Rows without a large photo, and the position row, stay unclickable.
        if (!current && bigPhoto != null) {

            poiview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final DetailsDialog dialog = new DetailsDialog(activity, name, bigPhoto, description);
                    dialog.show();
                }
            });
        }

        return poiview;
    }
    /**
     * Values below 10 get one decimal and larger ones a rounded integer, e.g. 7.25 gives "7.3" and
     * 12.6 gives "13"; the default locale picks the decimal separator.
     */
    private static String formatter(double d) {
        if (d < 10) {
            return String.format("%.1f", d);
        } else {
            return String.format("%d", Math.round(d));
        }
    }
}
