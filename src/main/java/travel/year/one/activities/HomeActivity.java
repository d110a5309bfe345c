/*
 * Acts as an entry screen that routes the user. It stores a login hash from a launching link and
 * jumps to the goal home when a path and session are already stored. Otherwise it offers buttons
 * to start in hardware or Google Fit step mode, connect to Fit, install the Fit app or log in. A
 * hardware start and a successful Fit connect both open GoalSelectorActivity, and the connect
 * passes the measured speed along.
 */
package travel.year.one.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.fitness.result.DataReadResult;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import travel.year.one.R;
import travel.year.one.entities.PathDetails;
import travel.year.one.utils.FitApi;
import travel.year.one.utils.Settings;
import travel.year.one.views.FitDialog;

public class HomeActivity extends AppCompatActivity {
	/**
	 * Shared by start and connect, so a tap on one also delays the other: start waits 3 seconds,
	 * connect 30.
	 */
	private long mLastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_home);

		// Sent on every creation, before any redirect below.
		sendBroadcast(new Intent("RestartOneYearTravelService"));

		// hash to login
		if (this.getIntent() != null && this.getIntent().getData() != null)
		{
			// For example, a link carrying ?hash=abc stores "abc"; a link without the parameter
			// leaves the stored hash as it was.
			String hash = this.getIntent().getData().getQueryParameter("hash");
			if (hash != null)
			{
				Settings.setHash(hash);
			}
		}

		// there can be an error
		try
		{
			// check if we have already selected a goal
			String id = Settings.getPathID();
			String sessionID = Settings.getSessionID();
			// Skipping ahead needs both a path id and a session id; if either is missing this
			// screen stays.
			if (id != null && sessionID != null)
			{
				// Because this constructor sits inside the try, an IOException from it skips the
				// redirect and leaves this screen shown.
				new PathDetails();
				Intent intent = new Intent(this, GoalHomeActivity.class);

				this.startActivity(intent);
				this.finish();
			}
		}
		catch (IOException e)
		{
			// just show empty view
		}
	}

	// on start button clicked
	public void start(View v)
	{
		// use Google Fit unless the device has a step counter and hardware mode is allowed
		if (!Application.hasStepCounter() || (Settings.hasStepsMode() && Settings.getStepsMode() != Settings.STEPSMODE.HARDWARE))
		{
			// The Google Fit branch shows the dialog on every tap, with no click guard.
			Settings.setStepsMode(Settings.STEPSMODE.GOOGLEFIT);
			FitDialog dialog = new FitDialog(this);
			dialog.show();

		}
		else
		{
			Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);
			sendBroadcast(new Intent("RestartOneYearTravelService"));
			// The mode change and broadcast above happen on every tap, but navigation needs more
			// than 3 seconds since the last start or connect.
			if( SystemClock.elapsedRealtime() - mLastClickTime > 3000)
			{
				mLastClickTime = SystemClock.elapsedRealtime();

				Intent intent = new Intent(this, GoalSelectorActivity.class);
				this.startActivity(intent);
				this.finish();
			}
		}
	}

	// on connect button clicked
	public void connect(View v)
	{
		// Blocks repeat taps for 30 seconds while a Fit read may still be running.
		if (SystemClock.elapsedRealtime() - mLastClickTime < 30000)
		{
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, -1);
		new FitApi().getSteps(this, this, cal, new FitApi.FitConnectionCallbacks()
		{
			@Override
			public void onSuccess(DataReadResult dataReadResult)
			{
				Intent intent = new Intent(HomeActivity.this, GoalSelectorActivity.class);
				// GoalSelectorActivity skips its own speed lookup when this value is positive.
				intent.putExtra("speed", FitApi.getSpeed(dataReadResult));
				HomeActivity.this.startActivity(intent);
				HomeActivity.this.finish();
			}

			@Override
			public void onError()
			{
				// the connection has ended, so a tap may retry at once
				mLastClickTime = 0;
				Toast.makeText(HomeActivity.this, R.string.home_connect_error,
						Toast.LENGTH_LONG).show();
			}
		});
	}


	// on install button
	public void install(View v)
	{
		try
		{
			// If no app handles the store link, the exception is swallowed and the tap does
			// nothing.
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.fitness")));
		}
		catch (ActivityNotFoundException anfe)
		{
		}
	}

	// open the login screen
	public void loginActivity(View v)
	{
		// Finishing removes this screen from the back stack.
		Intent intent = new Intent(this, LoginActivity.class);
		this.startActivity(intent);
		this.finish();
	}
}
