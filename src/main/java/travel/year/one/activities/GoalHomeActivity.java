/*
 * Main screen for an active goal, hosting four tabs (overview, stats, POI, map) in a ViewPager.
 * Saved path details and stats are loaded in onCreate, and stats are refreshed from the step
 * source: StepsStorage in hardware mode, otherwise FitApi. UpdatePathStatsTask uploads and saves
 * them, then onUpdatedPathStats redraws and schedules the next refresh five minutes later. The
 * running and last_update fields gate those refreshes. showPathStats pushes data into the tabs,
 * redirects to GoalFinishActivity once the distance is passed, and shows new awards and
 * notifications. Details are re-downloaded when missing or older than seven days, and a stored
 * hash is sent on resume.
 */
package travel.year.one.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.fitness.result.DataReadResult;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import travel.year.one.R;
import travel.year.one.entities.Award;
import travel.year.one.entities.ExecuteHash;
import travel.year.one.entities.Notification;
import travel.year.one.entities.PathDetails;
import travel.year.one.entities.PathStats;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.FitApi;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;
import travel.year.one.views.AwardDialog;

public class GoalHomeActivity extends AppCompatActivity {

	private PathDetails details = null;
	private PathStats stats = null;

	private MapTab mTab = null;
	private OverviewTab oTab = null;
	private StatsTab sTab = null;
	private POITab pTab = null;

	private ViewPager viewPager = null;

	/**
	 * Set true in onResume (only when a path ID exists) and false in onPause; the delayed refresh
	 * checks it so a paused screen does not fetch.
	 */
	private boolean running = false;
	/**
	 * Millis of the last refresh started by onResume or the delayed runnable; reload() does not
	 * touch it.
	 */
	private long last_update = 0;

	// /////////////////////////////////////////////////////////////
	// Lifecycle Methods and Events
	// /////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goal_home);

		// set path details & stats
		try {
			details = new PathDetails();
		} catch (IOException e) {
			details = null;
		}
		try {
			stats = new PathStats();
		} catch (IOException e) {
			stats = null;
		}

