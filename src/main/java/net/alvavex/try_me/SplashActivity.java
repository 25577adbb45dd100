/*
 * Decides which screen follows the splash screen at launch. With no network it shows a message and
 * closes. Otherwise a logged-out user is sent to the account screen, and a logged-in user's
 * profile is fetched from the REST API, stored, and followed by the main screen. Both routes go
 * through setIntent, which stores the target in the shared intent field and reads the Android row
 * of the Parse "config" class: a higher configured version opens the update screen, otherwise
 * timerThread waits three seconds and starts the stored intent. Separately, onStart records this
 * device on the Parse installation and applies the notification subscription setting.
 */
package net.alvavex.try_me;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.Setting;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity
{
    /**
     * Local profile store; the profile response fills it field by field and then persists it with
     * save().
     */
    private User user;
    private Setting mSetting;

    private Utils utils;

    /**
     * Holds the launch intent first, so its extras can be read, and is later replaced by setIntent
     * with the target screen. The timer thread starts whatever this field holds when its wait
     * ends.
     */
    private Intent intent;

    /**
     * Created only when the network is available, and started only from the config callback in
     * setIntent when no newer version is configured.
     */
    private Thread timerThread;

    /**
     * The application object; it carries the inbox flag and push action for later screens, the
     * current-activity reference and the Parse channel subscription.
     */
    private Application mApplication;

    /**
     * Set by onBackPressed; once true, the delayed launch in timerThread is skipped.
     */
    private boolean mCheckBackPressed = false;

    public SplashActivity()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the extras from the intent
        intent = getIntent();
        // These defaults also apply when the launch intent has no extras or lacks either key.
        boolean openInbox = false;
        String pushAction = "";
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            openInbox = bundle.getBoolean("openInbox", false);
            pushAction = bundle.getString("action", "");
        }

        setContentView(R.layout.activity_splash);

        mApplication = (Application) getApplicationContext();
        utils = new Utils(SplashActivity.this);
        user = new User(SplashActivity.this);
        mSetting = new Setting(SplashActivity.this);

        // Values are copied only when openInbox is true, so a normal launch leaves the
        // application's inbox fields as they were.
        if (openInbox)
        {
            mApplication.isOpenInbox = true;
            mApplication.pushAction = pushAction;
        }

        // loading bar
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,
                PorterDuff.Mode.MULTIPLY);

        // Without a connection the activity closes and neither the timer nor any request is
        // created.
        if (!utils.isNetworkConnected()) //check for Internet	connection
        {
            utils.showToastMessage(R.string.please_connect_to_internet);
            this.finish();
        }
        else // when network available
        {
            /**
             * Wait 3 seconds before transition
             */
            timerThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // This check runs in finally, so an interrupted sleep still leads to the
                        // launch unless back was pressed during the wait.
                        if (!mCheckBackPressed)
                        {
                            startActivity(intent);
                        }
                    }
                }
            };

            //Create folders
            File file = new File(utils.getAppPath());
            // mkdirs also creates any missing parent folders; its result is not checked.
            if (!file.exists() && !file.isDirectory())
            {
                file.mkdirs();
            }

            // Logged-out users skip the profile request and go straight to the account screen
            // after the config check.
            if (!user.getIsLogin())
            {
                setIntent(AccountActivity.class);
            }
            else
            {
                // The stored token authenticates the request; no query parameters are sent.
                TryMeRestClient.get("v1.4/account/profile", new RequestParams(), user.getToken(), new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        try
                        {
                            String status = response.getString("status");
                            String message = response.getString("message");

                            // For any other status, only the server's message is shown and the
                            // stored profile is left unchanged.
                            if (status.equals("ok"))
                            {
                                String jsonData = response.getJSONObject("data").toString();

                                JsonParser parser = new JsonParser();
                                JsonObject data = parser.parse(jsonData).getAsJsonObject();

                                user.setIsLogin(true);
                                user.setEmail(data.get("email").getAsString());

                                // Each optional field is set only when present and not JSON null,
                                // so a missing value keeps what the store already had.
                                if (data.has("first_name") && !data.get("first_name").isJsonNull())
                                {
                                    user.setFirstname(data.get("first_name").getAsString());
                                }
                                if (data.has("last_name") && !data.get("last_name").isJsonNull())
                                {
                                    user.setLastname(data.get("last_name").getAsString());
                                }
                                // An empty picture URL is also skipped, keeping any previously
                                // stored picture.
                                if (data.has("picture_url")
                                        && !data.get("picture_url").isJsonNull()
                                        && !data.get("picture_url").getAsString().equals(""))
                                {
                                    user.setPictureURL(data.get("picture_url").getAsString());
                                }
                                // The address list is stored as the JSON text of the array.
                                user.setAddressItems(data.get("address").getAsJsonArray().toString());
                                if (data.has("id_card") && !data.get("id_card").isJsonNull())
                                {
                                    user.setIDCardNo(data.get("id_card").getAsString());
                                }
                                if (data.has("phone_number") && !data.get("phone_number").isJsonNull())
                                {
                                    user.setTelNo(data.get("phone_number").getAsString());
                                }
                                if (data.has("gender") && !data.get("gender").isJsonNull())
                                {
                                    user.setGender(data.get("gender").getAsString());
                                }
                                if (data.has("credits") && !data.get("credits").isJsonNull())
                                {
                                    user.setCredits(data.get("credits").getAsInt());
                                }
                                if (data.has("birthday") && !data.get("birthday").isJsonNull())
                                {
                                    user.setBirthday(data.get("birthday").getAsString());
                                }
                                if (data.has("reference_code") && !data.get("reference_code").isJsonNull())
                                {
                                    user.setReferenceCode(data.get("reference_code").getAsString());
                                }
                                if (data.has("referrer") && !data.get("referrer").isJsonNull())
                                {
                                    user.setReferrer(data.get("referrer").getAsString());
                                }

                                // Persists all the fields set above in one step.
                                user.save();
                            }
                            else
                            {
                                utils.showToastMessage(message);
                            }
                        }
                        catch (JSONException e)
                        {
                            // Thrown when status, message or data is missing or has the wrong
                            // type; the splash closes without scheduling any screen.
                            e.printStackTrace();
                            utils.showToastMessage(R.string.cannot_connect_server);
                            SplashActivity.this.finish();
                            return;
                        }

                        // This is reached for "ok" and for any other status, so MainActivity is
                        // the target in both cases; an unreadable answer has closed the splash.
                        setIntent(MainActivity.class);
                        // The main screen is told that this launch did not come from the video
                        // screen.
                        intent.putExtra("isFromVideoActivity", false);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Reporting of the failure is left to utils; closing here means the timer
                        // is never started.
                        utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                        SplashActivity.this.finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start of this activity, so the installation is updated each time.
        getDeviceToken();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registered on resume and cleared on both pause and destroy.
        mApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        mApplication.clearReference(SplashActivity.this);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        mApplication.clearReference(SplashActivity.this);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private void getDeviceToken()
    {
        // The device's ANDROID_ID is stored on the installation as UniqueId.
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("UniqueId", android_id);
        // The time is stored as Date.toString text in the device's default format.
        installation.put("time", new Date().toString());
        String deviceToken = (String) installation.get("deviceToken");

        // With no token yet, the installation is saved first. The callback re-enters this method
        // only when that save succeeded and brought a token, so a failed save or a device without
        // a token saves once per start; subscription is applied after the save either way.
        if (deviceToken == null)
        {
            // Save first, then retry once the installation has a device token
            installation.saveInBackground(new SaveCallback()
            {
                @Override
                public void done(ParseException e)
                {
                    // Example: on first start the token is null, so the installation is saved; if
                    // the save brings a token, the second call takes the other branch, so the
                    // method goes at most one level deep.
                    if (e == null && installation.get("deviceToken") != null)
                    {
                        getDeviceToken();
                    }
                    setParseSubscribe();
                }
            });
        }
        else
        {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // The MAC address can be null; then this branch neither saves the installation again
            // nor applies the subscription.
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();

            if (macAddress != null)
            {
                installation.put("mac_address", macAddress);
                installation.saveInBackground();
                setParseSubscribe();
            }

            // Only the first token seen is stored; a token that differs later does not replace it.
            App app = new App(SplashActivity.this);
            // Do nothing if it has already saved
            if (app.getDeviceToken().equals(""))
            {
                app.setDeviceToken(deviceToken);
                app.save();
            }
        }
    }

    private void setParseSubscribe()
    {
        // The user's notification setting decides whether the Parse channel is joined or left.
        if (mSetting.getNotification())
        {
            mApplication.subscribeParseChannel();
        }
        else
        {
            mApplication.unsubscribeParseChannel();
        }
    }

    private void setIntent(Class argClass)
    {
        // The target is stored right away, before the query answers, so the timer finds it when it
        // runs.
        intent = new Intent(SplashActivity.this, argClass);

        //load version config from Parse
        ParseQuery<ParseObject> query = ParseQuery.getQuery("config");
        query.whereEqualTo("os", "android");
        // The query runs in the background; its callback decides between the update screen, the
        // timed launch, and closing.
        query.findInBackground(new FindCallback<ParseObject>()
        {
            @Override
            public void done(List<ParseObject> config, ParseException e)
            {
                // Any query error closes the splash with the connection message.
                if (e == null)
                {
                    try
                    {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // Versions are compared part by part as whole numbers, so "1.10" is
                        // higher than "1.9"; a missing part counts as 0.
                        final String[] currentVersion = packageInfo.versionName.split("\\.");
                        // Only the first matching row's version is used. Example: config "2.1"
                        // against installed "2.0.5" differs at the second part (1 vs 0), so
                        // compare becomes 1 and the loop stops.
                        String[] versionFromConfig = config.get(0).getString("version").split("\\.");
                        int compare = 0;
                        for (int i = 0; compare == 0 && i < Math.max(currentVersion.length, versionFromConfig.length); i++)
                        {
                            compare = Integer.compare(i < versionFromConfig.length ? Integer.parseInt(versionFromConfig[i]) : 0,
                                    i < currentVersion.length ? Integer.parseInt(currentVersion[i]) : 0);
                        }

                        if (compare > 0)
                        {
                            // The update screen replaces the stored target; the timer is never
                            // started on this path.
                            intent = new Intent(SplashActivity.this, CheckUpdateActivity.class);
                            startActivity(intent);
                            SplashActivity.this.finish();
                        }
                        else
                        {
                            timerThread.start();
                        }
                    }
                    catch (PackageManager.NameNotFoundException e1)
                    {
                        e1.printStackTrace();
                        // Failing to read this app's own package info is handled like a connection
                        // failure.
                        utils.showToastMessage(R.string.please_connect_to_internet);
                        SplashActivity.this.finish();
                    }
                }
                else
                {
                    utils.showToastMessage(R.string.please_connect_to_internet);
                    SplashActivity.this.finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // The flag is set before closing so a pending timer skips its launch, and any running
        // profile request is cancelled.
        mCheckBackPressed = true;
        TryMeRestClient.cancelRequest();
        this.finish();
    }
}
