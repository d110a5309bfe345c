/*
 * Lets the user request a code by email. sendEmail reads the address from the input field,
 * throttles repeated taps, checks connectivity and starts SendEmailTask off the main thread. The
 * task builds a SendEmail request with the stored address and reports back through onPostExecute.
 * That callback calls onSuccess, which opens CheckEmailActivity with the address as an "email"
 * extra, or onError. The email and invalidEmail fields carry values between the UI thread and the
 * background task, so sendEmail must set email before the task starts.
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

import java.io.IOException;

import travel.year.one.R;
import travel.year.one.entities.SendEmail;
import travel.year.one.utils.Network;

public class SendCodeActivity extends AppCompatActivity {


    private String email;
    /**
     * Set by the background task: true when the request returned a false status, false when it
     * succeeded. It is left unchanged on IOException, so onError uses it to tell a rejected
     * address from a network failure.
     */
    boolean invalidEmail;

    /**
     * SystemClock.elapsedRealtime milliseconds of the last accepted send; onError resets it to 0
     * so a retry is allowed at once.
     */
    private long mLastClickTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_code);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.send_code_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.send_code_header));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Up navigation goes explicitly to LoginActivity and finishes this screen instead
                // of relying on the back stack.
                Intent intent = new Intent(SendCodeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Both status views start hidden; only sendEmail and the task callbacks show them.
        findViewById(R.id.network_error_box).setVisibility(View.GONE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
    }

    /**
     * Retry button handler; it passes the same empty-address and 30-second checks, so a retry soon
     * after an offline attempt is ignored, because that path keeps the new timestamp.
     */
    public void reload(View view) {
        sendEmail(view);
    }

    public void sendEmail(View view) {
        EditText edit = (EditText) findViewById(R.id.email_input);
        email = edit.getText().toString();

        // Ignores an empty address and any tap within 30000 ms of the last accepted one; e.g. last
        // at 100000 ms and tap at 120000 ms gives 20000 < 30000, so it returns.
        if(email.length() == 0 ||
                ( SystemClock.elapsedRealtime() - mLastClickTime) < 30000) {
            return;
        }
        // Stamped before the connectivity check, so an offline attempt also opens the 30-second
        // window.
        mLastClickTime = (SystemClock.elapsedRealtime());

        if(!Network.isConnected()) {
            findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingbar).setVisibility(View.GONE);

        } else {
            findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
            findViewById(R.id.network_error_box).setVisibility(View.GONE);

            new SendEmailTask().execute();
        }
    }

    /**
     * Called on the main thread from onPostExecute; finish() keeps back navigation from returning
     * to this screen.
     */
    private synchronized void onSuccess() {
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        findViewById(R.id.network_error_box).setVisibility(View.GONE);


        Intent intent = new Intent(this, CheckEmailActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
        finish();
    }

    private synchronized void onError() {
        // Clearing the timestamp lets the user send again right away after a failure.
        mLastClickTime = 0;

        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        if(!invalidEmail) {
            findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);

        } else {

            // The dialog's button only dismisses it, leaving the user free to correct the address
            // and resend.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.send_code_error)
                    .setNegativeButton(R.string.addfriend_ok, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
                ).show();
        }
    }

    private class SendEmailTask extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                SendEmail se = new SendEmail(email);
                // An IOException from SendEmail skips both assignments below and leaves
                // invalidEmail as it was.
                if (!se.getStatus()) {
                    invalidEmail = true;
                    return false;
                } else {
                    invalidEmail = false;
                    return true;
                }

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
