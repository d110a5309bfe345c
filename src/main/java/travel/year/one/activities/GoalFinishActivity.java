/*
 * Shows the completed journey: its name, days taken, average daily speed and photo, plus an
 * animated progress ring. Path details and stats are read with their no-argument constructors in
 * onCreate. If either read fails, both are cleared and the views are left as laid out. The user
 * can share the result as plain text or clear the goal and pick a new one in GoalSelectorActivity.
 */
package travel.year.one.activities;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.IOException;

import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.Settings;

public class GoalFinishActivity extends AppCompatActivity {

	private PathDetails details = null;
	private PathStats stats = null;

	// /////////////////////////////////////////////////////////////
	// Lifecycle Methods and Events
	// /////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_goal_finish);

		try {
			details = new PathDetails();
			stats = new PathStats();
		} catch (IOException e) {
			// Clearing both on any failure keeps them consistent, since share needs both and the
			// texts below use both.
			details = null;
			stats = null;
		}

		if (details != null && stats != null) {
			// update path details
			TextView nameView = (TextView) findViewById(R.id.goal_finish_name);
			TextView daysView = (TextView) findViewById(R.id.goal_finish_days);
			TextView speedView = (TextView) findViewById(R.id.goal_finish_speed);
			ImageView imageView = (ImageView) findViewById(R.id.goal_finish_photo);

			nameView.setText(details.getStartName() + " - " + details.getEndName());
			daysView.setText(String.valueOf(stats.getDistanceStats().getJourneyDay()));
			// Speed is rounded to one decimal, e.g. 12.345 shows as "12.3".
			speedView.setText(String.format("%.1f", stats.getDistanceStats().getAvgSpeedPerDay()));
			new DownloadImageTask(imageView, true, false).execute(details.getPhoto());
		}
	}

	// /////////////////////////////////////////////////////////////
	// Event Handlers
	// /////////////////////////////////////////////////////////////

	// animate on resume
	@Override
	public void onResume() {
		super.onResume();

		// animate progress
		if (details != null) {
			final DonutProgress progress = (DonutProgress) findViewById(R.id.goal_finish_progress);
			// The ring is animated from 0 to the full distance, so it always ends at 100%. Setting
			// the max to the same distance before start keeps the scale right. It runs on every
			// resume, only needing details.
			final ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 0, details.getDistance());
			progress.setMax(details.getDistance());
			animation.setDuration(2000); // duration = 2 seconds
			animation.setInterpolator(new DecelerateInterpolator());
			animation.start();
		}
	}

	public void share(View view) {
		if (details != null && stats != null) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.finish_share_body, details.getEndName(),
					details.getDistance(), stats.getDistanceStats().getJourneyDay()));
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.finish_share_subject));

			try {
				// A chooser lets the user pick the sharing app; if no activity can handle the
				// intent, the exception is caught and nothing happens.
				startActivity(Intent.createChooser(sendIntent, getString(R.string.finish_share_action)));
			} catch (ActivityNotFoundException ex) {
			}
		}
	}

	public void changeGoal(View view) {
		Settings.clearGoal();

		Intent intent = new Intent(this, GoalSelectorActivity.class);
		startActivity(intent);

		// Finishing after clearing the goal keeps Back from returning to a finished journey.
		finish();
	}
}
