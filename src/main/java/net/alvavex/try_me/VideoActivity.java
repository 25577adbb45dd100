/*
 * Shows a YouTube video in one of two layouts, chosen by the isTryToDay extra, and decides when
 * the viewer may leave it. onCreate reads the intent extras and binds the views. In tutorial mode
 * it then loads a help page into a WebView; otherwise it looks up the countdown labels. In
 * try-today mode it also fetches a list of items and inflates one row per item. onResume starts
 * the player once, and the listeners installed in onInitializationSuccess drive the analytics
 * events, a countdown that reveals the close button, and the exit path. Tapping a try-today row
 * fetches that item and shows it in a dialog sized to the video area, while closeVideo either
 * opens HelpActivity or returns RESULT_OK before finishing.
 */
package net.alvavex.try_me;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, View.OnClickListener {

    /**
     * Stays null until onInitializationSuccess; onResume uses it to choose between initializing
     * the player view and just calling loadVideo again.
     */
    private YouTubePlayer mYouTubePlayer;

    /**
     * Holds the most recently created instance until it is destroyed.
     */
    public static VideoActivity instance;

    @Bind(R.id.video_layout)
    FrameLayout videoLayout;
    @Bind(R.id.youtube_view)
    YouTubePlayerView youTubePlayerView;
    @Bind(R.id.btn_close_video)
    Button btnCloseVideo;
    /**
     * Filled by getTryToDayData with one inflated row per try-today item; a row's position here is
     * the index that onClick sends to the getOne request.
     */
    private LinearLayout mTryTodayContainer;
    /**
     * Looked up only when isTutorial is false, so they stay null in tutorial mode; the countdown
     * callbacks check for that.
     */
    TextView textViewTimerCountdown;
    TextView textViewTimerSkip;

    private String youtubeID;
    private String videoDescription;

    private Utils utils;
    private Application mApplication;
    private Tracker tracker;
    /**
     * Used both as the screen name for the screen view hit and as the event category in
     * sendTracker.
     */
    private String trackerScreenName = "main vdo view";

    /**
     * Boxed values taken from the intent extras; onSaveInstanceState unboxes isTutorial and
     * openHelp when it writes them.
     */
    Boolean isTryToDay;
    Boolean isTutorial;
    Boolean openHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else; onDestroy clears it only if it still points here, so an older
        // instance destroyed later doesn't wipe a newer one.
        instance = this;

        Bundle bundle = getIntent().getExtras();
        youtubeID = bundle.getString("youtubeID");
        // The description is then stripped of escape text: the regex matches a literal backslash
        // followed by r or n (or the backslash-r backslash-n pair), so a description holding the
        // characters a\nb becomes "a b" before trimming.
        videoDescription = bundle.getString("videoDescription");
        // When an extra is absent, isTutorial and openHelp default to true and isTryToDay to
        // false.
        isTutorial = bundle.getBoolean("isTutorial", true);
        openHelp = bundle.getBoolean("openHelp", true);
        isTryToDay = bundle.getBoolean("isTryToDay", false);

        //fix some bad input
        videoDescription = videoDescription.replaceAll("\\\\r\\\\n|\\\\r|\\\\n", " ").trim();

        // The layout must be set before ButterKnife.bind below, because binding finds the three
        // required views in the content view, so both layouts must contain those ids.
        if (isTryToDay) setContentView(R.layout.activity_video_trytoday);
        else setContentView(R.layout.activity_video);

        mApplication = (Application) getApplicationContext();

        // A screen view hit is sent each time the activity is created.
        tracker = mApplication.getDefaultTracker();
        tracker.setScreenName(trackerScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        ButterKnife.bind(this);

        utils = new Utils(this);
        // The close button is handled in onClick, which tells it apart from try-today rows by its
        // id.
        btnCloseVideo.setOnClickListener(this);

        // Both branches paint the same black background; tutorial mode also loads the help page
        // from the service URL into the description WebView.
        if (!isTutorial) {
            textViewTimerCountdown = (TextView) findViewById(R.id.textview_timer_countdown);
            textViewTimerSkip = (TextView) findViewById(R.id.textview_timer_skip);
            videoLayout.setBackgroundColor(ContextCompat.getColor(VideoActivity.this, R.color.backgroundBlack));
        } else {
            videoLayout.setBackgroundColor(ContextCompat.getColor(VideoActivity.this, R.color.backgroundBlack));
            WebView webViewVideoDescription = (WebView) findViewById(R.id.webview_video_description);

            webViewVideoDescription.loadUrl(Application.SERVICE_URL + "v1.4/helps");
        }

        // Try-today content loads asynchronously, so its rows appear whenever the response
        // arrives, independent of video playback.
        if (isTryToDay)
            getTryToDayData();
    }

    private void getTryToDayData() {
        // Only onSuccess acts on the response; the onFailure overrides just defer to the handler's
        // defaults, so a failed request leaves the content area as the layout defines it.
        TryMeRestClient.get("v1.4/trytoday", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A JSON, state or argument exception stops the loop; rows already added stay, and
                // nothing is shown to the user.
                try {
                    JSONObject data = response.getJSONObject("data");
                    ImageView bg = (ImageView) findViewById(R.id.imageViewBackground);
                    Glide.with(VideoActivity.this).load(data.getString("background")).centerCrop().into(bg);
                    mTryTodayContainer = (LinearLayout) findViewById(R.id.trytoday_container);
                    JSONArray contents = data.getJSONArray("content");
                    ScrollView containerTryTodayContent = (ScrollView) findViewById(R.id.container_try_today_content);
                    // An empty content array hides the scroll area with INVISIBLE, which keeps its
                    // space in the layout.
                    if (contents.length() > 0) containerTryTodayContent.setVisibility(View.VISIBLE);
                    else containerTryTodayContent.setVisibility(View.INVISIBLE);
                    for (int i = 0; i < contents.length(); i++) {
                        JSONObject jsonContent = contents.getJSONObject(i);
                        View content = LayoutInflater.from(VideoActivity.this).inflate(R.layout.layout_try_to_day, null);
                        ImageView imageViewPicture = (ImageView) content.findViewById(R.id.imageView);
                        Glide.with(VideoActivity.this).load(jsonContent.getString("picture_url")).centerCrop().into(imageViewPicture);
                        TextView titleTextView = (TextView) content.findViewById(R.id.title);
                        titleTextView.setText(jsonContent.getString("title"));
                        TextView desTextView = (TextView) content.findViewById(R.id.dsc);
                        desTextView.setText(jsonContent.getString("description"));
                        // Each row uses this activity as its click listener, so a tap lands in
                        // onClick's try-today branch.
                        content.setOnClickListener(VideoActivity.this);
                        mTryTodayContainer.addView(content);
                    }
                } catch (JSONException|IllegalStateException|IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity hands itself to the application on every resume; onPause and onDestroy both
        // call clearReference with this activity.
        mApplication.setCurrentActivity(this);

        // Playback needs the YouTube app; without it the activity leaves at once through
        // closeVideo.
        if (mApplication.isAppInstalled("com.google.android.youtube")) {
            // Initialization runs only while no player is held; after that a resume just calls
            // loadVideo with the same id.
            if (mYouTubePlayer == null)
                youTubePlayerView.initialize(Application.YOUTUBE_API, this);
            else
                mYouTubePlayer.loadVideo(youtubeID);
            // The close button is hidden on each resume and shown again by the countdown, the
            // 11-second thread, or the end or error listeners.
            setCloseButtonVisible(false);
        } else {
            closeVideo();
        }
    }

    @Override
    protected void onPause() {
        mApplication.clearReference(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mApplication.clearReference(this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that views inflated by this activity pick up its
        // configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // The close button sends a next event and exits. Any other click arrives only from
        // try-today rows, and those rows exist only when isTryToDay is true.
        if (v.getId() == R.id.btn_close_video) {
            sendTracker("next", youtubeID, 1);
            closeVideo();
        } else if (isTryToDay) {
            // The row's position among its parent's children becomes the request id; e.g. tapping
            // the third row requests v1.4/trytoday/getOne/2.
            int selectedIndex = ((ViewGroup) v.getParent()).indexOfChild(v);
            TryMeRestClient.get("v1.4/trytoday/getOne/" + selectedIndex, new RequestParams(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A status other than ok, a JSON error or a request failure all end in the
                        // same cannot-connect toast.
                        if (response.getString("status").equals("ok")) {
                            JSONObject data;
                            // The data field may come back as an object or an array; for an array,
                            // only its first element is shown.
                            if (response.get("data") instanceof JSONArray) {
                                data = response.getJSONArray("data").getJSONObject(0);
                            } else {
                                data = response.getJSONObject("data");
                            }
                            //design dialog
                            final Dialog tryTodayContentDialog = new Dialog(VideoActivity.this, android.R.style.Theme_NoTitleBar);
                            Window window = tryTodayContentDialog.getWindow();
                            WindowManager.LayoutParams windowLayoutParam = new WindowManager.LayoutParams();
                            windowLayoutParam.copyFrom(window.getAttributes());
                            // The dialog window keeps its current attributes but takes the video
                            // layout's measured size, so it covers the same area as the video.
                            windowLayoutParam.width = videoLayout.getWidth();
                            windowLayoutParam.height = videoLayout.getHeight();
                            window.setAttributes(windowLayoutParam);
                            tryTodayContentDialog.setContentView(LayoutInflater.from(VideoActivity.this).inflate(R.layout.dialog_trytoday_content, null));

                            ImageView imageViewTryTodayImage = (ImageView) tryTodayContentDialog.findViewById(R.id.imageview_trytoday_content_image);
                            TextView textViewTryTodayTitle = (TextView) tryTodayContentDialog.findViewById(R.id.textview_trytoday_content_title);
                            TextView textViewTryTodayDescription = (TextView) tryTodayContentDialog.findViewById(R.id.textview_trytoday_content_description);
                            View imageViewCloseDialog = tryTodayContentDialog.findViewById(R.id.imageview_trytoday_close_dialog);

                            imageViewCloseDialog.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tryTodayContentDialog.dismiss();
                                }
                            });

                            // Each field is applied only when it is present and non-empty;
                            // otherwise the dialog layout's own content stays.
                            if (data.has("picture_url") && !data.getString("picture_url").equals("")) {
                                Glide.with(VideoActivity.this).load(data.getString("picture_url")).centerCrop().into(imageViewTryTodayImage);
                            }
                            if (data.has("title") && !data.getString("title").equals("")) {
                                textViewTryTodayTitle.setText(data.getString("title"));
                            }
                            if (data.has("description") && !data.getString("description").equals("")) {
                                textViewTryTodayDescription.setText(data.getString("description"));
                            }

                            tryTodayContentDialog.show();
                        } else
                            utils.showToastLongMessage(R.string.cannot_connect_server);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        utils.showToastLongMessage(R.string.cannot_connect_server);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    utils.showToastLongMessage(R.string.cannot_connect_server);
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // Outside tutorial mode, back asks for confirmation. Confirming turns off the
        // application's open-video-on-resume flag and finishes without setting a result.
        if (!isTutorial) {
            new MaterialDialog.Builder(this).title(getString(R.string.confirm_close_app_title))
                    .content(getString(R.string.confirm_close_app_text))
                    .positiveText(getString(R.string.confirm_close_app)).negativeText(getString(R.string.cancel_close_app))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            mApplication.setOpenVideoOnResume(false);
                            finish();
                        }
                    }).show();
        } else {

            // In tutorial mode, back counts as a next event and finishes through the default
            // handling, bypassing closeVideo.
            sendTracker("next", youtubeID, 1);
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The keys match the intent extra names, so onRestoreInstanceState reads them back by the
        // same names.
        bundle.putString("youtubeID", youtubeID);
        bundle.putString("videoDescription", videoDescription);
        bundle.putBoolean("isTutorial", isTutorial);
        bundle.putBoolean("openHelp", openHelp);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        youtubeID = bundle.getString("youtubeID");
        videoDescription = bundle.getString("videoDescription");
        // No defaults are passed because onSaveInstanceState wrote each of these keys.
        isTutorial = bundle.getBoolean("isTutorial");
        openHelp = bundle.getBoolean("openHelp");
    }

    /**
     * YouTube
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRecovered) {
        // The player is kept so onResume can reload the video without initializing again.
        // CHROMELESS hides the player's controls, leaving the close button and back as the ways
        // out.
        mYouTubePlayer = youTubePlayer;
        mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);

        mYouTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onLoaded(String videoId) {

            }

            @Override
            public void onAdStarted() {

            }

            @Override
            public void onVideoStarted() {
                // Start and finish events carry the video id as label and the value 1, like the
                // next event.
                sendTracker("start", youtubeID, 1);
            }

            @Override
            public void onVideoEnded() {
                sendTracker("finish", youtubeID, 1);
                // In try-today mode the viewer stays on the content and decides when to leave;
                // otherwise the end of the video exits through closeVideo.
                if (isTryToDay) setCloseButtonVisible(true);
                else closeVideo();
            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                // Errors follow the same split as the end of the video.
                if (isTryToDay) setCloseButtonVisible(true);
                else closeVideo();
            }
        });

        mYouTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                // Each onPlaying, including a resume after a pause, starts a fresh 8-second timer
                // that ticks once per second. The label shows whole seconds left; e.g. 6500 ms
                // remaining displays 6.
                new CountDownTimer(8000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (textViewTimerCountdown != null) {
                            textViewTimerCountdown.setText(String.valueOf(millisUntilFinished / 1000));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The countdown label is null in tutorial mode, so only the button is
                        // revealed there; the skip label is looked up together with the countdown,
                        // so one check covers both.
                        if (textViewTimerCountdown != null) {
                            textViewTimerSkip.setVisibility(View.GONE);
                            textViewTimerCountdown.setVisibility(View.GONE);
                        }
                        setCloseButtonVisible(true);
                    }
                }.start();
                // A second, independent path shows the close button after 11 seconds on a
                // background thread, posting back to the UI thread because views may only be
                // changed there.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(11000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setCloseButtonVisible(true);
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onBuffering(boolean isBuffering) {
            }

            @Override
            public void onSeekTo(int newPositionMillis) {

            }
        });
        // Both listeners are set before loading, so the start and playing events of this video
        // reach them.
        mYouTubePlayer.loadVideo(youtubeID);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        // Recoverable failures show the library's own error dialog with request code 1; any other
        // failure is only logged.
        if (youTubeInitializationResult.isUserRecoverableError()) {
            youTubeInitializationResult.getErrorDialog(this, 1).show();
        } else {
            utils.showLog(youTubeInitializationResult.toString());
        }
    }

    private void setCloseButtonVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the button's space, so showing it doesn't shift the
        // layout.
        if (isVisible)
            btnCloseVideo.setVisibility(View.VISIBLE);
        else
            btnCloseVideo.setVisibility(View.INVISIBLE);
    }

    private void closeVideo() {
        // Tutorial mode with help enabled opens HelpActivity, clearing any activities above an
        // existing HelpActivity. Every other case marks the application as returning from video
        // and sets RESULT_OK for the caller. Both paths finish this activity.
        if (isTutorial && openHelp){
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("isFromMainActivity", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else {
            mApplication.isFromVideoActivity = true;
            setResult(RESULT_OK);
        }
        finish();
    }


    private void sendTracker(String action, String label, long value) {
        // Every event uses the screen name as category, so all video events group together; the
        // action, label and value come from the caller.
        tracker.send(new HitBuilders.EventBuilder().setCategory(trackerScreenName)
                .setAction(action).setLabel(label)
                .setValue(value)
                .build());
    }
}
