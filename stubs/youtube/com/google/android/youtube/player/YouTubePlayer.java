// Stand-in for the YouTube Android Player API, written for this build only: the real library is
// not served by any registry. It plays nothing. It keeps only the members the app calls, and its
// player reports a video's loading, start, playing and end through the app's listeners.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    /**
     * Reports onLoading, onLoaded, onVideoStarted and onPlaying at once (posted on the main
     * looper), then onVideoEnded after a fixed length. Loading again starts over.
     */
    void loadVideo(String videoId);

    /**
     * Whatever gives out players (here only YouTubePlayerView).
     */
    interface Provider {
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {

        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {

        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    enum PlayerStyle {
        CHROMELESS
    }

    enum ErrorReason {
        NOT_PLAYABLE
    }
}
