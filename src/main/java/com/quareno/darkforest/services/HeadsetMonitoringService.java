package com.quareno.darkforest.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs while a stream room is open (the room starts and stops it). Plugging a wired headset in
 * takes the room's sound off the speaker; pulling it out puts it back.
 */
public class HeadsetMonitoringService extends Service {

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "state" is 1 when a headset is plugged in and 0 when it is pulled out.
            int state = intent.getIntExtra("state", -1);
            Log.e("onReceive", "headset " + state);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Any other value, including the -1 default for a missing extra, leaves the speaker as
            // it is.
            if (state == 1) {
                audioManager.setSpeakerphoneOn(false);
            } else if (state == 0) {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the current plug state arrives at
        // registration. onDestroy unregisters this same instance.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted after its process is killed. The room starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(headsetReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound.
        return null;
    }
}
