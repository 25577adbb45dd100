// Stand-in for the YouTube Android Player API, written for this build only: the real library is
// not served by any registry. It plays nothing: the view stays black, and its player only reports
// a video's loading, start, playing and end through the app's listeners, on the main looper.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Gives out a player after checking that the YouTube app is installed, and reports the result to
 * the listener on the main looper. It registers itself with an enclosing YouTubeBaseActivity, so
 * that activity's pause and destroy reach the player. Each loadVideo, pause or release bumps a run
 * counter, and the queued callbacks compare against it, so events from an older run are dropped.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /**
     * How long every video "plays", on the main looper's clock.
     */
    public static final long VIDEO_LENGTH_MILLIS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player player;

    public YouTubePlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Reports, posted on the main looper, a new player to onInitializationSuccess, or
     * SERVICE_MISSING to onInitializationFailure when the YouTube app is not installed.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        YouTubeBaseActivity activity = findActivity(getContext());
        if (activity != null) {
            activity.addPlayerView(this);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isYouTubeInstalled()) {
                    listener.onInitializationFailure(YouTubePlayerView.this,
                            YouTubeInitializationResult.SERVICE_MISSING);
                    return;
                }
                releasePlayer();
                player = new Player();
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Called when the activity is destroyed: a pending initialization is dropped too.
     */
    void destroy() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private boolean isYouTubeInstalled() {
        try {
            getContext().getPackageManager().getPackageInfo(YouTubeInitializationResult.YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static YouTubeBaseActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof YouTubeBaseActivity) {
                return (YouTubeBaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Plays nothing. Each loadVideo starts a new run of events; pause and release drop the run
     * in progress.
     */
    private static final class Player implements YouTubePlayer {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private int run;
        private boolean playing;
        private boolean released;

        /**
         * The style is ignored in this stub, unlike the library, where CHROMELESS hides the
         * player's controls.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void loadVideo(final String videoId) {
            handler.removeCallbacksAndMessages(null);
            playing = false;
            final int thisRun = ++run;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent(thisRun) && stateListener != null) {
                        stateListener.onLoading();
                    }
                    if (videoId == null || videoId.length() == 0) {
                        if (isCurrent(thisRun) && stateListener != null) {
                            stateListener.onError(ErrorReason.NOT_PLAYABLE);
                        }
                        return;
                    }
                    if (isCurrent(thisRun) && stateListener != null) {
                        stateListener.onLoaded(videoId);
                    }
                    if (isCurrent(thisRun) && stateListener != null) {
                        stateListener.onVideoStarted();
                    }
                    if (isCurrent(thisRun)) {
                        playing = true;
                        if (playbackListener != null) {
                            playbackListener.onPlaying();
                        }
                    }
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent(thisRun) && playing) {
                        playing = false;
                        if (stateListener != null) {
                            stateListener.onVideoEnded();
                        }
                    }
                }
            }, VIDEO_LENGTH_MILLIS);
        }

        void pause() {
            handler.removeCallbacksAndMessages(null);
            run++;
            if (playing) {
                playing = false;
                if (playbackListener != null) {
                    playbackListener.onPaused();
                }
            }
        }

        void release() {
            handler.removeCallbacksAndMessages(null);
            run++;
            playing = false;
            released = true;
            stateListener = null;
            playbackListener = null;
        }

        private boolean isCurrent(int thisRun) {
            return !released && thisRun == run;
        }
    }
}
