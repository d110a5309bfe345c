/*
 * Lets the user choose a travel goal by gathering a position and a daily walking speed, then
 * loading three tiers of candidate paths from the server once both are known. The position comes
 * from the Google location client, or from a city picked in the Places autocomplete overlay. The
 * speed comes from the launching intent, the hardware step store or a Google Fit read of the last
 * month. Every input change funnels into refresh, which starts UpdatePathsTask. Its result fills
 * the sections field, which drives the horizontal lists and supplies the session id passed on when
 * a path is tapped.
 */
package travel.year.one.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.year.one.R;
import travel.year.one.entities.Path;
import travel.year.one.entities.PathsSection;
import travel.year.one.entities.PathsSections;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.FitApi;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;

public class GoalSelectorActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Matched in onActivityResult to recognise the autocomplete overlay's result.
	 */
	private static final int AUTOCOMPLETE_REQUEST_CODE = 1;
	/**
	 * One value shared by every OnGoalSelected listener, so the 5 second click guard spans all
	 * path cards rather than each card separately.
	 */
	private long mLastClickTime = 0;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Device position, or the fixed fallback coordinate when the client cannot supply one; it
	 * stays null until a connection callback runs, and while null refresh loads nothing.
	 */
	private LatLng location = null;
	/**
	 * City chosen in the autocomplete overlay; when set it overrides location in refresh, and
	 * setYourLocation clears it.
	 */
	private LatLng picked = null;
	/**
	 * Runs the DownloadImageTask instances for path photos, at most three at once; shut down in
	 * onDestroy.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Server result of the last successful load; null until then, and while null onStart connects
	 * the location client.
	 */
	private PathsSections sections = null;
	/**
	 * Daily speed sent with the request; zero or less means unknown and keeps refresh from
	 * loading.
	 */
	private int speed = 0;
	private TextView pView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goal_selector);
		// Tapping the picker text opens the Places overlay limited to cities; the chosen place
		// comes back through onActivityResult.
		this.pView = (TextView)this.findViewById(R.id.goal_selector_autocomplete_picker);
		this.pView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					AutocompleteFilter autoFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build();
					Intent intent= new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).setFilter(autoFilter).build(GoalSelectorActivity.this);
					GoalSelectorActivity.this.startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
				}
				catch (GooglePlayServicesRepairableException e)
				{
					//unable to initialize because of playservices outadated
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					// google play services not installed
				}
			}
		});
		// Guarded so the client is built only once per activity instance.
		if (this.mGoogleApiClient == null)
		{
			this.mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}

		// A positive value arrives from HomeActivity after its own Fit read; -1 when the extra is
		// absent, which triggers the lookup below.
		this.speed = this.getIntent().getIntExtra("speed", -1);
		// get user speed
		if (this.speed <= 0)
		{
			if(Settings.getStepsMode() == Settings.STEPSMODE.HARDWARE)
			{
				this.speed = StepsStorage.getInstance().getSpeed();
				// The location is still null here because the client only connects in onStart, so
				// this refresh loads nothing; the load actually starts when onConnected calls
				// refresh.
				this.refresh();
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// The Fit read covers steps from one calendar month before now up to now.
				cal.add(Calendar.MONTH, -1);
				new FitApi().getSteps(this, this, cal, new FitApi.FitConnectionCallbacks()
				{
					@Override
					public void onSuccess(DataReadResult dataReadResult)
					{
						GoalSelectorActivity.this.speed = FitApi.getSpeed(dataReadResult);
						// The Fit callback may arrive on any thread, so refresh, which touches
						// views, is posted to the main looper.
						Handler mainHandler = new Handler(GoalSelectorActivity.this.getMainLooper());
						Runnable myRunnable = new Runnable()
						{
							public void run()
							{
								GoalSelectorActivity.this.refresh();
							}
						};
						mainHandler.post(myRunnable);
					}

					@Override
					public void onError()
					{
						// When the Fit read fails, a fixed speed of 5 is used so paths can still
						// be loaded.
						GoalSelectorActivity.this.speed = 5;
						Handler mainHandler = new Handler(GoalSelectorActivity.this.getMainLooper());
						Runnable myRunnable = new Runnable()
						{
							public void run()
							{
								GoalSelectorActivity.this.refresh();
							}
						};
						mainHandler.post(myRunnable);
					}
				});
			}
		}
	}

	@Override
	protected void onStart()
	{
		// Once sections are loaded, returning to the screen skips reconnecting, so no new location
		// arrives and the lists are not reloaded on their own.
		if(this.sections == null)
		{
			this.mGoogleApiClient.connect();
		}
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		// Disconnects on every stop, while onStart reconnects only if nothing has loaded yet.
		this.mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the pool from accepting new photo downloads; tasks already submitted still run.
		this.executor.shutdown();
		super.onDestroy();
	}

	/**
	 * Loads paths only after both inputs are ready, a location and a positive speed, since either
	 * may arrive first from the location client or the Fit callback; a picked place stands in for
	 * the location.
	 */
	synchronized void refresh()
	{
		if(this.location != null && this.speed > 0)
		{
			// For example, a city picked while location is still null waits; the next onConnected
			// then loads paths around the picked city, not the device position.
			this.updatePaths(this.picked != null ? this.picked : this.location);
		}
	}

	/**
	 * Click handler that reruns refresh with whatever inputs are currently held.
	 */
	public synchronized void reload(View v)
	{
		this.refresh();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Any other outcome, such as a dismissed overlay, leaves the previous pick and text
		// unchanged.
		if(requestCode == AUTOCOMPLETE_REQUEST_CODE && resultCode == RESULT_OK)
		{
			Place place = PlaceAutocomplete.getPlace(this, data);
			this.pView.setText(place.getName());
			this.picked = place.getLatLng();
			this.refresh();
		}
	}

	/**
	 * Returns to the device position: the picker shows its default prompt again and refresh loads
	 * from location.
	 */
	public void setYourLocation(View v)
	{
		this.pView.setText(this.getString(R.string.select_location));
		this.picked = null;
		this.refresh();
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		try
		{
			// getLastLocation can return null when no fix is cached and throws SecurityException
			// without location permission; both cases fall back to the fixed coordinate.
			Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(this.mGoogleApiClient);
			if (mLastLocation != null)
			{
				this.location = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
			}
			else
			{
				this.location = new LatLng(52, 21);
			}
		}
		catch (SecurityException e)
		{
			this.location = new LatLng(52, 21);
		}
		// Called in every branch, so a speed that arrived earlier now triggers the load.
		this.refresh();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// FIXME: error
		this.location = new LatLng(52, 21);
		// Uses the same fixed fallback as onConnected, so the lists can still load when the
		// connection is suspended.
		this.refresh();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// FIXME: error
		this.location = new LatLng(52, 21);
		// Same fallback when the connection cannot be made at all.
		this.refresh();
	}

	private synchronized void updatePaths(LatLng pos)
	{
		// When offline, shows only the error panel and hides all three lists without starting a
		// request.
		if(!Network.isConnected())
		{
			this.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
			this.findViewById(R.id.loadingbar).setVisibility(View.GONE);
			this.findViewById(R.id.goal_selector_list_normal).setVisibility(View.GONE);
			this.findViewById(R.id.goal_selector_list_challanging).setVisibility(View.GONE);
			this.findViewById(R.id.goal_selector_list_difficult).setVisibility(View.GONE);
		}
		else
		{
			// When online, the lists keep their current visibility while the bar shows; the task
			// reports back through onUpdatedPaths or onError.
			this.findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
			this.findViewById(R.id.network_error).setVisibility(View.GONE);
			// start Task
			new UpdatePathsTask(pos).execute();
		}
	}

	/**
	 * Called from onPostExecute on the main thread after sections has been set, so showPaths can
	 * read it.
	 */
	private synchronized void onUpdatedPaths()
	{
		this.findViewById(R.id.loadingbar).setVisibility(View.GONE);
		this.findViewById(R.id.network_error).setVisibility(View.GONE);
		this.findViewById(R.id.goal_selector_list_normal).setVisibility(View.VISIBLE);
		this.findViewById(R.id.goal_selector_list_challanging).setVisibility(View.VISIBLE);
		this.findViewById(R.id.goal_selector_list_difficult).setVisibility(View.VISIBLE);
		this.showPaths();
	}

	private synchronized void onError()
	{
		this.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
		this.findViewById(R.id.loadingbar).setVisibility(View.GONE);
		this.findViewById(R.id.goal_selector_list_normal).setVisibility(View.GONE);
		this.findViewById(R.id.goal_selector_list_challanging).setVisibility(View.GONE);
		this.findViewById(R.id.goal_selector_list_difficult).setVisibility(View.GONE);
	}

	private synchronized void showPaths()
	{
		// Sections map by index to the three lists: 0 normal, 1 challenging, 2 difficult. Any
		// beyond the third are ignored, and a list with no matching section keeps whatever it
		// showed before.
		List<PathsSection> elements = this.sections.getPathsSections();

		// initialize layouts
		if(elements.size() >= 1)
			this.updateGoalsList(this.findViewById(R.id.goal_selector_list_normal), elements.get(0));
		if(elements.size() >= 2)
			this.updateGoalsList(this.findViewById(R.id.goal_selector_list_challanging), elements.get(1));
		if(elements.size() >= 3)
			this.updateGoalsList(this.findViewById(R.id.goal_selector_list_difficult), elements.get(2));
	}

	private void updateGoalsList(View v, PathsSection section)
	{
		RecyclerView eview = (RecyclerView)v.findViewById(R.id.section_content);
		TextView title = (TextView)v.findViewById(R.id.section_name);
		ImageView difficulty = (ImageView)v.findViewById(R.id.section_difficulty);

		// For example, name "Easy" with speed 20 gives "Easy: 20 " followed by the per-day
		// distance label.
		title.setText(section.getName() + ": " + section.getSpeed() + " " + this.getString(R.string.label_distance_day));
		// Difficulty 1 and 2 get their own icons; any other value, including 0 or 4, gets the hard
		// icon.
		if(section.getDifficulty() == 1)
			difficulty.setImageResource(R.drawable.difficulty_easy);
		else if(section.getDifficulty() == 2)
			difficulty.setImageResource(R.drawable.difficulty_medium);
		else
			difficulty.setImageResource(R.drawable.difficulty_hard);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		// A new adapter per load replaces the previous one, so paths from an earlier load are not
		// kept.
		PathListAdapter adapter = new PathListAdapter(section.getPaths());
		eview.setAdapter(adapter);
		eview.setLayoutManager(layoutManager);
	}

	/**
	 * Loads the sections for one position off the main thread; the activity's speed is read when
	 * the background step runs, not when the task is created.
	 */
	private class UpdatePathsTask extends AsyncTask<Void, Void, Boolean>
	{
		private LatLng pos;
		private PathsSections result;

		public UpdatePathsTask(LatLng pos)
		{
			this.pos = pos;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// Kept in the task until onPostExecute hands it to the sections field on the main
				// thread, where showPaths and OnGoalSelected read it.
				this.result = new PathsSections(this.pos, speed, Settings.getUserID());
			}
			catch (IOException e)
			{
				// an error accured when retriving server data
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean ok)
		{
			// False only when the constructor threw IOException.
			if(ok)
			{
				// Assigned before Settings.setUserID and onUpdatedPaths, both of which read this
				// field.
				sections = this.result;
				// it may be first time when we retrive user id
				Settings.setUserID(sections.getUserID());
				// update view with new data
				GoalSelectorActivity.this.onUpdatedPaths();
			}
			else
			{
				// initialize layout with error information
				GoalSelectorActivity.this.onError();
			}
		}
	}


	/**
	 * Horizontal card list for one section; each bind fills the text, attaches a click listener
	 * for that path and starts its photo download.
	 */
	private class PathListAdapter extends RecyclerView.Adapter<PathListAdapter.ViewHolder>
	{
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView dview;
			public TextView nview;
			public ImageView iview;
			public View element;

			public ViewHolder (View v)
			{
				super(v);
				this.element = v.findViewById(R.id.path_view);
				this.dview = (TextView)v.findViewById(R.id.path_distance);
				this.nview = (TextView)v.findViewById(R.id.path_name);
				this.iview = (ImageView)v.findViewById(R.id.path_photo);
			}
		}

		private List<Path> paths;

		public PathListAdapter(List<Path> paths)
		{
			this.paths = paths;
		}

		@Override
		public PathListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			Context context = parent.getContext();
			View iview = LayoutInflater.from(context).inflate(R.layout.goal_selector_list_item, parent, false);
			return new ViewHolder(iview);
		}

		@Override
		public void onBindViewHolder(PathListAdapter.ViewHolder viewHolder, int position)
		{
			Path path = this.paths.get(position);

			viewHolder.nview.setText(path.getName());
			// Distance uses grouping separators, so 12345 shows as "12,345" in an English locale,
			// and the month word follows plural rules for getExpectedTime, such as 1 month versus
			// 3 months.
			viewHolder.dview.setText(String.format("%,d",path.getDistance()) + GoalSelectorActivity.this.getString(R.string.label_distance) + " - " + path.getExpectedTime() + " " + getResources().getQuantityString(R.plurals.label_months, path.getExpectedTime()));
			// Each bind attaches a new listener carrying this path's id; the photo download after
			// it runs on the shared executor, so at most three downloads proceed at once across
			// all lists.
			viewHolder.element.setOnClickListener(new OnGoalSelected(path.getID()));
			// download image
			new DownloadImageTask(viewHolder.iview, true, false).executeOnExecutor(executor, path.getPhoto());
		}
		@Override
		public void onViewRecycled (PathListAdapter.ViewHolder viewHolder)
		{
			// Clears the photo when a holder leaves the screen, so a reused holder does not show
			// its old image while a new download runs.
			viewHolder.iview.setImageResource(android.R.color.transparent);
		}

		@Override
		public int getItemCount()
		{
			return this.paths.size();
		}

		@Override
		public int getItemViewType (int position)
		{
			// Returning the position makes each item its own view type, so a pooled holder is only
			// reused for the same position.
			return position;
		}
	}

	/**
	 * Opens the details screen for one path, together with the session id of the current load.
	 */
	private class OnGoalSelected implements View.OnClickListener
	{
		private String id;

		public OnGoalSelected(String id)
		{
			this.id = id;
		}


		@Override
		public void onClick(View v)
		{
			// Preventing multiple clicks, using threshold of 5 second
			if (SystemClock.elapsedRealtime() - mLastClickTime < 5000)
			{
				return;
			}
			// For example, a second tap 3 seconds after the first is ignored, while one after 6
			// seconds goes through and starts a new window.
			mLastClickTime = SystemClock.elapsedRealtime();

			Intent intent = new Intent(GoalSelectorActivity.this, GoalDetailsActivity.class);

			intent.putExtra("id", this.id);
			// Taken from the latest loaded sections, which is always set by the time cards with
			// this listener exist.
			intent.putExtra("sessionid", GoalSelectorActivity.this.sections.getSessionID());
			GoalSelectorActivity.this.startActivity(intent);
		}
	}
}
