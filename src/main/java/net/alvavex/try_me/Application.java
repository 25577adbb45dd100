/*
 * Keeps process-wide state for the app's screens. onCreate sets the static instance and two
 * resource-backed settings, starts Parse and sets Calligraphy's default font; it must run before
 * anything reads instance, SERVICE_URL or YOUTUBE_API. Screens hand values to each other through
 * the public fields and the getter/setter pairs. Activities report themselves with
 * setCurrentActivity on resume and clearReference on pause and destroy, so the current-activity
 * slot follows whichever tracked screen is in front. The tracker and the address array are built
 * on first call while holding this object's lock, so two first calls at once still produce a
 * single copy.
 */
package net.alvavex.try_me;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.parse.Parse;
import com.parse.ParsePush;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Application state shared by the screens: flags and hand-offs between activities and fragments,
 * the analytics tracker, the Parse push channel and the address data.
 */
public class Application extends android.app.Application {

    /**
     * Shared by subscribe and unsubscribe, so both calls always act on the same channel.
     */
    private static final String PARSE_CHANNEL = "tryme";

    /**
     * Set at the start of onCreate and null before it; static callers such as the tests can reach
     * the live Application only after the process has created it.
     */
    public static Application instance;
    /**
     * Base URL of the Try Me API, ending in "/". TryMeRestClient copies it when its class loads,
     * so it is set first in onCreate.
     */
    public static String SERVICE_URL;
    /**
     * Read from resources in onCreate and null until then.
     */
    public static String YOUTUBE_API;
    /**
     * Off by default. The static field outlives each test's Application, so tests that turn it on
     * set it back to false in their tear-down.
     */
    public static boolean skipOpenVideoForTest = false;

    /**
     * Public hand-off fields that other screens read and write directly. They start as false, an
     * empty string, zero or null, and nothing here resets them.
     */
    public boolean isOpenInbox = false;
    public String pushAction = "";
    public String linkCampaignID = "";
    public String linkRefCode = "";
    public String openPage = "";
    public boolean isFromVideoActivity = false;
    /**
     * Cleared by clearReference only when that activity is finishing; HelpActivity reads it to
     * decide whether a MainActivity still exists.
     */
    public MainActivity mainActivity;
    /**
     * After an email login this equals the number of inbox items marked un_read, as the login test
     * checks.
     */
    public int countNotification = 0;
    public long inboxItemID = 0;
    public long historyItemID = 0;

    /**
     * Last activity passed to setCurrentActivity; clearReference empties it only when the activity
     * passed in is this same one.
     */
    private Activity mCurrentActivity;
    private Tracker mTracker;
    private JsonArray mAddressJSON;
    /**
     * Both video flags start true and change only through their setters.
     */
    private boolean mOpenVideoOnResume = true;
    private boolean mOpenAdsVideo = true;
    private String mRedeemCode = "";
    /**
     * Starts as an empty list. getUserAnswers returns this same object, so a caller that adds to
     * it changes the stored answers; it becomes null only if setUserAnswers is given null.
     */
    private List<String> mUserAnswers = new ArrayList<String>();
    /**
     * -1 marks no selection for each of the three locations; setters store any int they get, with
     * no range check.
     */
    private int mSelectedRedeemLocation = -1;
    private int mSelectedCustomRedeemLocation = -1;
    private int mSelectedRewardLocation = -1;

    @Override
    public void onCreate() {
        // These are assigned before every other step, so anything started from the rest of
        // onCreate already sees them set.
        instance = this;
        SERVICE_URL = getString(R.string.service_url);
        YOUTUBE_API = getString(R.string.youtube_api_key);
        super.onCreate();

        // Builds the Parse client from four resource strings. The channel subscribe and
        // unsubscribe calls below depend on this having run first.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        // The font applies to views inflated under a context wrapped by CalligraphyContextWrapper,
        // as every activity here does in attachBaseContext; a fontPath attribute in a layout
        // overrides it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/db_helvethaicamon_x_med.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    /**
     * One tracker for the whole app, made on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so two threads making the first call cannot each create a
        // tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Forgets the activity only if it is the current one. A MainActivity that is finishing is
     * forgotten as mainActivity too, so HelpActivity knows there is none below it.
     */
    public void clearReference(Activity activity) {
        // Compares identity. When one activity is destroyed after another has resumed, the
        // destroyed one must not wipe the newer activity's entry.
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
        // A MainActivity that is paused but not finishing, for example one covered by
        // HelpActivity, keeps its reference.
        if (mainActivity == activity && activity.isFinishing()) {
            mainActivity = null;
        }
    }

    public boolean getOpenVideoOnResume() {
        return mOpenVideoOnResume;
    }

    public void setOpenVideoOnResume(boolean openVideoOnResume) {
        mOpenVideoOnResume = openVideoOnResume;
    }

    public boolean getOpenAdsVideo() {
        return mOpenAdsVideo;
    }

    public void setOpenAdsVideo(boolean openAdsVideo) {
        mOpenAdsVideo = openAdsVideo;
    }

    public void subscribeParseChannel() {
        // Returns at once; the subscription completes on Parse's background threads.
        ParsePush.subscribeInBackground(PARSE_CHANNEL);
    }

    public void unsubscribeParseChannel() {
        ParsePush.unsubscribeInBackground(PARSE_CHANNEL);
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra data. The lookup is used only for its exception:
            // NameNotFoundException is the single case turned into false.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getRedeemCode() {
        return mRedeemCode;
    }

    public void setRedeemCode(String redeemCode) {
        mRedeemCode = redeemCode;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getUserAnswers() {
        return mUserAnswers;
    }

    public void setUserAnswers(List<String> userAnswers) {
        mUserAnswers = userAnswers;
    }

    public void setSelectedRedeemLocation(int selectedRedeemLocation) {
        mSelectedRedeemLocation = selectedRedeemLocation;
    }

    public void setSelectedCustomRedeemLocation(int selectedCustomRedeemLocation) {
        mSelectedCustomRedeemLocation = selectedCustomRedeemLocation;
    }

    public int getSelectedRewardLocation() {
        return mSelectedRewardLocation;
    }

    public void setSelectedRewardLocation(int selectedRewardLocation) {
        mSelectedRewardLocation = selectedRewardLocation;
    }

    /**
     * Provinces, each with its amphurs and their districts, read once from assets/address.json.
     * An empty array if the file cannot be read.
     */
    public synchronized JsonArray getAddressJSON() {
        // The result is cached only after a successful parse. A failed read returns a fresh empty
        // array and leaves the field null, so the next call tries the file again.
        if (mAddressJSON == null) {
            Reader reader = null;
            try {
                reader = new InputStreamReader(getAssets().open("address.json"), "UTF-8");
                mAddressJSON = new JsonParser().parse(reader).getAsJsonArray();
            } catch (IOException e) {
                e.printStackTrace();
                // A return inside try still runs the finally block, so the reader, when it was
                // opened, is closed on this path too.
                return new JsonArray();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mAddressJSON;
    }
}
