/*
 * Lets the user share their own code and add a friend by entering that friend's code. send reads
 * the code field, throttles attempts through mLastClickTime, checks connectivity, and starts an
 * AddFriendTask that makes the AddFriend request off the UI thread. The task's result goes to
 * onSuccess or onError. Each of these hides the loading bar, clears the throttle so the user can
 * try again at once, and shows a dialog. fcode is written by send and read by the background task,
 * so it carries the entered code from one to the other.
 */
package travel.year.one.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import travel.year.one.R;
import travel.year.one.entities.AddFriend;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;

public class AddFriendActivity extends AppCompatActivity {
    private String fcode;
    /**
     * Time of the last accepted send, in elapsedRealtime milliseconds. A value of 0 lets the next
     * send through once the device has been up for 30 s.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.add_firend_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_add_friend));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both status views start hidden; only send and the result handlers make them visible.
        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.addfriend_mcode)).setText(Settings.getUserCode());
    }

    /**
     * Opens the system share chooser with an invite text that contains the user's own code.
     */
    public void invite(View view) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.addfriend_invitebody, Settings.getUserCode()));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.addfriend_inviteheader));

        // If no activity can handle the chooser, the exception is swallowed and nothing happens.
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.addfriend_share_action)));
        } catch (ActivityNotFoundException ex) {
        }
    }


    /**
     * The retry button calls send, so it re-reads the field and is held by the same 30 s throttle.
     */
    public void reload(View view) {
        send(view);
    }


    public synchronized void send(View view) {
        long now = SystemClock.elapsedRealtime();
        // A send is accepted only 30000 ms after the previous accepted one. For example, a send at
        // 100000 blocks further sends until 130000, unless a result handler resets the timer to 0
        // first.
        if (now - mLastClickTime >= 30000) { // 30 sec
            mLastClickTime = SystemClock.elapsedRealtime();

            EditText edit = (EditText) findViewById(R.id.addfriend_fcode);
            String name = edit.getText().toString();

            // An empty field resets the timer, so tapping with nothing entered does not lock the
            // button for 30 s.
            if (name.length() > 0) {
                fcode = name;

                // When offline, only the error box is shown and no request is made. The timer
                // stays set, so a retry within 30 s is ignored.
                if (!Network.isConnected()) {
                    findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
                    findViewById(R.id.loadingbar).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
                    findViewById(R.id.network_error_box).setVisibility(View.GONE);
                    new AddFriendTask().execute();
                }
            } else {
                mLastClickTime = 0;
            }
        }
    }


    /**
     * Called on the UI thread from onPostExecute. The positive button closes this screen; the
     * negative one only dismisses the dialog.
     */
    private synchronized void onSuccess() {
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        mLastClickTime = 0;

        new AlertDialog.Builder(this)
                .setMessage(R.string.addfriend_success)
                .setPositiveButton(R.string.addfriend_showlist, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.addfriend_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    private synchronized void onError() {
        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        mLastClickTime = 0;

        new AlertDialog.Builder(this)
                .setMessage(R.string.addfriend_error)
                .setNegativeButton(R.string.addfriend_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    /**
     * Sends the add request off the UI thread and yields true only when the response status equals
     * "OK"; an IOException yields false.
     */
    private class AddFriendTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean b = false;
            try {
                AddFriend af = new AddFriend(Settings.getUserID(), fcode);
                b = af.getStatus().equals("OK");
            } catch (IOException e) {
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) {
                onSuccess();
            } else {
                onError();
            }
        }
    }
}
