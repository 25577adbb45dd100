package net.alvavex.try_me;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Opened by SplashActivity when the Parse config names a newer version. The button opens the
 * app's page in the store.
 */
public class CheckUpdateActivity extends AppCompatActivity {

    private Application mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_update);
        mApplication = (Application) getApplicationContext();

        TextView textViewCheckUpdate = (TextView) findViewById(R.id.textview_check_update);
        textViewCheckUpdate.setText(R.string.check_update_text);

        Button btnCheckUpdate = (Button) findViewById(R.id.btn_check_update);
        btnCheckUpdate.setText(R.string.check_update_button);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on every resume rather than once in onCreate, so the entry follows whichever
        // screen is in front.
        mApplication.setCurrentActivity(CheckUpdateActivity.this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause. clearReference acts only if this activity is still the
        // recorded one.
        mApplication.clearReference(CheckUpdateActivity.this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Called again on destroy. When onPause has already cleared it, the identity check finds
        // null or another activity and changes nothing.
        mApplication.clearReference(CheckUpdateActivity.this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any view is inflated, is what lets the default font set in
        // Application reach this screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
