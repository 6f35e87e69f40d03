package com.quareno.darkforest.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each push message into a notification that opens the launcher with the message's extras
 * (streameronline, streamersms, streamerservice, streameradmin: JSON strings the main screen
 * reads). The data map holds the notification's "title" and "body" and one or more of those four
 * keys.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "darkforest";

    /**
     * True while MainActivity shows its message tab; a new message then reloads that list.
     */
    public static boolean messageTabActive = false;
    /**
     * The conversation or room screen while one is open (set and cleared by those screens).
     */
    public static Activity currentActivity;
    /**
     * Ids of the posted message notifications per partner ("no" of streamersms), so that opening
     * that conversation cancels them.
     */
    public static Map<String, List<Integer>> pendingNotificationIds = new HashMap<String, List<Integer>>();
    /**
     * Reassigned on every message, and null until the first one.
     */
    public static NotificationManagerCompat notificationManager;
    /**
     * Counts from 1 in each process, and each posted notification takes the next value.
     */
    private static int nextNotificationId = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Only keys from EXTRA_KEYS that the message carries are copied. A key without an entry is
        // left off rather than put as null.
        Intent intent = new Intent(this, PermisssionRequestActivity.class);
        // NEW_TASK is needed because a service, not an activity, starts it. CLEAR_TOP reuses an
        // open instance and finishes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (String key : PermisssionRequestActivity.EXTRA_KEYS) {
            if (data.containsKey(key)) {
                intent.putExtra(key, data.get(key));
            }
        }
        int notificationId = nextNotificationId++;
        // The id is also the request code, so every notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationManager = NotificationManagerCompat.from(this);
        // Channels exist only from API 26. Creating the same id again keeps the existing channel
        // and the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getResources().getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A missing "title" or "body" leaves that line empty.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_textsms_white_24dp)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, builder.build());

        // Only conversation messages are tracked per partner and reload the message tab.
        if (data.containsKey("streamersms")) {
            try {
                // If streamersms is not JSON or has no "no", the error is logged; the notification
                // is already posted but is not tracked.
                String partnerNo = new JSONObject(data.get("streamersms")).getString("no");
                if (!pendingNotificationIds.containsKey(partnerNo)) {
                    pendingNotificationIds.put(partnerNo, new ArrayList<Integer>());
                }
                pendingNotificationIds.get(partnerNo).add(notificationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // FCM calls onMessageReceived off the main thread, so the reload is posted to the UI
            // thread.
            if (messageTabActive && MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.instance.showMessageTabFromIntent();
                    }
                });
            }
        }
    }
}
