package com.quareno.darkforest.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quareno.darkforest.activity.StreamRoomActivity;

/**
 * Registered by the stream room for power connects and disconnects. Plugging in can bring up a
 * system screen over the room, so the pause that follows keeps the room socket open; unplugging
 * clears that again.
 */
public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("onReceive", "power " + intent.getAction());
        // The flag is raised on plugging in, before a system screen can pause the room. Unplugging
        // lowers it, and other actions leave it as it is.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            StreamRoomActivity.setActive(true);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            StreamRoomActivity.setActive(false);
        }
    }
}
