// Stand-in for the YouTube Android Player API, written for this build only: the real library is
// not served by any registry. It plays nothing. Only the members the app calls are here.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Why a YouTubePlayerView could not give a player. The only failure here is a missing YouTube
 * app, which the user can mend by installing it.
 */
public enum YouTubeInitializationResult {

    SUCCESS,
    SERVICE_MISSING;

    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /**
     * A dialog that says the YouTube app is needed. Null when there is nothing to recover.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        if (!isUserRecoverableError()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("This video needs the YouTube app.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
