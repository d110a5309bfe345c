/*
 * Fragment that fills the stats tab from a PathStats and PathDetails pair. onCreateView and
 * setDetails may run in either order; each calls updateStats only when the view exists and both
 * objects are set, so drawing happens once both are available. updateStats fills the distance and
 * step rows, a touch-blocked progress bar, the journey, distance and step texts, and a colored
 * arrival date. It also draws a bar chart of daily distance against the initial goal's average
 * speed. details is only checked for null here and is otherwise unused.
 */
package travel.year.one.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.views.StatsRow;

public class StatsTab extends Fragment {

    private PathStats stats;
    private PathDetails details;

    /**
     * Null until onCreateView runs; setDetails uses it to decide whether it can draw now.
     */
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_stats, container, false);
        if (details != null && stats != null) {
            updateStats();
        }
        return view;
    }

    public void setDetails(PathDetails details, PathStats stats) {
        this.details = details;
        this.stats = stats;

        if(view != null && details != null && stats != null) {
            updateStats();
        }
    }

    private void updateStats() {

        StatsRow.updateRow((ViewGroup) view.findViewById(R.id.goal_home_distance_stats), stats.getDistanceStats());
        StatsRow.updateRow((ViewGroup) view.findViewById(R.id.goal_home_step_stats), stats.getStepStats());

        SeekBar sb = (SeekBar) view.findViewById(R.id.goal_home_totalprogress);
        // Percent of the total distance covered, capped at 100; e.g. current 250 of total 1000
        // gives round(25.0) = 25.
        sb.setProgress(Math.min(100, (int) Math.round(100d * stats.getDistanceStats().getCurrent() / stats.getDistanceStats().getTotal())));
        // Consuming every touch makes the SeekBar display-only.
        sb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView tw = (TextView)view.findViewById(R.id.goal_home_journey);
        tw.setText(Html.fromHtml(Application.getContext().getString(R.string.stats_days, stats.getDistanceStats().getJourneyDay(), stats.getDistanceStats().getJourneyLength())));

        tw = (TextView)view.findViewById(R.id.goal_home_distance);
        // One decimal in the default locale, e.g. 12.345 shows "12.3"; the total below is
        // truncated to a whole number.
        tw.setText(String.format("%.1f", stats.getDistanceStats().getCurrent()));

        tw = (TextView)view.findViewById(R.id.goal_home_total);
        tw.setText(String.format("%d", (int)stats.getDistanceStats().getTotal()));

        view.findViewById(R.id.goal_home_steps_line).setVisibility(View.VISIBLE);
        tw = (TextView)view.findViewById(R.id.goal_home_steps);
        tw.setText(formatter(stats.getStepStats().getCurrent()));

        tw = (TextView)view.findViewById(R.id.goal_home_eta);
        tw.setText(etaFormatter(stats.getETA()));
        // The ETA is taken as days from today, as in etaFormatter, and shown red when it exceeds
        // the days left. E.g. ETA 40 on day 300 of 365 leaves 65 days, so it shows green.
        if(stats.getETA() > stats.getDistanceStats().getJourneyLength() - stats.getDistanceStats().getJourneyDay()) {
            ((TextView)view.findViewById(R.id.goal_home_eta)).setTextColor(Color.rgb(244, 67, 54));
        } else {
            ((TextView)view.findViewById(R.id.goal_home_eta)).setTextColor(Color.rgb(124, 179, 66));
        }


        // The chart is only filled when history has data; otherwise it keeps whatever it showed
        // before.
        if(stats.getDistanceHistory().getData().size() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM");

            BarChart chart = (BarChart) view.findViewById(R.id.stats_chart);

            ArrayList<BarEntry> vals = new ArrayList<BarEntry>();
            ArrayList<String> labels = new ArrayList<String>();

            int[] colors = new int[stats.getDistanceHistory().getData().size()];

            int cnt = 0;
            // One bar per value, starting from the first date; the loop advances this Calendar by
            // a day in place and labels each bar "dd-MM".
            Calendar day = stats.getDistanceHistory().getFirstDate();
            for(double val: stats.getDistanceHistory().getData()) {

                vals.add(new BarEntry((float)val, cnt));
                labels.add(format.format(day.getTime()));
                // Days below the goal's average daily distance are red and the rest green; the
                // dashed limit line marks the same value.
                if(val < stats.getDistanceStats().getAvgSpeedInitialGoal()) {
                    colors[cnt] = Color.rgb(244, 67, 54);
                } else {
                    colors[cnt] = Color.rgb(124, 179, 66);
                }

                day.add(Calendar.DATE, 1);
                cnt++;
            }
            BarDataSet dataSet = new BarDataSet(vals, "");
            dataSet.setColors(colors);
            dataSet.setValueTextSize(12f);

            BarData bdata = new BarData(labels,dataSet);

            LimitLine line = new LimitLine((float)stats.getDistanceStats().getAvgSpeedInitialGoal());
            line.setLineColor(Color.rgb(244, 67, 54));
            line.enableDashedLine(15,3,0);
            line.setLabel(Application.getContext().getString(R.string.stats_chart_goal));
            line.setTextSize(12f);

            chart.setData(bdata);
            chart.setDescription("");
            chart.getLegend().setEnabled(false);

            chart.setDrawValueAboveBar(true);
            chart.setDrawGridBackground(false);
            chart.setDrawBorders(false);

            chart.getXAxis().setDrawAxisLine(false);
            chart.getXAxis().setDrawGridLines(false);
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
            chart.getAxisLeft().setEnabled(false);
            chart.getAxisRight().setEnabled(false);
            chart.getAxisLeft().addLimitLine(line);

            // Shows at most 10 bars at a time and moves the view toward x 10000, past the last
            // index of any shorter history, so the latest days are in view.
            chart.setVisibleXRangeMaximum(10f);
            chart.moveViewToX(10000f);

            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    /**
     * Compact count: below 1000 it is plain (999), below 10000 it has one decimal (1234 gives
     * "1.2k"), below 100000 it is whole thousands truncated (56789 gives "56k"), otherwise
     * millions (1234567 gives "1.2M").
     */
    private String formatter(double d) {
        if(d < 1000) {
            return String.format("%d", (int)d);
        } else if(d < 10000) {
            return String.format("%.1fk", d / 1000d);
        } else if(d < 100000) {
            return String.format("%dk", (int)(d / 1000d));
        } else  {
            return String.format("%.1fM", d / 1000000d);
        }
    }

    /**
     * Adds d days, truncated to an int, to the current date and formats it as yyyy-MM-dd; e.g. 2.9
     * adds 2 days.
     */
    private String etaFormatter(double d) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, (int)d);
        return format.format(cal.getTime());

    }

}
