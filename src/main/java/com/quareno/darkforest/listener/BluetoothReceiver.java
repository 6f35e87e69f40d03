package com.quareno.darkforest.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.quareno.darkforest.activity.StreamRoomActivity;

/**
 * Registered by the stream room for Bluetooth connects, disconnects and adapter state changes.
 * The room's sound goes to a connected Bluetooth headset and back to the speaker without one.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("onReceive", "bluetooth " + intent.getAction());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Every action leads to this same check, so the route follows whether a headset is
        // connected now, not which event arrived.
        if (StreamRoomActivity.isBluetoothHeadsetConnected()) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            // SCO is switched off before it is stopped, the reverse of the connect order above.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            // A wired headset keeps the sound off the speaker.
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }
    }
}
