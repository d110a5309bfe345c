/*
 * Shows and edits account details and step-counting settings. onCreate loads PathStats (null if
 * loading fails), binds the two switches and the step-length field, fills them from Settings and
 * starts UpdateUserInfoTask. That task copies the email, nick and account ID from the server into
 * Settings, then redraws through showSettings. Name and email edits go through EditDialog save
 * listeners that call the server first and then update Settings, and every dialog dismissal
 * redraws. Both switches share one StepModeChanged listener that flips the stored steps mode;
 * showSettings detaches it while setting the switches so its own changes do not flip the mode
 * again.
 */
package travel.year.one.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;

import travel.year.one.R;
import travel.year.one.entities.PathStats;
import travel.year.one.entities.SetUserEmail;
import travel.year.one.entities.SetUserName;
import travel.year.one.entities.UserInfo;
import travel.year.one.utils.Network;
import travel.year.one.utils.Settings;
import travel.year.one.utils.StepsStorage;
import travel.year.one.views.EditDialog;

public class SettingsActivity extends AppCompatActivity {

    private Switch fitSwitch;
    private Switch hardwareSwitch;
    private EditText lengthEdit;

    /**
     * Single instance shared by both switches; showSettings removes and reattaches it around each
     * redraw.
     */
    private StepModeChanged listener;

