/*
 * Shows the user's current journey from locally held path details and stats, and lists the
 * journeys of other sessions fetched in the background. onCreate loads the local data, fills the
 * current-journey box through show(), then calls updateJourneys, which switches the loading and
 * error boxes and starts UpdateJourneysTask. The task's result reaches onUpdatedJourneys, which
 * rebuilds the list through showAllJourneys, or reaches onError. setSpeed and changeGoal take a
 * View, as click handlers do; setSpeed replaces stats and redraws through show() when its dialog
 * closes.
 */
package travel.year.one.activities;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.year.one.R;
import travel.year.one.entities.Journey;
import travel.year.one.entities.Journeys;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.SetSpeed;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;
import travel.year.one.views.EditDialog;

/**
 * The JourneysActivity activity
 */
public class JourneysActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; used both to request the journey list and to leave this session's own
     * entry out of it.
     */
    private String sessionID;
    /**
     * Assigned on the background thread by UpdateJourneysTask and read in showAllJourneys, which
     * runs only after a task has reported success.
     */
    private Journeys journeys = null;

    private PathDetails details;
    /**
     * Replaced by setSpeed after a new speed is accepted; show() reads whichever instance is
     * current.
     */
    private PathStats stats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journeys);

        // Must be set before updateJourneys runs, because UpdateJourneysTask builds its request
        // from this field.
        sessionID = Settings.getSessionID();

        // Without saved details or stats there is nothing to show, so a read failure closes the
        // screen before any view uses the null fields.
        try {
            details = new PathDetails();
            stats = new PathStats();
        } catch (IOException e) {
            finish();
            return;
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.goal_journeys_toolbar);
        setSupportActionBar(mToolbar);
        // The action bar is non-null here because the toolbar was installed on the line above.
        getSupportActionBar().setTitle(getString(R.string.activity_journeys));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The current-journey box uses only local data, so it is drawn before the slower network
        // update starts.
        show();
        updateJourneys();
    }

    /**
     * Opens an editor seeded with the current average speed to one decimal, e.g. 4.25 shows as
     * "4.2" or "4.3" by rounding, written as the server reads it whatever the device's locale.
     */
    public void setSpeed(View view) {
        EditDialog dialog = new EditDialog(this,
                getString(R.string.settings_edit_speed_header),
                String.format(Locale.US, "%.1f", stats.getDistanceStats().getAvgSpeedInitialGoal()),
                getString(R.string.settings_edit_speed_hint));
        dialog.setOnSaveListener(new EditDialog.OnDialogSaveListener() {
            @Override
            public boolean execute(String nval) {
                try {
                    // stats is replaced only if SetSpeed succeeds; if anything throws, the
                    // listener returns false and the old stats stay.
                    new SetSpeed(Settings.getSessionID(), nval);
                    // The new stats are built from the session and device IDs, with null for the
                    // last two arguments, then saved.
                    stats = new PathStats(Settings.getSessionID(), Settings.getDeviceID(), null, null);
                    stats.save();
                    return true;
                }
                catch (Exception e) {
                    return false;
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs whether the dialog was saved or cancelled, so the box shows whichever stats
                // are now held.
                JourneysActivity.this.show();
            }
        });

        // Limits the editor's input to numbers.
        dialog.setOnlyNumbers();
        dialog.show();
    }

    public void changeGoal(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.journey_change_header)
                .setMessage(R.string.journey_change_desc)
                .setPositiveButton(R.string.change_goal_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button clears the goal and closes this screen; the
                        // negative button just dismisses the dialog.
                        Settings.clearGoal();
                        finish();
                    }
                })
                .setNegativeButton(R.string.change_goal_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    /** Click on the "reload button" */
    public synchronized void reload(View view) {
        // Runs the full update, including the connectivity check; each tap starts a new task.
        updateJourneys();
    }

    /** Shows the journeys statistics */
    private synchronized void show() {
        // The name, description, photo and progress views come from the current-journey box;
        // destination and speed come from the activity layout.
        ViewGroup view = (ViewGroup)findViewById(R.id.journey_current);
        ExecutorService executor = Executors.newSingleThreadExecutor();

        TextView nameView = (TextView) view.findViewById(R.id.journey_name);
        TextView descView = (TextView) view.findViewById(R.id.journey_description);
        ImageView imgView = (ImageView) view.findViewById(R.id.journey_photo);
        ImageView cupView = (ImageView) view.findViewById(R.id.journey_cup_image);
        DonutProgress progress = (DonutProgress)view.findViewById(R.id.journey_progress);

        TextView destView = (TextView) findViewById(R.id.journey_destination);
        TextView speedView = (TextView) findViewById(R.id.journey_speed_value);

        // A finished journey keeps the cup and hides the donut; otherwise the cup is hidden and
        // the donut shows a percentage. A total of 0 with a current of 0 or more takes the first
        // branch.
        if (stats.getDistanceStats().getCurrent() >= stats.getDistanceStats().getTotal())
            progress.setVisibility(View.GONE);
        else {
            cupView.setVisibility(View.GONE);
            // Example: current 37.4 of total 120 gives 100 * 37.4 / 120 = 31.17, which rounds to
            // 31; min caps the value at 100.
            progress.setProgress(Math.min(100,(int)Math.round(100 * stats.getDistanceStats().getCurrent() / stats.getDistanceStats().getTotal())));
        }

        nameView.setText(details.getStartName() + " - " + details.getEndName());
        // The day word is chosen by the journey length as a quantity, so one day and several days
        // can use different plural forms.
        descView.setText(details.getDistance() + " " + this.getString(R.string.label_distance) + " - "
                + stats.getDistanceStats().getJourneyLength() + " " + this.getResources().getQuantityString(R.plurals.poi_days, stats.getDistanceStats().getJourneyLength()));

        destView.setText(details.getEndName());
        // Uses the device locale, unlike setSpeed's Locale.US, so 3.46 may show as "3,5" here
        // while the editor is seeded with "3.5".
        speedView.setText(String.format("%.1f", stats.getDistanceStats().getAvgSpeedInitialGoal()));

        // Each call makes a new single-thread executor, so photo downloads from one call run one
        // at a time; it is shut down once the photo is queued.
        new DownloadImageTask(imgView, true, true).executeOnExecutor(executor, details.getPhoto());
        // shutdown does not cancel the queued download; the executor's thread ends once it
        // completes.
        executor.shutdown();
    }

    /** Update the arrays of statistics. Starts a task in background */
    private synchronized void updateJourneys() {
        // Offline, no task starts and journeys keeps its previous value; only the error box is
        // shown.
        if (!Network.isConnected()) {
            findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingbar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
            findViewById(R.id.network_error_box).setVisibility(View.GONE);
            // The task's result is handled in onPostExecute on the UI thread.
            new UpdateJourneysTask().execute();
        }
    }

    /** Cals when the arrays of statistics is updated */
    private synchronized void onUpdatedJourneys() {
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        // Both boxes are hidden before the list is rebuilt.
        showAllJourneys();
    }

    /** Calls when errors occours */
    private synchronized void onError() {
        // The list already on screen is left as it was.
        findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
    }

    /** Shows all journeys (but not the current) */
    private synchronized void showAllJourneys() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup container = (ViewGroup) findViewById(R.id.journey_all_container);
        // Non-null here because this method is reached only after a successful task.
        List<Journey> journeyList = journeys.getJourneys();

        // Cleared first so that each reload replaces the rows instead of adding to them.
        container.removeAllViews();

        for (int i=0; i<journeyList.size(); i++) {
            Journey entry = journeyList.get(i);
            // The user's own journey is left out because show() draws it in the separate box.
            if (!entry.getSessionID().equals(sessionID)) {
                View view = inflater.inflate(R.layout.journeys_list_item, null);

                TextView nameView = (TextView) view.findViewById(R.id.journey_name);
                TextView descView = (TextView) view.findViewById(R.id.journey_description);
                ImageView imgView = (ImageView) view.findViewById(R.id.journey_photo);
                ImageView cupView = (ImageView) view.findViewById(R.id.journey_cup_image);
                DonutProgress progress = (DonutProgress) view.findViewById(R.id.journey_progress);

                // Same rule as show(): a finished journey shows the cup; otherwise the cup is
                // hidden and the donut shows the capped percentage.
                if (entry.getDistanceStats().getCurrent() >= entry.getDistanceStats().getTotal())
                    progress.setVisibility(View.GONE);
                else {
                    cupView.setVisibility(View.GONE);
                    progress.setProgress(Math.min(100, (int) Math.round(100 * entry.getDistanceStats().getCurrent() / entry.getDistanceStats().getTotal())));
                }

                nameView.setText(entry.getFromName() + " - " + entry.getToName());
                // The total is truncated for display, e.g. 1234.9 becomes 1234.
                descView.setText((int) entry.getDistanceStats().getTotal() + " " + JourneysActivity.this.getString(R.string.label_distance) + " - "
                        + entry.getDistanceStats().getJourneyLength() + " " + this.getResources().getQuantityString(R.plurals.poi_days, entry.getDistanceStats().getJourneyLength()));

                // Every row's photo goes to the one executor made for this call, so the list's
                // downloads run one after another in row order.
                new DownloadImageTask(imgView, true, true).executeOnExecutor(executor, entry.getPhoto());

                container.addView(view);
            }
        }
        // Called after the loop, so every row's download is already queued and still runs.
        executor.shutdown();
    }

    // Task for updating the journeys statistics
    private class UpdateJourneysTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                journeys = new Journeys(sessionID);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Runs on the UI thread, choosing the list rebuild or the error box.
            if (ok) JourneysActivity.this.onUpdatedJourneys();
            else JourneysActivity.this.onError();
        }
    }
}
