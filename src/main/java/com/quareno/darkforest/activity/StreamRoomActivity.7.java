package com.quareno.darkforest.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;
import com.quareno.darkforest.listener.BluetoothReceiver;
import com.quareno.darkforest.listener.PhoneCallReceiver;
import com.quareno.darkforest.listener.PowerConnectionReceiver;
import com.quareno.darkforest.services.HeadsetMonitoringService;
import com.quareno.darkforest.services.MyFirebaseMessagingService;

import dev.sasikanth.colorsheet.ColorSheet;
import dev.sasikanth.colorsheet.utils.ColorSheetUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

import app.dialog.GiftAnimDialog;
import app.dialog.RoomGiftDialog;

import u.MediaController;
import u.Payload;

import v.StreamSession;

import w.InviteListener;
import w.RoomEventListener;
import w.RoomPresenter;

import z.RoomDialogHelper;

public class StreamRoomActivity extends AppCompatActivity implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {
    public static int activeCount = 0;
    public static long lastActionTime = 0L;
    public static EglBase eglBase = null;

    public static List chatMessages = new ArrayList();
    public static boolean isPortrait = true;
    public static boolean autoScaling = true;
    public static boolean isFullscreen, isDefaultLayout = true;

    public static String roomCode;
    private MediaController playerController;
    public static int screenWidth, screenHeight;
    public static boolean inCall;
    public int cameraLevel, micLevel;
    public static Map emojiMap = new HashMap();
    private static boolean initialized = true;
    public static long elapsedMillis, lastAudioTimestamp;
    public static int counter = 0;
    public ImageView previewImage;

    // When set, the next pause keeps the room socket open.
    private static boolean isActive = false;
    private static int networkStrikeCount = 0;
    private static Context appContext = null;

    private PowerConnectionReceiver powerReceiver;
    private PhoneCallReceiver phoneReceiver;
    private Intent batteryIntent;
    private BluetoothReceiver bluetoothReceiver;
    private static int shareActive = 0;

    private static ProgressDialog loadingDialog;
    private LinearLayout emojiPanel, inputPanel;
    private Boolean isEmojiShown, isKeyboardShown;
    private GridView emojiGrid;
    private RelativeLayout diceGamePanel, chatColorPanel, callPanel, cameraPanel, footerPanel, controlsPanel;
    private ImageView emojiButton, avatarImage, sendButton, cameraIcon, keyboardIcon, flashIcon, micIcon;
    private Button closeButton;
    private StreamRoomActivity self;
    private SurfaceViewRenderer localRenderer, remoteRenderer;
    private Payload streamClient;
    private RoomPresenter roomPresenter;
    private boolean ended = false;
    private TextView followLabel;
    private String avatarUrlText;
    private MediaPlayer player;
    private String roomId;
    private LottieAnimationView animation;
    private RoomDialogHelper chatClient;
    private ListView chatList;
    private boolean cameraOn2 = true;
    public RoomGiftDialog chatDialog;

    public boolean boastMode;
    private String avatarUrl;
    private String micState;
    private FirebaseAnalytics analytics;

    Handler clickHandler;
    Runnable clickRunnable;
    public Handler labelHandler;
    public Runnable labelRunnable;
    Handler focusHandler;
    Runnable refreshRunnable;
    public Handler timeoutHandler;
    public Runnable startRunnable;
    public Handler animHandler;
    public Runnable refreshTask;

    /**
     * Tells the room socket that the stream is ready, dismisses the loading dialog if there is
     * one, and then applies the starting audio state from cameraLevel.
     */
    public void startStreaming() {
        flashIcon.setVisibility(View.GONE);
        r.AppConstants.getSocket().send("{ \"code\":\"StreamReady\"}");
        if (loadingDialog != null)
            loadingDialog.dismiss();

        sendButton.setOnClickListener(createRefreshListener());

        focusHandler.postDelayed(refreshRunnable, 2000);
        Handler handler = new Handler(getMainLooper());
        // This runs on the main looper one second after StreamReady is sent and the refresh
        // runnable is scheduled. It builds the RoomPresenter and registers it as a system-settings
        // observer, which onDestroy unregisters only when roomPresenter is non-null.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setRoomSession(StreamRoomActivity.this, new RoomPresenter(getApplicationContext(), new Handler()));

                getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                        getMessageHandler(StreamRoomActivity.this));

