/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, not
 * served here): the Service base class the app's push receiver extends. No message arrives by
 * itself; whoever has a RemoteMessage (a test) calls onMessageReceived on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with each message sent to this install. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
