/*
 * Restores an existing account from an ID the user types in. login ignores empty input, drops
 * repeated taps within 30 seconds and checks the network, then runs LoginTask, which calls
 * Misc.restoreUser off the UI thread. An OK status opens HomeActivity and closes this screen.
 * INVALID_ACCOUNT makes onError show a dialog, and any other status shows the network error box.
 * The up button and sendCode both leave by starting another activity and finishing this one.
 */
package travel.year.one.activities;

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

import travel.year.one.R;
import travel.year.one.utils.Misc;
import travel.year.one.utils.Network;

/**
 * The LoginActivity activity
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * elapsedRealtime, in milliseconds, of the last accepted attempt; onError and the offline
     * branch set it back to 0.
     */
    private long mLastClickTime = 0;
    /**
     * Set on the UI thread in login before the task starts, then read by the task.
     */
    private String accountID;
    /**
     * Written by the background task and read in onError, which runs after onPostExecute.
     */
    private boolean invalidAccount = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.login_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.login_header));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Neither box shows until the first attempt.
        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);

    }

    /** Click on the "send code" button */
    public void sendCode(View view) {
        Intent intent = new Intent(this, SendCodeActivity.class);
        startActivity(intent);
        finish();
    }
    /** Click on the "reload" button */
    public void reload(View view) {
        // Reuses login, so the empty check and the 30-second throttle apply to retries as well.
        login(view);
    }
    /** Click on the "ok" button */
    public void login(View view) {
        EditText edit = (EditText) findViewById(R.id.login_input);
        accountID = edit.getText().toString();

        // Empty input is ignored without feedback and before the timer is touched.
        if (accountID.length() == 0) return;
        // Attempts within 30 seconds of the last accepted one are dropped; onError and the
        // no-network branch reset the timer so a failed attempt can be retried at once.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 30000) return;
        // Example: an attempt at 100000 ms is accepted, one at 120000 is dropped (20000 < 30000),
        // and one at 131000 is accepted.
        mLastClickTime = SystemClock.elapsedRealtime();

        if (!Network.isConnected()) {
            mLastClickTime = 0;
            findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingbar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
            findViewById(R.id.network_error_box).setVisibility(View.GONE);

            new LoginTask().execute();
        }
    }

    /** When login is done */
    private synchronized void onSuccess() {
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        findViewById(R.id.network_error_box).setVisibility(View.GONE);

        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /** When errors occours */
    private synchronized void onError() {
        mLastClickTime = 0;
        findViewById(R.id.loadingbar).setVisibility(View.GONE);

        // invalidAccount decides between a dialog for a rejected ID and the network box for any
        // other failure.
        if (!invalidAccount) findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
        else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.login_error)
                    .setNegativeButton(R.string.addfriend_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }})
                    .show();
        }
    }

    /** Task for restoring the login */
    private class LoginTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The restore call runs here on the background thread.
            Misc.RestoreStatus r = Misc.restoreUser(accountID);

            // The flag is cleared for every other status, so a rejection from an earlier attempt
            // cannot shape a later error.
            if (r == Misc.RestoreStatus.INVALID_ACCOUNT) {
                invalidAccount = true;
                return false;
            } else invalidAccount = false;

            // Any status other than OK and INVALID_ACCOUNT counts as a failure.
            if (r != Misc.RestoreStatus.OK) return false;
            else return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (ok) LoginActivity.this.onSuccess();
            else LoginActivity.this.onError();
        }
    }
}
