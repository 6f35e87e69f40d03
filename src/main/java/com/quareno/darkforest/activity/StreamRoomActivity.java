package com.quareno.darkforest.activity;

import abak.tr.com.boxedverticalseekbar.BoxedVertical;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;
import com.quareno.darkforest.listener.BluetoothReceiver;
import com.quareno.darkforest.listener.PhoneCallReceiver;
import com.quareno.darkforest.listener.PowerConnectionReceiver;
import app.dialog.RoomGiftDialog;
import app.dialog.RoomState;
import darkforest.api.ApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import net.AppConstants;
import rtc.MediaController;
import rtc.Payload;
import session.InviteListener;
import session.RoomEventListener;
import session.RoomPresenter;
import dialog.RoomDialogHelper;

public class StreamRoomActivity extends AppCompatActivity implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {

    /**
     * These static fields are shared by every instance of the activity and outlive it. They keep
     * their values between room sessions unless they are reset explicitly.
     */
    public static boolean isPortrait = true;
    public static boolean autoScaling = true;
    public static boolean isFullscreen = false;
    public static boolean isDefaultLayout = true;
    public static boolean inCall = false;

    public static long lastAudioTimestamp = 0;
    public static long elapsedMillis = 0;
    public static int frameCount = 0;
    public static int dropCount = 0;
    public static AudioManager audioManager;
    public static String roomName, roomCode, chatToken, roomTitle;
    public static int screenWidth, screenHeight;
    public static List chatMessages = new ArrayList();
    public static Map nickToUuid = new HashMap();
    public static Map emojiMap = new HashMap();
    public static int counter = 0;
    public static List pendingMessages = new ArrayList();
    private static boolean isActive = false;
    /**
     * Starts as true, unlike the other static state flags.
     */
    private static boolean initialized = true;
    private static int shareActive = 0;
    private static ProgressDialog loadingDialog;
    private static int networkStrikeCount = 0;
    public static int activeCount = 0;
    public static long lastActionTime = 0;
    public static boolean isGiftOpen = false;
    public static boolean autoScalingEnabled = false;
    public static int[] scaleSizes = new int[0];
    private static Context appContext = null;
    public static EglBase eglBase = null;

