/*
 * Plays one YouTube video, whose id and token come from the launch intent, in a player with no
 * controls. Back and the skip button stay blocked until an 8-second countdown ends after playback
 * starts, or until a player error occurs. When the video ends, the token is posted to the
 * verify-watched endpoint. The activity then closes with RESULT_OK whether the post succeeds or
 * fails. Skip, allowed back presses and a missing YouTube app all close it the same way. Start,
 * skip and finish events are sent to Analytics under one category.
 */
package net.alvavex.try_me;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AdsActivity extends YouTubeBaseActivity implements
        View.OnClickListener,
        YouTubePlayer.OnInitializedListener {

    @Bind(R.id.youtube_view)
    YouTubePlayerView youTubePlayerView;
    @Bind(R.id.btn_skip_video)
    Button btnSkipVideo;
    @Bind(R.id.textview_timer_countdown)
    TextView textViewTimerCountdown;
    @Bind(R.id.textview_timer_skip)
    TextView textViewTimerSkip;

    /**
     * Set in onCreate. onDestroy clears it only while it still points to this object.
     */
    public static AdsActivity instance;
    private Utils utils;
    private User user;
    private Application mApplication;
    private YouTubePlayer mYouTubePlayer;
    private String youtubeID;
    /**
     * Starts false. It becomes true when the countdown finishes, the player reports an error, or
     * initialization fails. It is set back to false each time a video starts.
     */
    private boolean mCanClickBack;
    /**
     * The token from the launch intent. It is sent back in the verify-watched request body.
     */
    private String videoToken;
    private Tracker tracker;
    /**
     * Used both as the Analytics screen name and as the category of every event sent from this
     * activity.
     */
    private String trackerScreenName = "vdo view";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_ads);
        mApplication = (Application) getApplicationContext();
        tracker = mApplication.getDefaultTracker();
        tracker.setScreenName(trackerScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        user = new User(AdsActivity.this);
        utils = new Utils(AdsActivity.this);

        Bundle bundle = getIntent().getExtras();
        // Both values are read from the launch intent's extras.
        youtubeID = bundle.getString("youtubeID");
        videoToken = bundle.getString("videoToken");

        youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        // Fills the @Bind fields. It must run before btnSkipVideo is used on the next line.
        ButterKnife.bind(AdsActivity.this);

        btnSkipVideo.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.setCurrentActivity(AdsActivity.this);
        // Checks for the YouTube app by package name. Without it, the activity closes at once with
        // RESULT_OK.
        if (mApplication.isAppInstalled("com.google.android.youtube")) {
            // The first resume initializes the player. Later resumes reuse the player kept by
            // onInitializationSuccess and load the video again.
            if (mYouTubePlayer == null)
                youTubePlayerView.initialize(Application.YOUTUBE_API, AdsActivity.this);
            else
                mYouTubePlayer.loadVideo(youtubeID);

            // Hides the skip button on every resume, until the countdown ends or the player
            // reports an error.
            setSkipButtonVisible(false);
        }
        else {
            closeVideo();
        }
    }

    @Override
    protected void onPause() {
        mApplication.clearReference(AdsActivity.this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mApplication.clearReference(AdsActivity.this);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_skip_video) {
            sendTracker("skip", youtubeID, 1);
            closeVideo();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the video id across recreation. onRestoreInstanceState reads it back.
        savedInstanceState.putString("youtubeID", this.youtubeID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.youtubeID = savedInstanceState.getString("youtubeID");
    }

    @Override
    public void onBackPressed() {
        // Back is blocked until skip is available, and then leaves the way skip does.
        if (mCanClickBack)
            closeVideo();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRecovered) {
        mYouTubePlayer = youTubePlayer;
        // The player shows no controls, so the skip button is the only way to leave early once it
        // appears.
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
                sendTracker("start", youtubeID, 1);
                // Blocks back again when a video starts, including a reload after resume.
                mCanClickBack = false;
            }

            @Override
            public void onVideoEnded() {

                sendTracker("finish", youtubeID, 1);

                JSONObject jsonData = new JSONObject();
                try {
                    // The request body is {"videoToken": token}.
                    jsonData.put("videoToken", videoToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringEntity entity = TryMeRestClient.getEntity(jsonData.toString());
                // Both the success and failure handlers close with RESULT_OK, so the caller cannot
                // tell from the result whether the server recorded the watch.
                TryMeRestClient.post("v1.4/video/verify-watched", entity, user.getToken(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        closeVideo();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        closeVideo();
                    }
                });

            }

            @Override
            public void onError(YouTubePlayer.ErrorReason errorReason) {
                // On any player error, back and skip are both allowed so the user is not stuck.
                mCanClickBack = true;
                setSkipButtonVisible(true);
            }
        });

        mYouTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {

                // Runs for 8000 ms and ticks every 1000 ms, showing whole seconds by integer
                // division. For example, 5400 ms left shows "5". A new timer starts each time
                // onPlaying fires.
                new CountDownTimer(8000, 1000){

                    @Override
                    public void onTick(long millisUntilFinished) {
                        textViewTimerCountdown.setText(String.valueOf(millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // Hides both countdown labels and enables back and skip together.
                        textViewTimerSkip.setVisibility(View.GONE);
                        textViewTimerCountdown.setVisibility(View.GONE);
                        mCanClickBack = true;
                        setSkipButtonVisible(true);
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
        mYouTubePlayer.loadVideo(youtubeID);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

        // Recoverable setup errors show YouTube's dialog with request code 1. Other errors are
        // only logged, and the activity stays open; back closes it either way.
        mCanClickBack = true;
        if (youTubeInitializationResult.isUserRecoverableError()) {
            youTubeInitializationResult.getErrorDialog(this, 1).show();
        } else {
            utils.showLog(youTubeInitializationResult.toString());
        }

    }

    /**
     * The single exit path. It always sets RESULT_OK before finishing.
     */
    private void closeVideo() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so showing it later does not shift the
     * other views.
     */
    private void setSkipButtonVisible(boolean isVisible) {
        if (isVisible)
            btnSkipVideo.setVisibility(View.VISIBLE);
        else
            btnSkipVideo.setVisibility(View.INVISIBLE);
    }

    /**
     * The category is always trackerScreenName. The callers pass youtubeID as the label.
     */
    private void sendTracker(String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(trackerScreenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

}
