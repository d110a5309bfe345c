/*
 * Fills one daily progress row from a Stats object: today's amount against the day target, shown
 * as text and a progress bar, and the average per-day amount against the initial goal. Labels
 * switch between distance and steps wording by the stats type, and each value turns red below its
 * target and green otherwise. kFormatter formats every number by that type.
 */
package travel.year.one.views;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import travel.year.one.R;
import travel.year.one.activities.Application;
import travel.year.one.entities.Stats;

public class StatsRow {
    public static void updateRow(ViewGroup vg, Stats tstats) {
        ProgressBar pb = vg.findViewById(R.id.goal_home_todayprogress);

        // Percentage of the day target, capped at 100; e.g. 4.2 of 6 gives round(70.0) = 70, and 9
        // of 6 gives 150, capped to 100.
        int progress = Math.min(100, (int) Math.round(100. * tstats.getToday() / tstats.getTodayTarget()));
        pb.setProgress(progress);

        TextView goalView = vg.findViewById(R.id.goal_home_today_goal);
        TextView targetView = vg.findViewById(R.id.goal_home_today_target);
        TextView typeView = vg.findViewById(R.id.goal_home_today_type);
        TextView labelView = vg.findViewById(R.id.goal_home_progress_label);

        goalView.setText(kFormatter(tstats.getType(), tstats.getToday()));
        targetView.setText(Application.getContext().getString(
                R.string.stats_day_goal, kFormatter(tstats.getType(), tstats.getTodayTarget())));

        if (tstats.getType() == Stats.StatsType.DISTANCE) {
            labelView.setText(Application.getContext().getString(R.string.label_distance));
            typeView.setText(Application.getContext().getString(R.string.label_distance_name));
        } else {
            // Steps have no unit label, so the text is emptied rather than left from an earlier
            // distance row.
            labelView.setText("");
            typeView.setText(Application.getContext().getString(R.string.label_steps_name));
        }

        TextView aspeedView = vg.findViewById(R.id.goal_home_avg_speed);
        TextView sgoalView = vg.findViewById(R.id.goal_home_speed_goal);
        TextView slabelView = vg.findViewById(R.id.goal_home_day_progress_label);

        // When the average is null the text keeps whatever it showed before, while the colour
        // check below still turns it red.
        if (tstats.getAvgSpeedPerDay() != null) {  // can be null
            aspeedView.setText(String.format("%s",
                    kFormatter(tstats.getType(), tstats.getAvgSpeedPerDay())));
        }
        sgoalView.setText(Application.getContext().getString(
                R.string.stats_speed_goal, kFormatter(tstats.getType(), tstats.getAvgSpeedInitialGoal())));

        if (tstats.getType() == Stats.StatsType.DISTANCE) {
            slabelView.setText(Application.getContext().getString(R.string.label_distance_day));
        } else {
            slabelView.setText(Application.getContext().getString(R.string.label_steps_day));
        }

        // Green needs the rounded percentage to reach 100, so 5.97 of 6 (99.5, rounding to 100)
        // already counts as met.
        if (progress < 100) {
            goalView.setTextColor(Color.rgb(244, 67, 54));  // red
            pb.setProgressDrawable(Application.getContext().getResources().getDrawable(R.drawable.vprogressbar_red));
        } else {
            goalView.setTextColor(Color.rgb(124, 179, 66)); // green
            pb.setProgressDrawable(Application.getContext().getResources().getDrawable(R.drawable.vprogressbar_green));
        }

        if (tstats.getAvgSpeedPerDay() == null || tstats.getAvgSpeedPerDay() < tstats.getAvgSpeedInitialGoal()) {
            aspeedView.setTextColor(Color.rgb(244, 67, 54));  // red
        } else {
            aspeedView.setTextColor(Color.rgb(124, 179, 66));  // green
        }
    }

    /**
     * Distance gets one decimal below 100 and a truncated integer above. Steps stay exact below
     * 1000, then 4567 gives "4.6k", 45678 gives "45k" (truncated) and 1234567 gives "1.2M".
     */
    private static String kFormatter(Stats.StatsType statsType, double num) {
        if (statsType == Stats.StatsType.DISTANCE) {
            if (num < 100) {
                return String.format("%.1f", num);
            } else {
                return String.format("%d", (int) num);
            }
        } else {
            if (num < 1000) {
                return String.format("%d", (int) num);
            } else if (num < 10 * 1000) {
                return String.format("%.1fk", num / 1000);
            } else if (num < 100 * 1000) {
                return String.format("%dk", (int)(num / 1000));
            } else {
                return String.format("%.1fM", num / (1000 * 1000));
            }
        }
    }
}
