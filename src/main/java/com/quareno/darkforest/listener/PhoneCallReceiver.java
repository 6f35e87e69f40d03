package com.quareno.darkforest.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quareno.darkforest.activity.StreamRoomActivity;

/**
 * Registered by the stream room for phone state changes. A ringing or answered call mutes the
 * stream and keeps the room socket open through the pause the call screen causes; when the call
 * ends the stream's sound comes back.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * The open stream room, set and cleared by the room itself.
     */
    public static StreamRoomActivity currentActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.e("onReceive", "phone " + state);
        // Broadcasts without a state, or a call while no room is open, change nothing.
        if (state == null || currentActivity == null) {
            return;
        }
        // Ringing and off-hook both mute. setActive(true) comes first so that the pause caused by
        // the call screen leaves the room socket open.
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            StreamRoomActivity.setActive(true);
            currentActivity.stopStream();
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // Idle is the end of a call. Any other state is ignored.
            currentActivity.stopSession();
        }
    }
}
