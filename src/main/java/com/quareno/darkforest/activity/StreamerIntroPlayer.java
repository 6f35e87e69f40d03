/*
 * Plays a streamer's intro video from the static introUrl, with a close button that finishes the
 * screen.
 */
package com.quareno.darkforest.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.Jzvd;

import com.quareno.darkforest.R;
import com.quareno.darkforest.utils.JZMediaExo;
import com.quareno.darkforest.utils.MyJzvdStd;

public class StreamerIntroPlayer extends AppCompatActivity {

    /**
     * Must be set before this screen starts. An empty value skips player setup, so nothing plays.
     */
    public static String introUrl = "";
    private MyJzvdStd videoPlayer;
    private ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_player);

        closeButton = (ImageView) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoPlayer = (MyJzvdStd) findViewById(R.id.jz_video);

        if (introUrl.length() > 0) {
            // Sets up JZMediaExo as the playback engine, swaps the fullscreen icon for a
            // volume-off one and hides the title before starting.
            videoPlayer.setUp(introUrl, "Intro", 0, JZMediaExo.class);
            videoPlayer.fullscreenButton.setImageResource(R.drawable.ic_baseline_volume_off_24);
            videoPlayer.titleTextView.setVisibility(View.GONE);
            videoPlayer.startVideo();
            videoPlayer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases every player when the screen pauses. Playback only starts in onCreate, so
        // coming back to this screen does not restart it.
        Jzvd.releaseAllVideos();
    }

}
