/*
 * Shows a ranking of friends and refreshes it from the network. When no user code is set, onCreate
 * opens SetNameActivity and closes this screen. Otherwise it draws the list from a Friends built
 * with no arguments, then starts UpdateFriendsTask, which fetches a list by user ID, saves it and
 * redraws. The friends field is shared: the background task replaces it, and show reads it on the
 * UI thread after the task completes. Tapping another person's row opens BenchmarkActivity with
 * that row's index.
 */
package travel.year.one.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import travel.year.one.entities.Friend;
import travel.year.one.entities.Friends;
import travel.year.one.utils.DownloadImageTask;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;

public class FriendsActivity extends AppCompatActivity {
    /**
     * Null until a load succeeds; show draws nothing while it is null.
     */
    Friends friends = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.friends_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_friends));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Settings.getUserCode() == null) {
            // we don't have data - get user data
            Intent intent = new Intent(this, SetNameActivity.class);
            startActivity(intent);
            finish();
        } else {
            try {
                friends = new Friends();
            } catch (IOException e) {
                // A failed load leaves friends null, so show skips drawing and only the network
                // update can fill the list.
                friends = null;
            }
            show();
            updateFriends();
        }
    }


    public synchronized void add(View view) {
        Intent intent = new Intent(this, AddFriendActivity.class);
        startActivity(intent);
    }


    public synchronized void reload(View view) {
        updateFriends();
    }


    private synchronized void show() {
        if (friends != null) {
            List<Friend> list = friends.getFriends();

            // A list with one entry or none counts as empty and shows the empty-list view instead.
            if (list.size() <= 1) {
                findViewById(R.id.friends_emptylist).setVisibility(View.VISIBLE);
                findViewById(R.id.friends_list).setVisibility(View.GONE);
            }  else {
                findViewById(R.id.friends_emptylist).setVisibility(View.GONE);
                findViewById(R.id.friends_list).setVisibility(View.VISIBLE);

                ViewGroup container = (ViewGroup) findViewById(R.id.friends_list_container);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A single-thread executor downloads the photos one at a time in row order.
                // Shutting it down after queuing lets its thread end after the last download.
                ExecutorService executor = Executors.newSingleThreadExecutor();

                container.removeAllViews();
                // cnt is both the displayed rank (cnt+1) and the index sent to BenchmarkActivity,
                // so both follow the order of getFriends.
                int cnt = 0;
                for (Friend friend : list) {
                    View rowview = inflater.inflate(R.layout.friends_list_item, null);

                    TextView rankView = (TextView)rowview.findViewById(R.id.friend_rank);
                    TextView nameView = (TextView)rowview.findViewById(R.id.friend_name);
                    TextView speedView = (TextView)rowview.findViewById(R.id.friend_speed);
                    ImageView photoView = (ImageView)rowview.findViewById(R.id.friend_photo);

                    rankView.setText(String.valueOf(cnt+1));
                    speedView.setText(String.format("%.1f", friend.getDistanceStats().getAvgSpeedPerDay()));
                    new DownloadImageTask(photoView, true, true).executeOnExecutor(executor, friend.getPhoto());

                    // The user's own row is bold, has a grey background and gets no click
                    // listener, so it never opens a benchmark against itself.
                    if (friend.isMyUser()) {
                        nameView.setText(getString(R.string.friends_you));
                        nameView.setTypeface(Typeface.DEFAULT_BOLD);
                        rowview.setBackgroundColor(Color.rgb(236, 236, 236));
                    } else {
                        nameView.setText(friend.getUserName());
                        rowview.setOnClickListener(new ShowBenchmarkListener(cnt));
                    }

                    container.addView(rowview);
                    cnt++;
                }
                executor.shutdown();
            }
        }
    }


    /**
     * When offline, the error box is shown and no request is made; the retry button calls this
     * method again.
     */
    private synchronized void updateFriends() {
        if (!Network.isConnected()) {
            findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingbar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
            findViewById(R.id.network_error_box).setVisibility(View.GONE);
            new UpdateFriendsTask().execute();
        }
    }


    private synchronized void onUpdatedFriends() {
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        show();
    }


    private synchronized void onError() {
        findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
    }


    private class UpdateFriendsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // If the constructor throws, friends keeps its previous value. If save throws, the
                // new list is already assigned but onError runs instead of a redraw.
                friends = new Friends(Settings.getUserID());
                friends.save();
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) {
                onUpdatedFriends();
            } else {
                onError();
            }
        }
    }


    /**
     * Holds the row index captured when the list was drawn; it is sent as the "pos" extra.
     */
    private class ShowBenchmarkListener implements View.OnClickListener {
        private int position;

        public ShowBenchmarkListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(FriendsActivity.this, BenchmarkActivity.class);
            intent.putExtra("pos", position);
            startActivity(intent);
        }
    }
}
