/*
 * Offers two ways forward. One restores the stored account in the background and then opens
 * HomeActivity. The other clears all settings and opens HomeActivity afresh.
 */
package travel.year.one.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import travel.year.one.R;
import travel.year.one.utils.Misc;
import travel.year.one.utils.Settings;

public class InvalidDeviceActivity extends AppCompatActivity {

	private long mLastClickTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_invalid_device);
	}

	public void continueTravel(View v)
	{
		// if we have an account go to home activity
		if(Settings.getAccountID() == null || SystemClock.elapsedRealtime() - mLastClickTime <= 30000)
		{
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params)
			{
				// Runs off the main thread; any status other than OK leaves the user here with no
				// message, and the next attempt must wait out the 30 seconds.
				Misc.RestoreStatus status = Misc.restoreUser(Settings.getAccountID());

				return status == Misc.RestoreStatus.OK;
			}

			@Override
			protected void onPostExecute(Boolean ok)
			{
				if(ok)
				{
					// now we should run service
					Intent intent = new Intent(InvalidDeviceActivity.this, HomeActivity.class);
					InvalidDeviceActivity.this.startActivity(intent);
					InvalidDeviceActivity.this.finish();
				}
			}
		}.execute();
	}

	public void startNew(View v)
	{
		// reset configuration
		Settings.clearAll();
		// start welcome screen
		Intent intent = new Intent(this, HomeActivity.class);
		// HomeActivity skips ahead only if a path id and a session id are still stored.
		this.startActivity(intent);
		this.finish();
	}
}
