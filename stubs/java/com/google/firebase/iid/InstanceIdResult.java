/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID, not served here):
 * the result of FirebaseInstanceId.getInstanceId(), of which the app reads only the token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
