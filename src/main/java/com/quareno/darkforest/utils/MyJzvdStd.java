package com.quareno.darkforest.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.jzvd.JzvdStd;

import com.quareno.darkforest.R;

/**
 * The intro video player. Its fullscreen button is the mute toggle (the pages give it the
 * volume-off icon and open full screen through their own button); playback starts muted.
 */
public class MyJzvdStd extends JzvdStd {
    /**
     * Starts true, so the first playing state applies silence.
     */
    private boolean muted = true;

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // The fullscreen button never reaches the base class, so it never opens full screen here.
        if (v == fullscreenButton) {
            muted = !muted;
            applyVolume();
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
        // Volume is applied again each time playback starts, because a toggle made before the
        // player exists finds no handler and is dropped.
        applyVolume();
    }

    private void applyVolume() {
        if (mediaInterface != null) {
            mediaInterface.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
        fullscreenButton.setImageResource(muted ? R.drawable.ic_baseline_volume_off_24 : R.drawable.ic_volume_up_white_24dp);
    }
}
