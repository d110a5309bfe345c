/*
 * Shows two lists of awards from a PathStats loaded at creation: the ones already earned and the
 * ones still ahead. onCreate builds PathStats first, then sets up the toolbar and calls showData,
 * which fills both containers through showList. Each row gets the award's name, an image loaded by
 * a DownloadImageTask on a pool created for that list, and a click listener that opens an
 * AwardDialog for that award.
 */
package travel.year.one.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.year.one.R;
import travel.year.one.entities.Award;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.views.AwardDialog;

public class AchievementsActivity extends AppCompatActivity {
    /**
     * Set once in onCreate; showData reads it, so it must be assigned before showData runs.
     */
    private PathStats stats;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);

        // If reading the stats throws IOException, the screen closes without drawing; the return
        // stops onCreate from going on with a null stats.
        try {
            stats = new PathStats();
        } catch (IOException e) {
            finish();
            return;
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.goal_achievements_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_achievements));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        showData();
    }


    /**
     * Show earned and future awards
     */
    private void showData() {
        showList(stats.getAwards(), (ViewGroup)findViewById(R.id.achievements_list));
        showList(stats.getFutureAwards(), (ViewGroup)findViewById(R.id.achievements_future_list));
    }

    /**
     * Rebuilds layout from scratch with one inflated row per award, in list order; an empty list
     * leaves the container empty.
     */
    private void showList(List<Award> awards, ViewGroup layout) {
        TextView name;
        ImageView img;
        View sep;
        boolean first = true;
        View rowview;

        // One pool per list; two threads let two award images download at once while the rest wait
        // in its queue. It is shut down once all are queued, so its threads end with the last one.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout.removeAllViews();
        for (Award award : awards) {
            // Inflated with a null parent, so the row is not attached to the layout until addView
            // at the end of the loop.
            rowview = inflater.inflate(R.layout.award_list_item, null);

            name = (TextView) rowview.findViewById(R.id.award_list_name);
            img = (ImageView) rowview.findViewById(R.id.award_list_photo);
            sep = rowview.findViewById(R.id.award_list_sep);

            // Only the first row hides its separator, so separators appear between rows and not
            // above the first.
            if (first) {
                sep.setVisibility(View.GONE);
                first = false;
            }

            name.setText(award.getName());

            // The task loads award.getPhoto() into img off the UI thread; the two flags and the
            // getRemainingProc() value are passed to it as they are.
            new DownloadImageTask(img, false, true, award.getRemainingProc()).executeOnExecutor(executor, award.getPhoto());

            rowview.setOnClickListener(new AwardClickListener(award));

            layout.addView(rowview);
        }
        executor.shutdown();
    }

    /**
     * Keeps the award of its own row, so each click opens the dialog for that row's award and not
     * for the last one from the loop.
     */
    class AwardClickListener implements View.OnClickListener {
        private Award award;

        AwardClickListener(Award award) {
            this.award = award;
        }

        @Override
        public void onClick(View view) {
            AwardDialog dialog = new AwardDialog(AchievementsActivity.this, award);
            // The animation style is set on the window attributes before show, so the dialog opens
            // with it.
            dialog.getWindow().getAttributes().windowAnimations = R.style.AwardDialogAnimation;
            dialog.show();
        }
    }
}
