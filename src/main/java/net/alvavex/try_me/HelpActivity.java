/*
 * Loads the server's help page into a WebView and, on Continue, leaves for the main screen.
 * closeHelp reads Application.mainActivity, which clearReference nulls only when a MainActivity is
 * finishing, to choose between starting a new MainActivity and simply finishing to uncover the
 * existing one.
 */
package net.alvavex.try_me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the help page after the tutorial video. Continue goes back to the MainActivity below, or
 * opens one when there is none (after the first profile, AccountActivity has already finished).
 */
public class HelpActivity extends AppCompatActivity {

    private Application mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mApplication = (Application) getApplicationContext();

        WebView webViewHelp = (WebView) findViewById(R.id.webview_help);
        // Appends the versioned path to the base URL read in Application.onCreate; the page loads
        // asynchronously inside the view.
        webViewHelp.loadUrl(Application.SERVICE_URL + "v1.4/helps");

        Button btnContinue = (Button) findViewById(R.id.btn_help_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHelp();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.setCurrentActivity(HelpActivity.this);
    }

    @Override
    protected void onPause() {
        mApplication.clearReference(HelpActivity.this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mApplication.clearReference(HelpActivity.this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void closeHelp() {
        // Null means no MainActivity is alive to return to, for example right after the
        // first-profile flow that the account tests drive.
        if (mApplication.mainActivity == null) {
            Intent intent = new Intent(HelpActivity.this, MainActivity.class);
            // Opened with isFromVideoActivity false, the same extra the drawer test passes when it
            // starts MainActivity itself.
            intent.putExtra("isFromVideoActivity", false);
            // CLEAR_TOP: if a MainActivity is in this task, it is brought forward and the
            // activities above it are closed, rather than a second one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Runs in both branches. When a MainActivity exists, finishing alone returns to it.
        finish();
    }
}
