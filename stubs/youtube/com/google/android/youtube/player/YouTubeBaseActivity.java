// Stand-in for the YouTube Android Player API, written for this build only: the real library is
// not served by any registry. It plays nothing. Only the members the app calls are here.
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity that hosts YouTubePlayerViews. Its players pause when it pauses (the pending end of
 * a video is dropped) and are released when it is destroyed, so no listener fires on a gone screen.
 */
public class YouTubeBaseActivity extends Activity {

    private final List<YouTubePlayerView> playerViews = new ArrayList<YouTubePlayerView>();

    void addPlayerView(YouTubePlayerView view) {
        if (!playerViews.contains(view)) {
            playerViews.add(view);
        }
    }

    @Override
    protected void onPause() {
        for (YouTubePlayerView view : playerViews) {
            view.pausePlayer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (YouTubePlayerView view : playerViews) {
            view.destroy();
        }
        playerViews.clear();
        super.onDestroy();
    }
}
