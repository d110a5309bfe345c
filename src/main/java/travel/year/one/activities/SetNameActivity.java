/*
 * Asks the user for a display name and sends it to the server. save reads the input, allows one
 * attempt per 30 seconds, checks connectivity and starts SetNameTask. The task calls SetUserName
 * with the stored user ID and the name and keeps the returned user code. onPostExecute then either
 * stores that code in Settings and opens FriendsActivity, or shows the network error box. The nick
 * and code fields carry values between the main thread and the background task.
 */
package travel.year.one.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import travel.year.one.R;
import travel.year.one.entities.SetUserName;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;

public class SetNameActivity extends AppCompatActivity {

    private String code;
    private String nick;

    /**
     * Elapsed-realtime milliseconds of the last accepted save; 0 lets the next tap through
     * immediately.
     */
    private long mLastClickTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.set_name_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_set_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up navigation behaves like the back button.
                onBackPressed();
            }
        });

        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
    }

    /**
     * Retry from the error box uses the same throttle. After an offline stop it has to wait out
     * the 30 seconds, since only onError and an empty name clear the stamp.
     */
    public void reload(View view) {
        save(view);
    }

    public synchronized void save(View view) {
        // The throttle is checked before the input is read; e.g. a tap 10000 ms after an accepted
        // one returns without looking at the field.
        if(( SystemClock.elapsedRealtime() - mLastClickTime) < 30000) {
            return;
        }
        mLastClickTime = (SystemClock.elapsedRealtime());

        EditText edit = (EditText) findViewById(R.id.setname_input);
        String name = edit.getText().toString();
        if(name.length() > 0) {
            // Copied into a field so the background task uses the name as it was at the tap.
            nick = name;

            if (!Network.isConnected()) {
                findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingbar).setVisibility(View.GONE);

            } else {
                findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
                findViewById(R.id.network_error_box).setVisibility(View.GONE);

                new SetNameTask().execute();
            }
        } else {
            // An empty name does not count as an attempt, so the stamp is cleared and the next tap
            // is accepted at once.
            mLastClickTime = 0;
        }
    }

    private synchronized void onSuccess() {
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        findViewById(R.id.network_error_box).setVisibility(View.GONE);

        // Only the returned code is written to Settings here; this screen does not store the name
        // itself.
        Settings.setUserCode(code);

        // return to FriendsActivity
        Intent intent = new Intent(this, FriendsActivity.class);
        startActivity(intent);
        finish();
    }

    private synchronized void onError() {
        findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        // Cleared so the retry button works immediately.
        mLastClickTime = 0;
    }

    private class SetNameTask extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // code is assigned only when the request returns; any IOException sends the result
                // to onError instead.
                SetUserName uc = new SetUserName(Settings.getUserID(), nick);
                code = uc.getUserCode();
                return true;

            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean ok) {

            if(ok) {
                onSuccess();
            } else {
                onError();
            }
        }

    }

}
