// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not served by any registry).
// A plain stand-in that plays nothing: it only shows the id of the video it was asked to load.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private TextView textView;
    private String videoId;

    public YouTubePlayerSupportFragment() {
    }

    /** Reports success at once with a player that shows the loaded video id. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayer player = new YouTubePlayer() {
            @Override
            public void loadVideo(String id) {
                videoId = id;
                showVideoId();
            }
        };
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        textView.setGravity(Gravity.CENTER);
        showVideoId();
        return textView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        textView = null;
    }

    private void showVideoId() {
        if (textView != null && videoId != null) {
            textView.setText(videoId);
        }
    }
}