    /**
     * Source of today's step count when switching to hardware mode; null when PathStats could not
     * be loaded, in which case that seeding is skipped.
     */
    private PathStats stats;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.goal_settings_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.activity_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            stats = new PathStats();
        } catch (IOException e) {
            stats = null;
        }

        fitSwitch = (Switch) findViewById(R.id.settings_google_fit_mode_switch);
        hardwareSwitch = (Switch) findViewById(R.id.settings_hardware_mode_switch);
        lengthEdit = (EditText) findViewById(R.id.settings_step_length_edit);
        listener = new StepModeChanged();
        // showSettings uses the switches, the edit field and the listener assigned above, so it
        // must run after them.
        showSettings();

        updateUserInfo();

        // Added after the first showSettings, so that initial setText does not write back. Later
        // showSettings calls do fire it and store the same value again.
        lengthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change that parses as a float is saved immediately; partial input such as
                // "" or "." throws and is ignored, keeping the previous length.
                try {
                    Settings.setStepLength(Float.valueOf(charSequence.toString()));
                } catch (Exception e) {

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }


    public void editName(View view) {
        // EditDialog takes a header, the current value and a hint; the save listener's boolean
        // reports whether saving worked.
        EditDialog dialog = new EditDialog(this,
                getString(R.string.settings_edit_name_header),
                Settings.getUserName(),
                getString(R.string.settings_edit_name_hint));
        dialog.setOnSaveListener(new EditDialog.OnDialogSaveListener() {
            @Override
            public boolean execute(String nval) {
                try {
                    // The server returns a new user code for the new name, so both name and code
                    // are stored locally; on IOException neither changes and false goes back to
                    // the dialog.
                    SetUserName uc = new SetUserName(Settings.getUserID(), nval);

                    Settings.setUserName(nval);
                    Settings.setUserCode(uc.getUserCode());
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showSettings();
            }
        });
        dialog.show();
    }

    public void editEmail(View view) {

        EditDialog dialog = new EditDialog(this,
                getString(R.string.settings_edit_email_header),
                Settings.getUserEmail(),
                getString(R.string.settings_edit_email_hint));
        dialog.setOnSaveListener(new EditDialog.OnDialogSaveListener() {
            @Override
            public boolean execute(String nval) {
                try {
                    // The request object is built only for its effect and keyed by account ID,
                    // unlike name edits which use the user ID; Settings is updated only if it does
                    // not throw.
                    new SetUserEmail(Settings.getAccountID(), nval);

                    Settings.setUserEmail(nval);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showSettings();
            }
        });
        dialog.show();
    }

    public void sendCode(View view) {
        // Sharing needs an account ID; without one the tap does nothing.
        if(Settings.getAccountID() != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_share_code_header));
            sendIntent.putExtra(Intent.EXTRA_TEXT, Settings.getAccountID());

            // If no app can handle ACTION_SEND, the exception is swallowed and nothing appears.
            try {
                startActivity(Intent.createChooser(sendIntent, getString(R.string.settings_share_code_chooser)));
            } catch (ActivityNotFoundException ex) {
            }
        }
    }

    public void changeUser(View view) {
        // This activity is not finished, so back from LoginActivity returns here.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
    public synchronized void reload(View view) {
        updateUserInfo();
    }

    public synchronized void showSettings() {
        // Listeners are removed first so the setChecked calls below do not reach StepModeChanged
        // and flip the mode again.
        fitSwitch.setOnCheckedChangeListener(null);
        hardwareSwitch.setOnCheckedChangeListener(null);

        lengthEdit.setText(String.valueOf(Settings.getStepLength()));

        // Any mode other than HARDWARE is shown as Google Fit; the step length is editable only in
        // hardware mode.
        if(Settings.getStepsMode() == Settings.STEPSMODE.HARDWARE) {
            fitSwitch.setChecked(false);
            hardwareSwitch.setChecked(true);
            lengthEdit.setEnabled(true);
        } else {
            fitSwitch.setChecked(true);
            hardwareSwitch.setChecked(false);
            lengthEdit.setEnabled(false);
        }

        fitSwitch.setOnCheckedChangeListener(listener);
        hardwareSwitch.setOnCheckedChangeListener(listener);


        TextView nameView = (TextView)findViewById(R.id.settings_name);
        TextView emailView = (TextView)findViewById(R.id.settings_email);
        TextView accountView = (TextView)findViewById(R.id.settings_account);

        // A null value leaves the field's existing text unchanged.
        if(Settings.getUserName() != null) {
            nameView.setText(Settings.getUserName());
        }
        if(Settings.getUserEmail() != null) {
            emailView.setText(Settings.getUserEmail());
        }
        if(Settings.getAccountID() != null) {
            accountView.setText(Settings.getAccountID());
        }

    }

    /**
     * When offline it only shows the error box; the reload button calls this again.
     */
    private synchronized void updateUserInfo() {

        if(!Network.isConnected()) {
            findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingbar).setVisibility(View.GONE);

        } else {
            findViewById(R.id.loadingbar).setVisibility(View.VISIBLE);
            findViewById(R.id.network_error_box).setVisibility(View.GONE);

            new UpdateUserInfoTask().execute();
        }
    }

    private synchronized void onUpdatedUserInfo() {
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
        findViewById(R.id.network_error_box).setVisibility(View.GONE);

        showSettings();
    }

    private synchronized void onError() {
        findViewById(R.id.network_error_box).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingbar).setVisibility(View.GONE);
    }


    /**
     * Ignores which switch fired and the isChecked value and acts on the stored mode alone.
     * Because showSettings keeps the switches opposite, toggling either one flips the mode.
     */
    private class StepModeChanged implements CompoundButton.OnCheckedChangeListener {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Leaving Google Fit needs a hardware step counter. Without one only a dialog appears,
            // and the showSettings call below restores the switch positions.
            if(Settings.getStepsMode() == Settings.STEPSMODE.GOOGLEFIT && !Application.hasStepCounter()) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage(R.string.settings_hardware_error_message)
                        .setPositiveButton(R.string.settings_hardware_error_button, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                        ).show();

            } else if(Settings.getStepsMode() == Settings.STEPSMODE.HARDWARE) {
                Settings.setStepsMode(Settings.STEPSMODE.GOOGLEFIT);

            } else {
                Settings.setStepsMode(Settings.STEPSMODE.HARDWARE);

                if(stats != null) {
                    // Seeds the hardware step store with today's total so counting continues from
                    // it; the cast to long drops any fraction.
                    StepsStorage.getInstance().setSteps((long) stats.getStepStats().getToday());
                }

                // Broadcast action used to ask the step service to restart; it is sent only when
                // switching to hardware mode.
                SettingsActivity.this.sendBroadcast(new Intent("RestartOneYearTravelService"));
            }

            // Redraws from Settings so the switches match the stored mode, including when the mode
            // was left unchanged above.
            showSettings();
        }
     }

    private class UpdateUserInfoTask extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Runs off the main thread; an IOException at any step stops the remaining
                // Settings writes and reports false.
                UserInfo info = new UserInfo(Settings.getUserID());
                Settings.setUserEmail(info.getUserEmail());
                Settings.setUserName(info.getUserNick());
                Settings.setAccountID(info.getAccountID());
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean ok) {

            if(ok) {
                onUpdatedUserInfo();
            } else {
                onError();
            }
        }

    }

}
