/*
 * Tells the user that the account ID went to the address passed in the "email" extra, which is
 * formatted into the screen's text. The toolbar's up arrow and the login button both call login,
 * which goes to LoginActivity instead of simply closing this screen.
 */
package travel.year.one.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import travel.year.one.R;

/**
 * Screen that tells the user the account ID was sent to the email given in the "email" extra,
 * and leads back to LoginActivity.
 */
public class CheckEmailActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_email);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.send_code_header));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow calls login rather than finish, so leaving this screen always opens a fresh
        // LoginActivity.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(v);
            }
        });

        ((TextView) findViewById(R.id.check_email_text)).setText(
                getString(R.string.check_email_text, getIntent().getStringExtra("email")));
    }

    /**
     * Starts LoginActivity and then finishes, so pressing back from the login screen does not
     * return here.
     */
    public void login(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
