/*
 * Compares the user with one friend: names, current distance, journey days, average daily speed, a
 * day-by-day bar chart and two animated progress arcs. onCreate loads PathDetails, PathStats and a
 * Friends list, picks the friend by the "pos" extra, and closes the screen if any of these loads
 * throws IOException. The chart lines up both distance histories from the earlier of their two
 * first dates, pads the later history with zero bars, and labels each day from that start.
 * onResume animates both arcs from 0 to each current distance against a shared maximum, using the
 * stats and friend that onCreate set.
 */
package travel.year.one.activities;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import travel.year.one.R;
import travel.year.one.entities.Friend;
import travel.year.one.entities.Friends;
import travel.year.one.entities.History;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.DownloadImageTask;

public class BenchmarkActivity extends AppCompatActivity {
    private PathDetails details = null;
    private PathStats stats = null;
    private Friends friends = null;
    private Friend friend = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benchmark);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.benchmark_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_benchmark));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            details = new PathDetails();
            stats = new PathStats();
            friends = new Friends();
            // pos is the row index passed in by FriendsActivity; it defaults to -1 when the extra
            // is missing.
            friend = friends.getFriend(getIntent().getIntExtra("pos", -1));
        } catch (IOException e) {
            finish();
            return;
        }

        TextView myNameView = (TextView) findViewById(R.id.benchmark_my_name);
        TextView friendNameView = (TextView) findViewById(R.id.benchmark_friend_name);
        TextView myDistView = (TextView) findViewById(R.id.benchmark_my_distance);
        TextView friendDistView = (TextView) findViewById(R.id.benchmark_friend_distance);
        ImageView imageView = (ImageView) findViewById(R.id.benchmark_photo);

        myNameView.setText(getString(R.string.friends_you));
        friendNameView.setText(friend.getUserName());
        // Distances are cast to int, which drops any fraction; for example, 12.9 is shown as 12.
        myDistView.setText(String.valueOf((int)stats.getDistanceStats().getCurrent()));
        friendDistView.setText(String.valueOf((int)friend.getDistanceStats().getCurrent()));
        // Loads the friend's large photo into the header image in the background.
        new DownloadImageTask(imageView, true, false).execute(friend.getPhotoBig());

        // table
        TextView tableMyNameView = (TextView) findViewById(R.id.benchmark_table_my_name);
        TextView tableMyDaysView = (TextView) findViewById(R.id.benchmark_table_my_days);
        TextView tableMySpeedView = (TextView) findViewById(R.id.benchmark_table_my_speed);

        TextView tableFriendNameView = (TextView) findViewById(R.id.benchmark_table_friend_name);
        TextView tableFriendDaysView = (TextView) findViewById(R.id.benchmark_table_friend_days);
        TextView tableFriendSpeedView = (TextView) findViewById(R.id.benchmark_table_friend_speed);

        tableMyNameView.setText(getString(R.string.friends_you));
        tableMyDaysView.setText(String.valueOf(stats.getDistanceStats().getJourneyDay()));
        // Speed is shown with one decimal place, formatted by String.format in the default locale.
        tableMySpeedView.setText(String.format("%.1f", stats.getDistanceStats().getAvgSpeedPerDay()));

        tableFriendNameView.setText(friend.getUserName());
        tableFriendDaysView.setText(String.valueOf(friend.getDistanceStats().getJourneyDay()));
        tableFriendSpeedView.setText(String.format("%.1f", friend.getDistanceStats().getAvgSpeedPerDay()));

        BarChart chart = (BarChart) findViewById(R.id.benchmark_chart);

        // earliest history start date of both users
        Calendar begin;
        // Takes whichever first date is earlier; if the two are equal, the friend's date is used,
        // which is the same instant.
        if (stats.getDistanceHistory().getFirstDate().before(friend.getDistanceHistory().getFirstDate())) {
            begin = (Calendar)stats.getDistanceHistory().getFirstDate().clone();
        } else {
            begin = (Calendar)friend.getDistanceHistory().getFirstDate().clone();
        }

        // Each set gets one bar per day from begin: zero bars for the days before its own history
        // starts, then one bar per history value.
        BarDataSet mySet = getDataSet(stats.getDistanceHistory(), begin);
        BarDataSet friendSet = getDataSet(friend.getDistanceHistory(), begin);
        
        // Both sets start on the same day but may end on different ones, so the labels run to the
        // end of the longer one.
        ArrayList<String> labels = getLabels(begin, Math.max(mySet.getEntryCount(), friendSet.getEntryCount()));
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

        mySet.setColor(Color.rgb(255, 0, 0));
        friendSet.setColor(Color.rgb(100, 221, 23));
        mySet.setValueTextSize(12);
        friendSet.setValueTextSize(12);
        dataSets.add(mySet);
        dataSets.add(friendSet);

        BarData bdata = new BarData(labels, dataSets);
        // Each dashed line marks that person's initial-goal average speed, in the same colour as
        // their bars.
        LimitLine myLine = new LimitLine((float)stats.getDistanceStats().getAvgSpeedInitialGoal());
        LimitLine friendLine = new LimitLine((float)friend.getDistanceStats().getAvgSpeedInitialGoal());
        myLine.setLineColor(Color.rgb(255, 0, 0));
        myLine.enableDashedLine(15, 3, 0);
        friendLine.setLineColor(Color.rgb(100, 221, 23));
        friendLine.enableDashedLine(15, 3, 0);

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
        // Both limit lines are attached to the left axis, which is the same axis that was hidden
        // just above.
        chart.getAxisLeft().addLimitLine(myLine);
        chart.getAxisLeft().addLimitLine(friendLine);
        // At most 10 days are visible at a time. A large x is passed to moveViewToX to scroll to
        // the end of the data.
        chart.setVisibleXRangeMaximum(10);
        chart.moveViewToX(100000); // scroll to end
        chart.notifyDataSetChanged();
        chart.invalidate();
    }


    /**
     * Builds bars indexed from 0 at begin. For example, if begin is the 1st and the history starts
     * on the 3rd with data [5, 7], the bars are 0 at 0, 0 at 1, 5 at 2 and 7 at 3. The padding
     * loop compares Calendar instants, so the time of day in each date counts.
     */
    private BarDataSet getDataSet(History history, Calendar begin) {
        ArrayList<BarEntry> vals = new ArrayList<BarEntry>();

        Calendar day = (Calendar)begin.clone();
        int cnt = 0;
        while (day.before(history.getFirstDate())) {
            vals.add(new BarEntry(0f, cnt));
            day.add(Calendar.DATE, 1);
            cnt++;
        }

        for (double val : history.getData()) {
            vals.add(new BarEntry((float)val, cnt));
            cnt++;
        }

        return new BarDataSet(vals, "");
    }

    /**
     * Returns cnt consecutive day labels in dd-MM form, starting at begin; a cnt of 0 or less
     * gives an empty list.
     */
    ArrayList<String> getLabels(Calendar begin, int cnt) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM");
        Calendar day = (Calendar)begin.clone();
        ArrayList<String> labels = new ArrayList<String>();

        while (cnt-- > 0) {
            labels.add(format.format(day.getTime()));
            day.add(Calendar.DATE, 1);
        }
        return labels;
    }


    @Override
    public void onResume() {
        // This runs on every resume, so the arcs restart from 0 each time the screen comes back.
        super.onResume();

        ArcProgress myProgress = (ArcProgress) findViewById(R.id.benchmark_my_progress);
        ArcProgress friendProgress = (ArcProgress) findViewById(R.id.benchmark_friend_progress);

        ObjectAnimator myAnim = ObjectAnimator.ofInt(myProgress, "progress", 0, (int)stats.getDistanceStats().getCurrent());
        ObjectAnimator friendAnim = ObjectAnimator.ofInt(friendProgress, "progress", 0, (int)friend.getDistanceStats().getCurrent());

        // Both arcs use the larger of the two distances as their maximum. The leader's arc fills,
        // and the other shows its share; for example, 300 and 150 give a full arc and a half arc.
        myProgress.setMax(Math.max((int)friend.getDistanceStats().getCurrent(), (int)stats.getDistanceStats().getCurrent()));
        friendProgress.setMax(Math.max((int)friend.getDistanceStats().getCurrent(), (int)stats.getDistanceStats().getCurrent()));
        myAnim.setDuration(2000);
        friendAnim.setDuration(2000);
        myAnim.setInterpolator(new DecelerateInterpolator());
        friendAnim.setInterpolator(new DecelerateInterpolator());
        myAnim.start();
        friendAnim.start();
    }
}
