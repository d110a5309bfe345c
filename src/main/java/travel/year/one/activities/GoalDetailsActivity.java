/*
 * Shows a path chosen from a list so the user can take it on as a goal. The path is looked up by
 * the "id" and "sessionid" extras of the launching intent. onCreate reads the extras, wires the
 * direction button and calls updatePathDetails. That either shows the network error state or
 * starts UpdatePathDetailsTask, which builds PathDetails off the UI thread into the shared details
 * field and then switches the views to the loaded or error state. Once loaded, showPathDetails
 * fills texts, icon, photo and POI list, and onMapReady draws the path. The direction button saves
 * the details, records path and session in Settings and moves on to GoalHomeActivity.
 */
package travel.year.one.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.IOException;

import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;
import travel.year.one.views.MapFragment;
import travel.year.one.views.POIFragment;

public class GoalDetailsActivity extends FragmentActivity implements OnMapReadyCallback {

	private String id, sessionID;
	private PathDetails details = null;
	private long mLastClickTime = 0; // prevents double click

	// /////////////////////////////////////////////////////////////
	// Lifecycle Methods and Events
	// /////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_goal_details);

		id = getIntent().getStringExtra("id");
		sessionID = getIntent().getStringExtra("sessionid");

		// set click listeners
		findViewById(R.id.goal_details_direction).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A tap only acts once details have loaded and at least 10000 ms have passed
					// since the last accepted tap. For example, a second tap 4 s after the first
					// is ignored, while one 11 s later goes through. The time is stamped before
					// saving, so fast repeated taps cannot start a second save.
					if (details != null && SystemClock.elapsedRealtime() - mLastClickTime >= 10000) {
						mLastClickTime = SystemClock.elapsedRealtime();
						// set paths & redirect home
						details.save();
						// Deletes the stored path stats, then writes the chosen path and session
						// into Settings for the home screen to read.
						PathStats.delete();
						Settings.setPathID(id);
						Settings.setSessionID(sessionID);

						Intent intent = new Intent(GoalDetailsActivity.this, GoalHomeActivity.class);
						startActivity(intent);

						// Finishing here means Back from the home screen does not return to this
						// page.
						finish();
					}
				} catch (IOException e) {
					// not saved: say so, and let the next tap try again
					mLastClickTime = 0;
					Toast.makeText(GoalDetailsActivity.this, R.string.goal_details_save_error, Toast.LENGTH_LONG).show();
				}
			}
		});

		updatePathDetails();
	}

	public void back(View view) {
		finish();
	}

	/**
	 * Handler for the reload view; while connected, each call starts a fresh
	 * UpdatePathDetailsTask.
	 */
	public synchronized void reload(View view) {
		updatePathDetails();
	}

	// /////////////////////////////////////////////////////////////
	// Details Updating and error handling
	// /////////////////////////////////////////////////////////////

	private synchronized void updatePathDetails() {
		// Offline, nothing is fetched and every view except the error box is hidden.
		if (!Network.isConnected()) {
			findViewById(R.id.network_error).setVisibility(View.VISIBLE);
			findViewById(R.id.loadingbar).setVisibility(View.GONE);
			findViewById(R.id.goal_details_map).setVisibility(View.GONE);
			findViewById(R.id.goal_details_scroll).setVisibility(View.GONE);
			findViewById(R.id.goal_details_direction).setVisibility(View.GONE);
		} else {
			findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
			findViewById(R.id.network_error).setVisibility(View.GONE);
			new UpdatePathDetailsTask().execute();
		}
	}

	private class UpdatePathDetailsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Runs on the background thread; if the constructor throws, details keeps whatever
				// value it had before.
				details = new PathDetails(id, sessionID);
			} catch (IOException e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok) {
				onUpdatedPathDetails();
			} else {
				onError();
			}
		}
	}

	private synchronized void onUpdatedPathDetails() {
		findViewById(R.id.loadingbar).setVisibility(View.GONE);
		findViewById(R.id.network_error).setVisibility(View.GONE);
		findViewById(R.id.goal_details_map).setVisibility(View.VISIBLE);
		findViewById(R.id.goal_details_scroll).setVisibility(View.VISIBLE);
		findViewById(R.id.goal_details_direction).setVisibility(View.VISIBLE);

		showPathDetails();

		// Map intitalization
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.goal_details_map);
		// Map setup is requested after every successful load, and onMapReady draws from the
		// details field as it is at that moment.
		if (mapFragment != null)
			mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		MapFragment.showPath(googleMap, details, null, false);
	}

	private synchronized void onError() {
		findViewById(R.id.network_error).setVisibility(View.VISIBLE);
		findViewById(R.id.loadingbar).setVisibility(View.GONE);
		findViewById(R.id.goal_details_map).setVisibility(View.GONE);
		findViewById(R.id.goal_details_scroll).setVisibility(View.GONE);
		findViewById(R.id.goal_details_direction).setVisibility(View.GONE);
	}

	private synchronized void showPathDetails() {
		ImageView iview = (ImageView) findViewById(R.id.goal_details_photo);
		TextView snview = (TextView) findViewById(R.id.goal_details_start_name);
		TextView enview = (TextView) findViewById(R.id.goal_details_end_name);
		TextView dnview = (TextView) findViewById(R.id.goal_details_difficulty_name);
		TextView tview = (TextView) findViewById(R.id.goal_details_time);
		TextView dview = (TextView) findViewById(R.id.goal_details_distance);
		ImageView dimage = (ImageView) findViewById(R.id.goal_details_difficulty);
		LinearLayout poilayout = (LinearLayout) findViewById(R.id.details_poi_list);

		snview.setText(details.getStartName());
		enview.setText(details.getEndName());
		// Joins section and daily value, e.g. section "A" with daily 25 gives "A: 25 " followed by
		// the per-day label.
		dnview.setText(details.getSection() + ": " + details.getDaily() + " " + getString(R.string.label_distance_day));
		tview.setText(details.getExpectedTime() + " "
				+ getResources().getQuantityString(R.plurals.label_months, details.getExpectedTime()));
		// "%,d" adds locale grouping separators, e.g. 12345 becomes "12,345" in an English locale.
		dview.setText(String.format("%,d", details.getDistance()) + getString(R.string.label_distance));

		// Difficulty 1 shows easy, 2 shows medium, and any other value, including 0 or 5, falls
		// through to hard.
		if (details.getDifficulty() == 1)
			dimage.setImageResource(R.drawable.difficulty_easy);
		else if (details.getDifficulty() == 2)
			dimage.setImageResource(R.drawable.difficulty_medium);
		else
			dimage.setImageResource(R.drawable.difficulty_hard);

		new DownloadImageTask(iview, true, false).execute(details.getPhoto());
		POIFragment.showPOI(this, poilayout, details, null);
	}
}