    final static String[] emojis = {"\uD83D\uDE00", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE01", "\uD83D\uDE06", "\uD83D\uDE05", "\uD83D\uDE02", "\uD83E\uDD23", "\uD83D\uDE07", "\uD83D\uDE09"
            , "\uD83D\uDE0A", "\uD83D\uDE42", "\uD83D\uDE43", "\uD83D\uDE0B", "\uD83D\uDE0C", "\uD83D\uDE0D", "\uD83E\uDD70", "\uD83D\uDE18", "\uD83D\uDE17", "\uD83D\uDE19", "\uD83D\uDE1A", "\uD83E\uDD2A", "\uD83D\uDE1C", "\uD83D\uDE1D"
            , "\uD83D\uDE1B", "\uD83E\uDD11", "\uD83D\uDE0E", "\uD83E\uDD13", "\uD83E\uDDD0", "\uD83E\uDD20", "\uD83E\uDD73", "\uD83E\uDD17", "\uD83E\uDD21", "\uD83D\uDE0F", "\uD83D\uDE36", "\uD83D\uDE10", "\uD83D\uDE11", "\uD83D\uDE12"
            , "\uD83D\uDE44", "\uD83E\uDD28", "\uD83E\uDD14", "\uD83E\uDD2B", "\uD83E\uDD2D", "\uD83E\uDD25", "\uD83D\uDE33", "\uD83D\uDE1E", "\uD83D\uDE1F", "\uD83D\uDE20", "\uD83D\uDE21", "\uD83E\uDD2C", "\uD83D\uDE14"
            , "\uD83D\uDE15", "\uD83D\uDE41", "\uD83D\uDE2C", "\uD83E\uDD7A", "\uD83D\uDE23", "\uD83D\uDE16", "\uD83D\uDE2B", "\uD83D\uDE29", "\uD83D\uDE24", "\uD83D\uDE2E", "\uD83D\uDE31", "\uD83D\uDE28", "\uD83D\uDE30", "\uD83D\uDE2F"
            , "\uD83D\uDE26", "\uD83D\uDE27", "\uD83D\uDE22", "\uD83D\uDE25", "\uD83D\uDE2A", "\uD83E\uDD24", "\uD83D\uDE13", "\uD83D\uDE2D", "\uD83E\uDD29", "\uD83D\uDE35", "\uD83E\uDD74", "\uD83D\uDE32", "\uD83E\uDD2F", "\uD83E\uDD10"
            , "\uD83D\uDE37", "\uD83E\uDD15", "\uD83E\uDD12", "\uD83E\uDD2E", "\uD83E\uDD22", "\uD83E\uDD27", "\uD83E\uDD75", "\uD83E\uDD76", "\uD83D\uDE34"};
    private ListView chatList;
    private RelativeLayout bottomPanel;
    private EditText chatInput;
    private RelativeLayout cameraPanel;
    private ScrollView chatScroll;
    private RelativeLayout bottomPanel2;
    private TextView countdownText;
    private RelativeLayout bottomLeftPanel;
    private TextView statusText;
    private RelativeLayout bottomRightPanel;
    private TextView countText;
    private RelativeLayout chatTextArea;
    private TextView infoText;
    private RelativeLayout diceGamePanel;
    private TextView followText;
    public RelativeLayout bottomPanel3;
    private TextView hintView;
    private SwitchCompat memberCamSwitch;
    private TextView countLabel;
    private SwitchCompat cameraSwitch;
    private TextView followLabel;
    private GridView emojiGrid;
    private TextView coinText;
    private MediaPlayer player;
    private TextView chatCountText;
    private ImageView sendButton;
    private ImageView giftButton;
    private ImageView avatarView;
    private ImageView avatarImage;
    private ImageView statusIcon;
    private ImageView emojiButton;
    private PowerConnectionReceiver powerReceiver;
    private ImageView cameraIcon;
    private PhoneCallReceiver phoneReceiver;
    private ImageView emojiIcon;
    private Intent batteryIntent;
    private ImageView audioImage;
    private BluetoothReceiver bluetoothReceiver;
    private ImageView notifyAudioImage;
    private RoomPresenter roomSession;
    private ImageView camImage;
    private FirebaseAnalytics analytics;
    private ImageView cameraButton;
    private ImageView micIcon;
    private StreamRoomActivity self;
    private ImageView flashIcon;
    private String roomId;
    private LinearLayout emojiPanel;
    public String roomId2;
    private LinearLayout inputPanel;
    private TextView headerLabel;
    public String anchorName;
    private LinearLayout bottomLayout;
    private TextView subHeaderLabel;
    public String anchorUuid;
    private LinearLayout emojiLayout;
    private TextView footerLabel;
    private Payload streamClient;
    private LinearLayout extraLayout;
    private TextView noteLabel;
    private MediaController playerController;
    private BoxedVertical boxedSeekBar;
    private ImageView bellIcon;
    public ImageView previewImage;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private LottieAnimationView animationView;
    private LottieAnimationView animation;
    private String avatarUrlText;
    public int countdownValue;
    public int multiPoint;
    public TextToSpeech textToSpeech;
    public int brightnessLevel;
    private RoomDialogHelper chatClient;
    public int micLevel;
    private Button closeButton;
    public int cameraLevel;
    private RelativeLayout topPanel;
    private RelativeLayout bottomPanel4;
    private RelativeLayout callPanel;
    private RelativeLayout chatColorPanel;
    private RelativeLayout bottomBarPanel;
    private RelativeLayout footerPanel;
    private RelativeLayout controlsPanel;
    private RelativeLayout memberMicPanel;
    private float scaleRatio = 0f;
    private boolean ended = false;
    private boolean cameraOn = false;
    private boolean isPrivateTalk = false;
    private boolean cameraOn2 = true;
    private boolean isChatVisible = true;
    private boolean isStreamShown = false;
    private boolean actionsEnabled = true;
    private boolean isActive2 = true;
    private boolean handRaised = true;
    private boolean videoPending = false;
    private List chatMessages2 = new ArrayList();
    private List emojiList = new ArrayList();
    private RoomState callState = new RoomState();
    public Map extras = new HashMap();
    /**
     * -1 means no page has been selected yet.
     */
    private Integer pageIndex = -1;
    private Boolean falseFlag = false;
    private Boolean isEmojiShown = true;
    private Boolean cameraFlag = false;
    private Boolean isKeyboardShown = true;
    private Boolean isWatching = true;
    private String chatColor = "#FFFFFF";
    public boolean isCamEnabled = false;
    public boolean audioEnabled = false;
    public boolean isPrivateMode = false;
    private String micState = "0";
    private String avatarUrl = "0";
    private String emptyText = "";
    public RoomGiftDialog roomGiftDialog = new RoomGiftDialog();
    public boolean chatEnabled = true;
    public boolean hasJoined = false;
    public boolean canSpeak = true;
    public int countdownSeconds = 0;
    private boolean isFinishing = false;
    public boolean diceGameActive = false;
    public boolean boastReady = false;
    public boolean boastMode = false;
    private int[] counters = new int[5];
    Handler clickHandler = new Handler();
    Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            // Counts down once per second and reschedules itself only while the value is non-zero.
            // When it reaches zero the left controls are hidden and the loop stops. If
            // countdownSeconds starts at 0 or below, the first tick makes it negative, so the loop
            // never ends on its own.
            countdownSeconds--;
            getGiftLabel(StreamRoomActivity.this).setText("" + countdownSeconds);
            if (countdownSeconds != 0) {
                clickHandler.postDelayed(clickRunnable, 1000);
            } else {
                getLeftControls(StreamRoomActivity.this).setVisibility(View.GONE);
            }
        }
    };
    Handler hideHandler = new Handler();
    Runnable hideRunnable2 = new Runnable() {
        @Override
        public void run() {
            // Slides the top overlay up by its own height and fades it out over 700 ms. The emoji
            // panel is pushed down by its height plus 500 px so it ends fully off screen, and
            // actions are then disabled until something sets them back on.
            getOverlayOne(StreamRoomActivity.this).animate().alpha(0.0F).translationY((float)(-getOverlayOne(StreamRoomActivity.this).getHeight())).setDuration(700L);
            getEmojiPanel(StreamRoomActivity.this).animate().alpha(0.0F).translationY((float)getEmojiPanel(StreamRoomActivity.this).getHeight()+500).setDuration(700L);
            setActionsEnabled(StreamRoomActivity.this, false);
        }
    };
    Handler hideHandler2 = new Handler();
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides only the top overlay, leaving the emoji panel and the action flag untouched.
            getOverlayOne(StreamRoomActivity.this).animate().alpha(0.0F).translationY((float)(-getOverlayOne(StreamRoomActivity.this).getHeight())).setDuration(700L);
        }
    };
    Handler refreshHandler = new Handler();
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports video stats and reposts itself every 60 s until refreshHandler's callbacks
            // are removed.
            reportVideoStats();
            refreshHandler.postDelayed(this, 60000);
        }
    };
    public Handler labelHandler = new Handler();
    public Runnable labelRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The label is moved to a new computed position on every tick. The width bound
                // subtracts a fixed 280, and the height bound subtracts the label's measured
                // height, so it is measured after its first layout.
                params.leftMargin = computeSize(StreamRoomActivity.this, 50, screenWidth - 280);
                params.topMargin = computeSize(StreamRoomActivity.this, 50, screenHeight - getTitleText(StreamRoomActivity.this).getMeasuredHeight());
                getTitleText(StreamRoomActivity.this).setLayoutParams(params);
                // Alternates the label text every 3 s between anchorUuid (even counter) and
                // anchorName (odd counter). For example, counter 0 shows the uuid, 1 the name, 2
                // the uuid again. counter is static, so the sequence continues across instances of
                // this activity.
                if (counter % 2 == 0)
                    getTitleText(StreamRoomActivity.this).setText(StreamRoomActivity.this.anchorUuid);
                else
                    getTitleText(StreamRoomActivity.this).setText(StreamRoomActivity.this.anchorName);
                // The next run is scheduled before counter is incremented. If anything above
                // throws, the catch swallows it and the cycle stops because nothing is reposted.
                labelHandler.postDelayed(this, 3000);
                counter++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Handler timeoutHandler = new Handler();
    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Reposting happens before the send, so a failing send does not stop the 60 s
                // watermark request cycle.
                timeoutHandler.postDelayed(this, 60000);
                AppConstants.getSocket().send("{\"code\": \"getWaterMark\"}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Handler exitHandler = new Handler();
    public Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // exitFlag is set before finish() so code reading AppConstants afterwards can tell
            // this exit apart from other finishes.
            AppConstants.exitFlag = 1;
            finish();
        }
    };

    /**
     * Returns avatarUrlText.
     */
    static String getStreamKey(StreamRoomActivity a) {
        return a.avatarUrlText;
    }

    static void setVideoPending(StreamRoomActivity a, boolean b) {
        a.videoPending = b;
    }

    public Handler animHandler = new Handler();
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Polls network quality every 2 s. The repost comes after the check, so an
                // exception stops the polling.
                checkNetworkQuality();
                animHandler.postDelayed(this, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Handler controlHandler = new Handler();
    public Runnable controlTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs autoScale once per post; unlike the other tasks it never reschedules
                // itself.
                autoScale();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Handler syncHandler = new Handler();
    Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the application context so the sync call does not depend on this activity's
            // context. The activity is still passed as the callback target.
            ApiClient.syncRoom(getApplicationContext(), StreamRoomActivity.this);
        }
    };
    Handler finishHandler = new Handler();
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    static Button getLeaveButton(StreamRoomActivity a) { return a.closeButton; }

    static void setRoomSession(StreamRoomActivity a, RoomPresenter session) { a.roomSession = session; }

    private View.OnClickListener createLeaveClickListener() { return view -> showLeaveDialog(); }

    private void stopLabelCycle() { labelHandler.removeCallbacks(labelRunnable); }

    static int[] getCounters(StreamRoomActivity a) { return a.counters; }

    /**
     * Despite its name, this writes isEmojiShown.
     */
    static void setMicOn(StreamRoomActivity a, Boolean v) { a.isEmojiShown = v; }

    /**
     * Loads subtitle settings for roomId2, then simulates a tap on the keyboard button, so that
     * button's listener runs as part of this click.
     */
    private View.OnClickListener createShareClickListener() { return view -> { ApiClient.loadSubtitleSettings(getApplicationContext(), roomId2, StreamRoomActivity.this); getKeyboardButton(StreamRoomActivity.this).performClick(); }; }

    static List getParticipants(StreamRoomActivity a) { return a.chatMessages2; }

    static void setActionsEnabled(StreamRoomActivity a, boolean v) { a.actionsEnabled = v; }

    private View.OnClickListener createPauseClickListener() {
        return view -> {
            // If video is enabled, this toggles pausing of the local video and tells the server
            // through MemberStreamPause or MemberStreamResume. The switch state, the local
            // renderer and the input panel visibility must stay in step with the peer client. If
            // video is not yet enabled, the first press starts a camera stream (video on, audio
            // off) instead of toggling.
            if (getVideoEnabled(StreamRoomActivity.this)) {
                if (getSpeakerSwitch(StreamRoomActivity.this).isChecked()) {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(false);
                    getScaleManager(StreamRoomActivity.this).getPeerClient().pauseVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    AppConstants.getSocket().send("{\"code\": \"MemberStreamPause\"}");
                } else {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(true);
                    getScaleManager(StreamRoomActivity.this).getPeerClient().resumeVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    AppConstants.getSocket().send("{\"code\": \"MemberStreamResume\"}");
                }
            } else {
                setStreamShown(StreamRoomActivity.this, true);
                audioEnabled = false;
                isCamEnabled = true;
                getScaleManager(StreamRoomActivity.this).startStream(AppConstants.getSocket());
            }
        };
    }

    static GridView getEmojiGrid(StreamRoomActivity a) { return a.emojiGrid; }

    /**
     * Despite its name, this writes isChatVisible.
     */
    static void setTimerRunning(StreamRoomActivity a, boolean v) { a.isChatVisible = v; }

    private View.OnClickListener createCameraSwitchListener() {
        return new View.OnClickListener() {
            // The front or rear state lives in this listener instance, so each call to
            // createCameraSwitchListener starts again from the front camera.
            boolean isFrontCamera = true;
            @Override
            public void onClick(View view) {
                if (isFrontCamera) {
                    isFrontCamera = false;
                    // Changing to the rear camera clears the static portrait, fullscreen and
                    // auto-scaling flags. Switching back restores portrait and auto-scaling but
                    // leaves isFullscreen false.
                    isPortrait = false;
                    isFullscreen = false;
                    autoScaling = false;
                    getMicIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_camera_rear_24));
                    getMicIcon(StreamRoomActivity.this).setForegroundTintList(getResources().getColorStateList(R.color.alpha100Black));
                } else {
                    isFrontCamera = true;
                    isPortrait = true;
                    autoScaling = true;
                    getMicIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_camera_front_24));
                    getMicIcon(StreamRoomActivity.this).setForegroundTintList(getResources().getColorStateList(R.color.alpha100Black));
                }
                // The camera is switched after the icon is updated, so the icon reflects the
                // target camera even if the switch is still in progress.
                getScaleManager(StreamRoomActivity.this).getPeerClient().switchCamera();
            }
        };
    }

    static StreamRoomActivity getParentActivity(StreamRoomActivity a) { return a.self; }

    /**
     * Despite its name, this writes isPrivateTalk.
     */
    static void setMuted(StreamRoomActivity a, boolean v) { a.isPrivateTalk = v; }

    private View.OnClickListener createVolumeClickListener() {
        return view -> {
            // If video is enabled, this toggles audio mute, with the camera switch's checked state
            // acting as the unmuted flag. If video is not yet enabled, the first press starts an
            // audio-only stream (audioEnabled true, isCamEnabled false).
            if (getVideoEnabled(StreamRoomActivity.this)) {
                if (getCameraSwitch(StreamRoomActivity.this).isChecked()) {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(false);
                    getEmojiIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn_off));
                    getScaleManager(StreamRoomActivity.this).getPeerClient().muteAudio();
                    // Returns straight after muting; the unmute branch does the same work but
                    // updates the icon after unmuting.
                    return;
                } else {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(true);
                    getScaleManager(StreamRoomActivity.this).getPeerClient().unmuteAudio();
                    getEmojiIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn));
                }
            } else {
                setStreamShown(StreamRoomActivity.this, true);
                audioEnabled = true;
                isCamEnabled = false;
                getScaleManager(StreamRoomActivity.this).startStream(AppConstants.getSocket());
            }
        };
    }

    static RelativeLayout getStatusPanel(StreamRoomActivity a) { return a.footerPanel; }

    static void setSelectedPosition(StreamRoomActivity a, Integer v) { a.pageIndex = v; }

    /**
     * Holds null until something assigns appContext; nothing in this class assigns it.
     */
    public static Context getAppContext() { return appContext; }

}