                // cameraLevel holds the STREAM_MUSIC volume read in onCreate. When it is zero the
                // room starts muted: the stream is stopped, the voice-call volume is forced to 1
                // and the speaker is turned off. Otherwise audio is resumed and the speaker is
                // turned on.
                if (cameraLevel == 0) {
                    stopStream();
                    getMicButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_white_24dp));
                    getKeyboardButton(StreamRoomActivity.this).performClick();
                    setSpeakerEnabled(StreamRoomActivity.this, false);
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, AudioManager.FLAG_VIBRATE);
                } else {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Volume is set to one fifth of the music volume captured in onCreate, using
                    // integer division, so 14 becomes 2 and anything from 1 to 4 becomes 0. This
                    // branch only runs when cameraLevel is not zero.
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, cameraLevel / 5, AudioManager.FLAG_VIBRATE);
                    stopSession();
                    getMicButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_white_24dp));
                    setSpeakerEnabled(StreamRoomActivity.this, true);
                    getKeyboardButton(StreamRoomActivity.this).performClick();
                }
            }
        }, 1000L);
    }

    @Override
    public void onRoomJoined(long handle) {
        r.AppConstants.getSocket().send("{\"code\":\"room_joined\",\"publisher_id\":" + handle + "}");
    }

    /**
     * Asks for confirmation before sending a withdraw command for a viewer. The values are
     * concatenated into the JSON as they are, and nothing is sent if the dialog is cancelled.
     */
    public void showWithdrawDialog(int viewerUuid, int sysValue, int webValue, String nickname) {
        final int sys = sysValue;
        final int web = webValue;
        final int viewer_uuid = viewerUuid;
        String formattedMessage = String.format(getResources().getString(R.string.recycle_somebody_message),
                nickname);
        final Dialog dialog = new Dialog(this, R.style.RoomDialog);
        dialog.setContentView(R.layout.fragment_room_dialog);
        TextView dialog_text = (TextView) dialog.findViewById(R.id.textView1);
        dialog_text.setText(Html.fromHtml(formattedMessage));
        Button dialog_button_ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button dialog_button_cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);

        dialog_button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r.AppConstants.getSocket().send("{ \"code\": \"withdraw\", \"sys\": " + sys + ", \"web\":" + web
                        + ", \"viewer_uuid\": " + viewer_uuid + " }");
                dialog.cancel();
            }
        });

        dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    public void stopSession() {
        if (streamClient != null)
            streamClient.resumeAudio();
    }

    /**
     * This walks the list backwards so that removing an item does not shift the indices still to
     * be checked. Every entry matching all three ids is removed, not just the first one.
     */
    public void removeEntry(int userId, int typeId, int messageId) {
        app.adapter.ChatMessageAdapter adapter = (app.adapter.ChatMessageAdapter) chatList.getAdapter();
        List items = adapter.getItems();
        for (int i = items.size() - 1; i >= 0; --i) {
            if (((data.ChatMessage) items.get(i)).getUserId() == userId && ((data.ChatMessage) items.get(i)).getTypeId() == typeId
                    && ((data.ChatMessage) items.get(i)).getMessageId() == messageId) {
                items.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void sendWatchStream() {
        r.AppConstants.getSocket().send("{\"code\":\"watchStream\",\"handle\":" + StreamSession.handleId + ",\"session\":" + StreamSession.sessionId + "}");
    }

    public void closeGiftDialog(GiftAnimDialog dialog) {
        dialog.dismiss();
        isKeyboardShown = true;
    }

    public void showColorPicker() {
        ColorSheet colorSheet = new ColorSheet();
        final int colors[] = getResources().getIntArray(R.array.room_colors);
        final Function1 color = new Function1() {
            public final void onColorSelected(int c) {
                // The chosen color is stored as a hex string along with its integer value. invoke
                // adapts the Kotlin callback and returns Unit.
                setPendingCommand(StreamRoomActivity.this, ColorSheetUtils.INSTANCE.colorToHex(c));
                setSelectedPosition(StreamRoomActivity.this, Integer.valueOf(c));
            }

            @Override
            public Object invoke(Object value) {
                this.onColorSelected(((Number) value).intValue());
                return Unit.INSTANCE;
            }
        };

        chatColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorSheet.cornerRadius(8);
                colorSheet.colorPicker(colors, getPageIndex(StreamRoomActivity.this),
                        getKeyboardShown(StreamRoomActivity.this), color)
                        .show(getSupportFragmentManager());
            }
        });
    }

    /**
     * Sets the voice-call volume to a / b and swaps the speaker icon to match.
     */
    public void setVolume(int a, int b) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A zero level mutes the room by stopping the stream and pinning the voice-call volume to
        // 1. cameraOn2 records which branch ran. The icon is changed through runOnUiThread, so
        // this method can be called from any thread.
        if (a == 0) {
            stopStream();
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, AudioManager.FLAG_VIBRATE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMicButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_white_24dp));
                }
            });
            cameraOn2 = false;

        } else {
            stopSession();
            // b must be non-zero or this division throws ArithmeticException. The result is
            // truncated, so with a=14 and b=5 the voice-call volume becomes 2.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, a / b, AudioManager.FLAG_VIBRATE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMicButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_white_24dp));
                }
            });
            cameraOn2 = true;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super.onBackPressed runs first, which normally finishes the activity. In this method,
        // isEmojiShown being true means the emoji picker is hidden, so a back press only prompts
        // to leave when the picker is already closed.
        if (isEmojiShown) {
            showLeaveDialog();
        } else {
            emojiGrid.setVisibility(View.GONE);
            inputPanel.setVisibility(View.GONE);
            emojiButton.setImageDrawable(getDrawable(R.drawable.ic_mood_black_24dp));
            isEmojiShown = true;
            chatList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isDefaultLayout = true;
            isFullscreen = false;
            // Both strings are parsed as integers, so this throws NumberFormatException if either
            // one is null or not numeric. The first branch gives the remote view nearly the full
            // screen height, minus 100 px. The second uses a 4:3 box, so a 1080 px width gives a
            // height of 810 px.
            if (Integer.parseInt(micState) > Integer.parseInt(avatarUrl)) {
                localRenderer.setOnTouchListener(createDragTouchListener());
                localRenderer.requestLayout();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(220));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.setMargins(0, 0, dpToPx(16), dpToPx(8));
                localRenderer.setLayoutParams(params);
                isPortrait = true;

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                height = height - 100;

                RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(width, height);
                relLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                relLayoutParam.setMargins(0, 0, 0, 0);
                remoteRenderer.setLayoutParams(relLayoutParam);
            } else {
                localRenderer.setOnTouchListener(createDragTouchListener());
                localRenderer.requestLayout();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(150), dpToPx(220));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.setMargins(0, 0, dpToPx(16), dpToPx(8));
                localRenderer.setLayoutParams(params);

                if (autoScaling) {
                    isPortrait = true;
                } else {
                    isPortrait = false;
                }
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                double ratio = 0.75;
                width = (int) (width * ratio);

                RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(size.x, width);
                relLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                relLayoutParam.setMargins(0, 0, 0, 0);
                remoteRenderer.setLayoutParams(relLayoutParam);
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the local preview stops being draggable and becomes 220x150 dp instead
            // of 150x220 dp. The call panel is then clicked so the remote layout is applied.
            isDefaultLayout = false;

            localRenderer.setOnTouchListener(null);
            localRenderer.requestLayout();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(220), dpToPx(150));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.setMargins(0, 0, dpToPx(16), dpToPx(8));
            localRenderer.setLayoutParams(params);

            if (autoScaling) {
                isPortrait = false;
                isFullscreen = true;
            } else {
                isPortrait = false;
                isFullscreen = false;
            }

            remoteRenderer.requestLayout();
            callPanel.performClick();
        }

        // An auto-scaling notice is added to the chat after every orientation change, including
        // orientations other than portrait and landscape.
        addChatMessage(getResources().getString(R.string.auto_scaling), 100, 0, 0, 0, "", "", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These properties are set before super.onCreate so that sockets opened from this point
        // use the IPv4 stack.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        System.setProperty("java.net.preferIPv4Stack", "true");
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The starting voice-call and music volumes are saved here so onDestroy can restore them.
        // startStreaming and setVolume change the voice-call volume while the room is open.
        micLevel = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        cameraLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Much of the state is static, so it is reset on every creation. Values left over from an
        // earlier instance would otherwise carry into this room.
        appContext = this;
        eglBase = org.webrtc.o.b();
        activeCount = 0;
        lastActionTime = 0L;
        MyFirebaseMessagingService.currentActivity = this;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        shareActive = 0;
        self = this;
        chatMessages.clear();
        initialized = true;

        powerReceiver = new PowerConnectionReceiver();
        PhoneCallReceiver.currentActivity = this;
        phoneReceiver = new PhoneCallReceiver();
        batteryIntent = new Intent(this, HeadsetMonitoringService.class);

        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        btFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        btFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(bluetoothReceiver, btFilter);

        IntentFilter powerFilter = new IntentFilter();
        powerFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        powerFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        registerReceiver(powerReceiver, powerFilter);

        IntentFilter callFilter = new IntentFilter();
        registerReceiver(phoneReceiver, callFilter);

        startService(batteryIntent);

        // Passing a null receiver returns the sticky battery broadcast without registering
        // anything, so nothing here needs unregistering.
        Intent batteryStatus = registerReceiver(null,
                new IntentFilter("android.intent.action.BATTERY_CHANGED"));

        int chargeStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || chargeStatus == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlugged == BatteryManager.BATTERY_PLUGGED_USB;

        // When the device is charging over USB, the flag is cleared so that the next pause closes
        // the room socket.
        if (isCharging && usbCharge) {
            isActive = false;
        }

        analytics = FirebaseAnalytics.getInstance(this);
        onRoomModeChanged(getIntent().getStringExtra("mode"));
    }

    @Override
    protected void onDestroy() {
        stopLabelCycle();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The voice-call and music volumes saved in onCreate are restored, and the audio mode is
        // set to ringtone.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, micLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cameraLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        MyFirebaseMessagingService.currentActivity = null;
        isPortrait = true;
        autoScaling = true;
        isFullscreen = false;
        isDefaultLayout = true;
        // The socket is cleared before teardown. Any later send through r.AppConstants.getSocket()
        // would see null until a new socket is set.
        r.AppConstants.setSocket(null);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(phoneReceiver);
        PhoneCallReceiver.currentActivity = null;
        unregisterReceiver(bluetoothReceiver);
        stopService(batteryIntent);
        shareActive = 0;
        if (streamClient != null && streamClient.isConnected()) {
            streamClient.disconnect();
        }

        // The peer connection is closed before it is set to null so that the native resources are
        // released first.
        if (streamClient != null && streamClient.getPublisher() != null && streamClient.getPublisher().getPeerConnection() != null) {
            streamClient.getPublisher().getPeerConnection().close();
            streamClient.getPublisher().setPeerConnection(null);
        }

        if (playerController != null && playerController.getSubscriber() != null) {
            playerController.getSubscriber().dispose();
            playerController.getSubscriber().setPeerConnection(null);
        }

        labelHandler.removeCallbacks(labelRunnable);
        timeoutHandler.removeCallbacks(startRunnable);
        animHandler.removeCallbacks(refreshTask);
        focusHandler.removeCallbacks(refreshRunnable);
        clickHandler.removeCallbacks(clickRunnable);

        cancelScheduledTask();

        cancelTimeout();

        StreamSession.serverUrl = null;
        StreamSession.handleId = 0L;
        StreamSession.sessionId = 0L;

        if (roomPresenter != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(roomPresenter);
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Both renderers are released after the peer connections are closed.
        localRenderer.release();
        remoteRenderer.release();
        streamClient = null;
        playerController = null;

        ended = false;

        if (chatClient != null)
            chatClient.release();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("onReceive", "" + isActive);

        // isActive is a one-shot flag. When it is set, this pause keeps the room socket open and
        // clears the flag, so the next pause closes the socket with normal-closure code 1000.
        if (!isActive) {
            r.AppConstants.getSocket().close(1000, "離開聊天室");
        } else {
            isActive = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "聊天室-" + getIntent().getStringExtra("nick"));
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "StreamRoomActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void showGiftDialog(String message) {
        isKeyboardShown = Boolean.FALSE;
        GiftAnimDialog dialog = new GiftAnimDialog();
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setCallback(this);
        dialog.show(getFragmentManager(), "giftFragment");
    }

    public void showEnvelope() {
        (player = MediaPlayer.create(getApplicationContext(), R.raw.text_7f9aa0ac)).setLooping(false);
        player.start();
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500L, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500L);
                }
            }
        });
        addChatMessage(getResources().getString(R.string.envelope_appear), 100, 0, 0, 0, "", "", "");
        // Random position of the envelope as a fraction of the screen size
        final double offsetX = computeSizeValue(1, 7) / 10.0;
        final double offsetY = computeSizeValue(2, 5) / 10.0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLoadingAnimation(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                getLoadingAnimation(StreamRoomActivity.this).setTranslationX((float) (screenWidth * offsetX));
                getLoadingAnimation(StreamRoomActivity.this).setTranslationY((float) (screenHeight * offsetY));
            }
        });
    }

    /**
     * Handles the room WebSocket. A server-initiated close ends the activity. Text frames are
     * handled on the main thread, and binary frames, open events and failures are ignored.
     */
    private final class RoomSocketListener extends WebSocketListener {
        String token;

        public void setToken(String token) {
            this.token = token;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // The close is echoed back with code 1000. closeStatus 2 and the close reason are
            // stored before the activity finishes.
            webSocket.close(1000, null);
            r.AppConstants.closeStatus = 2;
            r.AppConstants.closeReason = reason;
            finish();
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            final WebSocket socket = webSocket;
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onSocketMessage(socket, text);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        }
    }
}
