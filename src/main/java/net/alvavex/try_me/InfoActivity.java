/*
 * Sets one of two explanation texts from the intent's "info" extra and offers a Back button that
 * only finishes the screen. It joins the shared current-activity tracking and wraps its context
 * for Calligraphy, like the other screens.
 */
package net.alvavex.try_me;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Explains one topic, named by the "info" extra: "reward" or "referrer_code". Back closes it;
 * no result is set.
 */
public class InfoActivity extends AppCompatActivity {

    private Application mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        mApplication = (Application) getApplicationContext();

        // getStringExtra gives null when the extra is absent. Because equals is called on the
        // literals, null simply matches neither branch.
        String info = getIntent().getStringExtra("info");
        TextView textViewInfo = (TextView) findViewById(R.id.textview_info);
        // Any other value leaves the layout's own text in the view.
        if ("reward".equals(info)) {
            textViewInfo.setText(R.string.info_reward);
        } else if ("referrer_code".equals(info)) {
            textViewInfo.setText(R.string.info_referrer_code);
        }

        Button btnBack = (Button) findViewById(R.id.btn_info_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so a caller waiting for a result gets the
                // default.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.setCurrentActivity(InfoActivity.this);
    }

    @Override
    protected void onPause() {
        mApplication.clearReference(InfoActivity.this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mApplication.clearReference(InfoActivity.this);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
