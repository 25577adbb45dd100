/*
 * Hosts the sign-in flow by swapping the welcome, login, register, forgot-password and
 * profile-update fragments inside R.id.login_container through one FragmentUtils. The fragments
 * report progress through the listener callbacks below. Each "begin" callback shows a full-screen
 * loading overlay, and the success and failure callbacks hide it again. A completed login ends in
 * openMainPage, which loads the inbox, sets the launcher badge to the unread count and opens
 * MainActivity. A first Facebook sign-in goes to the profile form, and a saved profile leads to
 * the tutorial video. The activity registers itself with the Application on resume and clears that
 * reference on pause and destroy.
 */
package net.alvavex.try_me;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import layout.ForgotPasswordFragment;
import layout.LoginFragment;
import layout.RegisterFragment;
import layout.UpdateProfileFragment;
import layout.WelcomeFragment;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.FragmentUtils;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountActivity extends AppCompatActivity implements
        WelcomeFragment.WelcomeFragmentListener,
        LoginFragment.LoginFragmentListener,
        RegisterFragment.RegisterFragmentListener,
        ForgotPasswordFragment.ForgotPasswordListener,
        UpdateProfileFragment.UpdateProfileFragmentListener {

    /**
     * Set in onCreate. onDestroy clears it only while it still points to this object, so
     * destroying an older instance cannot null out a newer one.
     */
    public static AccountActivity instance;
    private FragmentUtils fragmentUtils;
    private User user;
    private Utils utils;
    private static final int OPEN_INFO = 2002;
    private Application mApplication;
    private WelcomeFragment welcomeFragment;
    private LoginFragment loginFragment;
    private ForgotPasswordFragment forgotPasswordFragment;
    /**
     * Covers the screen while a request runs. It is toggled only by showLoading and hideLoading.
     */
    private RelativeLayout loadingOverlay;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_account);
        mApplication = (Application) getApplicationContext();

        tracker = mApplication.getDefaultTracker();

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // MULTIPLY with white keeps the drawable's own colours, so the spinner's look comes from
        // its original artwork.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        loadingOverlay = (RelativeLayout) findViewById(R.id.loading_overlay);

        // Every fragment swap in this activity goes through this helper, which targets the login
        // container.
        fragmentUtils = new FragmentUtils(AccountActivity.this, R.id.login_container);
        welcomeFragment = WelcomeFragment.newInstance();

        // The welcome screen is the first content shown. The reference is kept so that
        // onSubmitRegisterSuccess can show the same instance again.
        fragmentUtils.setFragment(welcomeFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this activity as the Application's current one. onPause and onDestroy both undo
        // it.
        mApplication.setCurrentActivity(AccountActivity.this);
    }

    @Override
    protected void onPause() {
        mApplication.clearReference(AccountActivity.this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mApplication.clearReference(AccountActivity.this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy fonts apply to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Read before super.onBackPressed changes the container, so the analytics event is tied to
        // the screen being left.
        final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.login_container);
        TryMeRestClient.cancelRequest();

        if (currentFragment instanceof RegisterFragment) {
            // Only the register and forgot-password screens send a back event. Any other screen
            // goes straight back.
            sendTracker("register view", "click", "back", 1);
        }
        else if(currentFragment instanceof ForgotPasswordFragment){
            sendTracker("forgot password view", "click", "back", 1);
        }

        super.onBackPressed();
    }

    @Override
    public void onBeginFacebookLogin() {
        showLoading();
    }

    @Override
    public void onLoginFacebookSuccess(boolean isFirst) {

        hideLoading();

        if (isFirst) {
            UpdateProfileFragment updateFragment = UpdateProfileFragment.newInstance(true, "");
            // This path does not fetch the profile. The tutorial opens after the form is
            // submitted, through onSubmitUpdateProfileSuccess.
            fragmentUtils.setFragment(updateFragment);
        } else {
            // Both objects are created here because the response handlers below use them and the
            // field may still be null.
            user = new User(AccountActivity.this);
            utils = new Utils(AccountActivity.this);
            TryMeRestClient.get("v1.4/account/profile", new RequestParams(), user.getToken(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        String status = response.getString("status");
                        String message = response.getString("message");

                        // Any status other than "ok" shows the server message and leaves the user
                        // on the current screen.
                        if (status.equals("ok")) {
                            // Turns the org.json data into a Gson tree so that the has and
                            // isJsonNull checks below can skip missing or null fields.
                            String jsonData = response.getJSONObject("data").toString();
                            JsonParser parser = new JsonParser();
                            JsonObject data = parser.parse(jsonData).getAsJsonObject();

                            user.setIsLogin(true);
                            // Optional fields are copied only when they are present and not null.
                            // Email and address below are read without that check, so they are
                            // treated as required.
                            if (data.has("first_name") && !data.get("first_name").isJsonNull())
                                user.setFirstname(data.get("first_name").getAsString());

                            if (data.has("last_name") && !data.get("last_name").isJsonNull())
                                user.setLastname(data.get("last_name").getAsString());

                            user.setEmail(data.get("email").getAsString());

                            if (data.has("picture_url") && !data.get("picture_url").isJsonNull())
                                user.setPictureURL(data.get("picture_url").getAsString());

                            // The address array is stored as its JSON text, not as parsed items.
                            user.setAddressItems(data.get("address").getAsJsonArray().toString());

                            if (data.has("id_card") && !data.get("id_card").isJsonNull())
                                user.setIDCardNo(data.get("id_card").getAsString());

                            if (data.has("phone_number") && !data.get("phone_number").isJsonNull())
                                user.setTelNo(data.get("phone_number").getAsString());

                            if (data.has("gender") && !data.get("gender").isJsonNull())
                                user.setGender(data.get("gender").getAsString());

                            if (data.has("credits") && !data.get("credits").isJsonNull())
                                user.setCredits(data.get("credits").getAsInt());

                            if (data.has("birthday") && !data.get("birthday").isJsonNull())
                                user.setBirthday(data.get("birthday").getAsString());

                            if (data.has("reference_code") && !data.get("reference_code").isJsonNull())
                                user.setReferenceCode(data.get("reference_code").getAsString());

                            if (data.has("referrer") && !data.get("referrer").isJsonNull())
                                user.setReferrer(data.get("referrer").getAsString());

                            // Saves the profile before openMainPage, which sends user.getToken()
                            // with the inbox request.
                            user.save();
                            openMainPage();
                        } else {
                            utils.showToastMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        utils.showToastMessage(R.string.cannot_connect_server);
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // Error reporting is handed to Utils, and then this activity closes.
                    utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                    finish();
                }
            });
        }
    }

    @Override
    public void onLoginFacebookFailure() {
        hideLoading();
    }

    @Override
    public void onCallbackLoginFacebook() {
        hideLoading();
    }

    @Override
    public void onLoginFacebookUnVerified(String message) {
        // Shows the server's message in a dialog and leaves the user on the same screen.
        new MaterialDialog.Builder(AccountActivity.this)
                .content(message)
                .positiveText(R.string.ok)
                .show();
        hideLoading();
    }

    @Override
    public void onBeginLoginSubmit() {
        showLoading();
    }

    @Override
    public void onLoginSuccess() {
        hideLoading();
        // openMainPage needs a non-null user for its token, so the user is rebuilt here after a
        // password login.
        user = new User(AccountActivity.this);
        openMainPage();
    }

    @Override
    public void onLoginFailure() {
        hideLoading();
    }

    @Override
    public void onBeginSubmitRegister() {
        showLoading();
    }

    @Override
    public void onSubmitRegisterSuccess(String message) {

        // Ends any Facebook session after registration, then returns to the welcome screen. The
        // user has to sign in again.
        if (AccessToken.getCurrentAccessToken() != null){
            LoginManager.getInstance().logOut();
        }

        new MaterialDialog.Builder(AccountActivity.this)
                .content(message)
                .positiveText(R.string.ok)
                .show();

        // Reuses the welcome fragment created in onCreate if it is still held.
        if (welcomeFragment == null)
            welcomeFragment = WelcomeFragment.newInstance();

        fragmentUtils.setFragment(welcomeFragment);
        hideLoading();
    }

    @Override
    public void onSubmitRegisterFailure() {
        hideLoading();
    }

    @Override
    public void onClickOpenForgotPassword() {
        if (forgotPasswordFragment == null)
            forgotPasswordFragment = ForgotPasswordFragment.newInstance();

        // Unlike the other swaps in this activity, this one uses the two-argument setFragment with
        // true.
        fragmentUtils.setFragment(forgotPasswordFragment, true);
    }

    @Override
    public void onBeginSubmitForgotPassword() {
        showLoading();
    }

    @Override
    public void onSubmitForgotPasswordSuccess() {
        hideLoading();
        // After the reset request succeeds, the login screen is shown. It is created on first use
        // and reused after that.
        if (loginFragment == null)
            loginFragment = LoginFragment.newInstance();

        fragmentUtils.setFragment(loginFragment);
    }

    @Override
    public void onSubmitForgotPasswordFailure() {
        hideLoading();
    }

    @Override
    public void onStartUpdateProfile() {

    }

    @Override
    public void onBeginSubmitUpdateProfile() {
        showLoading();
    }

    @Override
    public void onSubmitUpdateProfileSuccess(User userData) {

        hideLoading();
        openTutorialPage();

    }

    @Override
    public void onSubmitUpdateProfileFailure() {
        hideLoading();
    }

    private void showLoading(){
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Opens VideoActivity in tutorial mode with the help video's id and description taken from
     * resources. This activity then closes.
     */
    private void openTutorialPage() {

        Intent intent = new Intent(AccountActivity.this, VideoActivity.class);
        intent.putExtra("isTutorial", true);
        intent.putExtra("openHelp", true);
        intent.putExtra("youtubeID", getString(R.string.help_video_id));
        intent.putExtra("videoDescription", getString(R.string.help_video_description));
        intent.putExtra("isTryToDay", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The ads-video flag is cleared on the Application before VideoActivity starts.
        mApplication.setOpenAdsVideo(false);

        startActivity(intent);
        finish();

    }

    private void openMainPage() {

        // Loads the inbox, counts its unread entries for the launcher badge, and then opens
        // MainActivity.
        TryMeRestClient.get("v1.4/inbox/get", new RequestParams(), user.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // This stays empty when the response has no "data" array. In that case the badge
                // is not touched, but MainActivity still opens.
                String jsonData = "";
                try {
                    jsonData = response.getJSONArray("data").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!jsonData.equals("")) {
                    JsonParser jsonParser = new JsonParser();
                    JsonArray jsonInbox = jsonParser.parse(jsonData).getAsJsonArray();
                    // The shared count is reset before the tally so that repeated calls do not add
                    // up. For example, five entries with two marked "un_read" set the badge to 2.
                    Application.instance.countNotification = 0;

                    for (int i = 0; i < jsonInbox.size(); i++) {
                        JsonObject jsonObject = jsonInbox.get(i).getAsJsonObject();
                        // Only the exact string "un_read" counts. Any other is_read value is
                        // treated as read.
                        if (jsonObject.get("is_read").getAsString().equals("un_read")) {
                            Application.instance.countNotification++;
                        }

                    }

                    // set count notification
                    ShortcutBadger.applyCount(Application.instance.getApplicationContext(), Application.instance.countNotification);

                }

                Intent intent = new Intent(AccountActivity.this, MainActivity.class);
                intent.putExtra("isFromVideoActivity", false);
                // CLEAR_TOP together with finish() means back from MainActivity does not return to
                // this sign-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                finish();


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });

    }

    /**
     * Sends one Analytics event, using the screen name as its category.
     */
    private void sendTracker(String screenName, String action, String label, long value) {

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
