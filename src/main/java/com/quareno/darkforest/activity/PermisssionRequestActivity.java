package com.quareno.darkforest.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;

import java.util.ArrayList;
import java.util.List;

import darkforest.api.ApiClient;

/**
 * The launcher (splash): checks the network, asks for the permissions the rooms need, loads the
 * festival theme (code 30) and checks for an upgrade, then opens the login screen. A notification
 * starts it with the extras streameronline, streamersms, streamerservice and streameradmin, which
 * are handed on to LoginActivity.
 */
public class PermisssionRequestActivity extends AppCompatActivity {
    /**
     * The last created splash; the rest of the app calls isNetworkAvailable on it long after the
     * splash has finished.
     */
    private static PermisssionRequestActivity instance;
    /**
     * Identifies this request in the permission result.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * The extras a notification opens the app with, handed on from the splash to the login screen
     * and from there to MainActivity.
     */
    public static final String[] EXTRA_KEYS = {"streameronline", "streamersms", "streamerservice", "streameradmin"};
    private FirebaseAnalytics analytics;

    public static PermisssionRequestActivity getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Only an active network that is connected counts.
        return info != null && info.isConnected();
    }

    /**
     * True when camera, microphone and phone state (and notifications from Android 13) are granted;
     * otherwise asks for the missing ones and returns false.
     */
    public boolean checkPermissions(Activity activity) {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        // The notification permission is a runtime permission only from Android 13; below that it
        // is not asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only the missing permissions are requested; the answer arrives asynchronously, after
        // this has returned false.
        if (missing.size() == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        return false;
    }

    /**
     * Stores the festival key that every themed screen reads ("" for the plain layouts).
     */
    public void showFestivalLayout(String festival) {
        // apply writes to disk in the background, but readers of the same preferences see the new
        // key at once.
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("festival", festival).apply();
    }

    /**
     * The app is up to date: the login screen after the splash has been seen for 2 s.
     */
    public void goToLoginDelayed() {
        // The Handler posts to the calling thread's looper, so this must run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLoginActivity();
                // Finishing removes the splash, so Back from the login screen does not return to
                // it.
                finish();
            }
        }, 2000);
    }

    /**
     * A newer version exists: the stored upgrade text and the file name, with a button that opens
     * the download address; there is no way on to the login screen from here.
     */
    public void showUpdateDialog(final String file, final String url) {
        // With no stored upgrade text, the message is only a line break and the file name.
        String text = getSharedPreferences("darkforest", MODE_PRIVATE).getString("upgradeText", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.update_title)
                .setMessage(text + "\n" + file)
                .setCancelable(false)
                .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Whatever app handles the address opens it; the splash then closes.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        finish();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void startLoginActivity() {
        // The notification extras that started the splash go on to the login screen.
        startActivity(handOnExtras(getIntent(), new Intent(this, LoginActivity.class)));
    }

    /**
     * Copies those of the notification extras that from holds into to, and returns to.
     */
    static Intent handOnExtras(Intent from, Intent to) {
        for (String key : EXTRA_KEYS) {
            if (from.hasExtra(key)) {
                // Values are read and passed on as strings.
                to.putExtra(key, from.getStringExtra(key));
            }
        }
        return to;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permisssion_request);
        analytics = FirebaseAnalytics.getInstance(this);
        // Set before the network check, so the instance exists even when the splash leaves at
        // once.
        instance = this;

        // Offline there is nothing to load: straight to the login screen, as when the upgrade
        // server cannot be reached.
        if (!isNetworkAvailable(this)) {
            startLoginActivity();
            finish();
            return;
        }
        // The result is not awaited: the theme and the upgrade check load while the permission
        // prompt is showing.
        checkPermissions(this);
        ApiClient.loadFestival(this, this);
        ApiClient.checkUpgrade(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        // Logged on every resume, including the return from the permission prompt.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "啟動頁");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "PermisssionRequestActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
