// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served by any registry): only the members this app calls.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    INTERNAL_ERROR;

    /** A plain dialog naming the result; requestCode is unused. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("YouTube player")
                .setMessage("The YouTube player could not start: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