		// set up toolbar
		Toolbar mToolbar = (Toolbar) findViewById(R.id.goal_home_toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle("");

		// On recreation the tab fields are pointed at the fragments the FragmentManager restored
		// under the keys written in onSaveInstanceState, rather than new instances the pager would
		// never show.
		if (savedInstanceState != null) {
			mTab = (MapTab) getSupportFragmentManager().getFragment(savedInstanceState, "mTab");
			pTab = (POITab) getSupportFragmentManager().getFragment(savedInstanceState, "pTab");
			oTab = (OverviewTab) getSupportFragmentManager().getFragment(savedInstanceState, "oTab");
			sTab = (StatsTab) getSupportFragmentManager().getFragment(savedInstanceState, "sTab");
		} else {
			mTab = new MapTab();
			pTab = new POITab();
			oTab = new OverviewTab();
			sTab = new StatsTab();
		}

		// initialize viewpager and tabs
		initViewPagerAndTabs();

		// show path stats (may be uninitialized)
		showPathStats();

		// update path progress, stats and details
		updatePathDetails();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a stored path ID there is no goal, so the user is sent to the selector and this
		// screen closes.
		if (Settings.getPathID() != null) {
			// set current state to active
			running = true;

			// Only update every 30 seconds
			if (System.currentTimeMillis() - last_update > 30000) {
				// update path stats and process hash
				last_update = System.currentTimeMillis();
				updatePathStats(Settings.getStatsLastDay());
				processHash();
			} else{
				// If reading saved stats fails, the previous stats object and views are kept.
				try {
					stats = new PathStats();
					showPathStats();
				} catch (IOException e) {
				}
			}
		} else {
			Intent intent = new Intent(this, GoalSelectorActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// set activity as not running
		running = false;
	}

	@Override
	public void onBackPressed() {
		// Back goes to the launcher home screen instead of finishing, so this activity stays as
		// the task's current screen.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}

	// /////////////////////////////////////////////////////////////
	// View Click Handlers
	// /////////////////////////////////////////////////////////////

	public void reload(View view) {
		// update path stats
		updatePathStats(Settings.getStatsLastDay());
	}

	public void showPOI(View view) {
		if (viewPager != null)
			viewPager.setCurrentItem(2);
	}

	public void showAchievements(View view) {
		Intent intent = new Intent(this, AchievementsActivity.class);
		startActivity(intent);
	}

	public void showStats(View view) {
		if (viewPager != null)
			viewPager.setCurrentItem(1);
	}

	// /////////////////////////////////////////////////////////////
	// Menu management
	// /////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// set up activity
		int id = item.getItemId();

		if (id == R.id.action_achievements) {
			Intent intent = new Intent(this, AchievementsActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_journeys) {
			Intent intent = new Intent(this, JourneysActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_friends) {
			Intent intent = new Intent(this, FriendsActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_help) {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	// /////////////////////////////////////////////////////////////
	// View Management
	// /////////////////////////////////////////////////////////////

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		getSupportFragmentManager().putFragment(savedInstanceState, "mTab", mTab);
		getSupportFragmentManager().putFragment(savedInstanceState, "pTab", pTab);
		getSupportFragmentManager().putFragment(savedInstanceState, "oTab", oTab);
		getSupportFragmentManager().putFragment(savedInstanceState, "sTab", sTab);

		super.onSaveInstanceState(savedInstanceState);
	}

	// /////////////////////////////////////////////////////////////
	// Tab management
	// /////////////////////////////////////////////////////////////
	
	private void initViewPagerAndTabs() {
		PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// Tab order must match PagerAdapter.getItem: 0 overview, 1 stats, 2 POI, 3 map.
		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_home_style).setCustomView(R.layout.tab));
		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_assessment_style).setCustomView(R.layout.tab));
		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_assignment_style).setCustomView(R.layout.tab));
		tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_map_style).setCustomView(R.layout.tab));

		// A limit of 4 with four pages keeps every created page alive while swiping.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(pagerAdapter);
		// The two listeners sync both ways: swiping selects the tab, and tapping a tab moves the
		// pager.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
	}

	// /////////////////////////////////////////////////////////////
	// Stats Updating and error handling
	// /////////////////////////////////////////////////////////////

	private synchronized void updatePathDetails() {
		if (details != null) {
			ImageView iview = (ImageView) findViewById(R.id.goal_home_photo);
			getSupportActionBar().setTitle(getString(R.string.home_header_goal) + details.getEndName());
			new DownloadImageTask(iview, true, false).execute(details.getPhoto());
		}

		// re-download details if they expire or don't exist
		if (details == null || System.currentTimeMillis() - Settings.getDetailsUpdateTime() > 7 * 24 * 3600 * 1000)
			new UpdateDetailsTask().execute();
	}

	/**
	 * cal is the day to collect steps from, normally the stored last stats day, or the date
	 * returned on RETRY.
	 */
	private synchronized void updatePathStats(final Calendar cal) {
		if (!Network.isConnected()) {
			findViewById(R.id.loadingbar).setVisibility(View.GONE);
			findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
		} else {
			// set network error and loading
			findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
			findViewById(R.id.network_error_box).setVisibility(View.GONE);

			// get new data
			if (Settings.getStepsMode() == Settings.STEPSMODE.HARDWARE)
				new UpdatePathStatsTask(cal, StepsStorage.getInstance().getStats(cal)).execute();
			else {
				new FitApi().getSteps(this, this, cal, new FitApi.FitConnectionCallbacks() {
					@Override
					public void onSuccess(DataReadResult result) {
						new UpdatePathStatsTask(cal, FitApi.getStats(result)).execute();
					}

					@Override
					public void onError() {
						GoalHomeActivity.this.onError();
					}
				});
			}
		}
	}

	/**
	 * RETRY means PathStats rejected the date and supplied another one to start from; DEVICE_ERROR
	 * means the device does not match.
	 */
	private enum UpdateStatus {
		OK, ERROR, RETRY, DEVICE_ERROR
	};

	private class UpdatePathStatsTask extends AsyncTask<Void, Void, UpdateStatus> {

		private Calendar cal;
		/**
		 * Filled only on RETRY, from the date carried by InvalidDateException.
		 */
		private Calendar lday;
		private List<String> result;
		private PathStats update;

		public UpdatePathStatsTask(Calendar cal, List<String> result) {
			this.cal = cal;
			this.result = result;
		}

		@Override
		protected UpdateStatus doInBackground(Void... params) {
			try {
				// Builds the stats from session, device, start day and step list, then saves them;
				// each exception type maps to one UpdateStatus.
				update = new PathStats(Settings.getSessionID(), Settings.getDeviceID(), cal, result);
				update.save();
			} catch (IOException e) {
				return UpdateStatus.ERROR;
			} catch (PathStats.InvalidDateException e) {
				lday = e.getDate();
				return UpdateStatus.RETRY;
			} catch (PathStats.DeviceMismatchException e) {
				return UpdateStatus.DEVICE_ERROR;
			}
			return UpdateStatus.OK;
		}

		@Override
		protected void onPostExecute(UpdateStatus status) {
			if (status == UpdateStatus.OK) {
				// Only an OK result replaces stats; the last stats day becomes today, so the next
				// refresh starts from here.
				stats = update;
				// update last day
				Calendar today = Calendar.getInstance();
				today.setTimeInMillis(System.currentTimeMillis());
				Settings.setStatsLastDay(today);
				onUpdatedPathStats();
			} else if (status == UpdateStatus.ERROR) {
				onError();
			} else if (status == UpdateStatus.DEVICE_ERROR) {
				Intent intent = new Intent(GoalHomeActivity.this, InvalidDeviceActivity.class);
				startActivity(intent);
				// Finishing keeps Back from returning to a screen whose device check failed.
				finish();
			} else {
				// RETRY goes through updatePathStats again with the supplied date, repeating the
				// network check and step read.
				updatePathStats(lday);
			}
		}

	}

	// Called after progress was updated, does not download anything
	private synchronized void onUpdatedPathStats() {
		// set network error and loading
		findViewById(R.id.loadingbar).setVisibility(View.GONE);
		findViewById(R.id.network_error_box).setVisibility(View.GONE);

		// show path stats
		showPathStats();

		// schedule next update 5 mins later (use Handler not delayed AsyncTask)
		// only update if it's been 2 minutes (debouncing) and activity is running
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (running && System.currentTimeMillis() - last_update > 120000) {
					// update path stats
					last_update = System.currentTimeMillis();
					updatePathStats(Settings.getStatsLastDay());
				}
			}
		}, 300000);
	}

	private synchronized void onError() {
		// set network error and show
		findViewById(R.id.loadingbar).setVisibility(View.GONE);
		findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
	}

	// shows path details if they exist
	private synchronized void showPathStats() {
		// Nothing is pushed to the tabs until both details and stats exist.
		if (details != null && stats != null) {
			// propagate data to views
			mTab.setDetails(details, stats);
			pTab.setDetails(this, details, stats);
			oTab.setDetails(this, details, stats);
			sTab.setDetails(details, stats);

			// if journey finished, redirect to finish page
			if (stats.getDistanceStats().getCurrent() > stats.getDistanceStats().getTotal()) {
				Intent intent = new Intent(this, GoalFinishActivity.class);
				startActivity(intent);
				finish();
			} else {
				// show achievement dialog
				final Award award = stats.getNewAward(Settings.getLastAwardID());
				if (award != null) {
					Settings.setLastAwardID(award.getID());

					final AwardDialog dialog = new AwardDialog(this, award);
					dialog.getWindow().getAttributes().windowAnimations = R.style.AwardDialogAnimation;
					dialog.show();
				}

				// add new notifications
				for (Notification notification : stats.getNotifications()) {
					// Only notifications with an ID above the stored one are posted. The stored
					// value ends as the ID of the last one posted in list order. The ID is also
					// the notify ID, so a repeat replaces the earlier one.
					if (notification.getID() > Settings.getLastNotificationID()) {
						Settings.setLastNotificationID(notification.getID());

						Intent intent = new Intent(this, HomeActivity.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);

						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
								.setSmallIcon(R.drawable.notification_icon)
								.setColor(Color.rgb(76, 176, 79))
								.setAutoCancel(true)
								.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
										| NotificationCompat.DEFAULT_LIGHTS)
								.setContentTitle(
										notification.getTitle()).setContentText(notification.getDescription())
								.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));

						NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(notification.getID(), mBuilder.build());
					}
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////
	// Details Updating
	// /////////////////////////////////////////////////////////////

	private class UpdateDetailsTask extends AsyncTask<Void, Void, PathDetails> {
		@Override
		protected PathDetails doInBackground(Void... params) {
			// fetch details
			PathDetails details = null;
			try {
				details = new PathDetails(Settings.getPathID(), Settings.getSessionID());
			} catch (IOException e) {
			}

			return details;
		}

		@Override
		protected void onPostExecute(PathDetails d) {
			// d is null when the download threw, in which case current details stay as they were.
			if (d != null) {
				try {
					// save and set as current data
					details = d;
					d.save();
					Settings.setDetailsUpdateTime(System.currentTimeMillis());
					// show them: title, photo and tabs
					if (!isFinishing()) {
						updatePathDetails();
						showPathStats();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////
	// Hash Processing
	// /////////////////////////////////////////////////////////////

	private synchronized void processHash() {
		// process any given hash
		if (Settings.getHash() != null)
			new ProcessHashTask().execute();
	}

	private class ProcessHashTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The work happens in the ExecuteHash constructor; the object itself is not kept.
				new ExecuteHash(Settings.getUserID(), Settings.getHash());
			} catch (IOException e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			if (ok)
				Settings.setHash(null);
		}
	}

	// /////////////////////////////////////////////////////////////
	// Views Pager Adapter Management
	// /////////////////////////////////////////////////////////////

	class PagerAdapter extends FragmentPagerAdapter {
		public PagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the activity's existing tab fields rather than new fragments, so data set
			// through them reaches the pages on screen; any position from 3 up gives the map tab.
			Fragment fragment;

			switch (position) {
			case 0:
				fragment = oTab;
				break;
			case 1:
				fragment = sTab;
				break;
			case 2:
				fragment = pTab;
				break;
			default:
				fragment = mTab;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Must stay equal to the number of tabs added in initViewPagerAndTabs.
			return 4;
		}
	}
}
