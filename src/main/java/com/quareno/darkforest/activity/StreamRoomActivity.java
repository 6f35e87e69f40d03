package com.quareno.darkforest.activity;

import abak.tr.com.boxedverticalseekbar.BoxedVertical;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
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
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;
import com.quareno.darkforest.listener.BluetoothReceiver;
import com.quareno.darkforest.listener.PhoneCallReceiver;
import com.quareno.darkforest.listener.PowerConnectionReceiver;
import com.quareno.darkforest.services.HeadsetMonitoringService;
import com.quareno.darkforest.services.MyFirebaseMessagingService;

import app.adapter.StreamChatAdapter;
import app.adapter.StreamGiftAdapter;
import app.dialog.DiceGameDialog;
import app.dialog.GiftAnimDialog;
import app.dialog.RoomGiftDialog;
import app.dialog.RoomState;
import app.dialog.VipRequestDialog;
import config.AppConstants;
import darkforest.api.ApiClient;
import data.ChatMessage;
import data.GiftItem;
import data.RankEntry;
import dev.sasikanth.colorsheet.ColorSheet;
import dev.sasikanth.colorsheet.utils.ColorSheetUtils;
import gateway.JanusSession;
import helper.RoomDialogHelper;
import janus.MediaController;
import janus.Payload;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import listener.InviteListener;
import listener.RoomEventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import room.RoomPresenter;

public class StreamRoomActivity extends AppCompatActivity implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {

    /**
     * Mode numbers passed to initRoom. They match the mode strings "4", "8" and "9" that
     * onRoomModeChanged receives from the intent; modes 1 and 2 have no constant and travel as
     * their parsed value. initRoom compares against these to pick the labels and panels, and
     * roomMode keeps the number as a string.
     */
    private static final int ROOM_MODE_121 = 4;
    private static final int ROOM_MODE_FREE = 8;
    private static final int ROOM_MODE_LOBBY = 9;
    /**
     * Name of the private SharedPreferences file that this class reads and writes for the
     * "language", "roomNotify" and "account" keys.
     */
    private static final String PREF_KEY = "darkforest";

    /**
     * Layout switches shared with other classes. isPortrait and autoScaling are flipped by the
     * camera switch and consulted by onConfigurationChanged and autoScale; isFullscreen and
     * isDefaultLayout follow the orientation. initRoomState and onDestroy put all four back to
     * true, true, false and true, so a new room never starts in the previous room's layout.
     */
    public static boolean isPortrait = true;
    public static boolean autoScaling = true;
    public static boolean isFullscreen = false;
    public static boolean isDefaultLayout = true;
    /**
     * True while the room is a one-on-one call: set for mode "4" and on "vipReady", false for the
     * other modes. showGiftDialog(GiftItem, ...) only offers to send a gift while it is set.
     */
    public static boolean inCall;

    /**
     * These counters are reset to zero by initRoomState each time a room is opened.
     */
    public static long lastAudioTimestamp = 0;
    public static long elapsedMillis;
    public static int frameCount;
    public static int dropCount;
    public static AudioManager audioManager;
    /**
     * These hold the text of raw shader resources, loaded by initRoomState through readStream;
     * fragmentShaderBeautySource below is filled the same way.
     */
    public static String roomName;
    public static String roomCode;
    public static String chatToken;
    public static String roomTitle;
    /**
     * Screen size in pixels, measured in onCreate and again in initRoomState. The drag listener's
     * snapping, the watermark's random position and the red envelope's position are all computed
     * from these two values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Backing list of the chat ListView. addChatMessage appends ChatMessage objects to it and
     * hands the same list to StreamChatAdapter; onCreate and initRoom clear it. Being static, it
     * outlives the activity and keeps the last room's lines until the next clear.
     */
    public static List chatMessages = new ArrayList();
    public static Map nickToUuid = new HashMap();
    public static Map uuidToNick = new HashMap();
    /**
     * Tick counter of labelRunnable; even values put anchorUuid on the watermark and odd values
     * anchorName.
     */
    public static int counter = 0;
    /**
     * Texts the char watcher compares against the input. When the input reaches the length of the
     * first entry, the input is cleared; sendChatMessage empties the list after each send attempt.
     */
    public static List pendingMessages = new ArrayList();
    /**
     * When false, onPause closes the room socket. setActive(true) protects only the next onPause,
     * which sets it back to false; onCreate forces it false while the phone charges over USB.
     */
    private static boolean isActive = false;
    /**
     * Lets only the first "BroadcastNick" after onCreate decide whether the room is private;
     * onCreate sets it back to true for each new room.
     */
    private static boolean initialized = true;
    /**
     * Counts handled "ready" messages so ViewerVerify is sent only for the first one; onCreate and
     * onDestroy reset it to zero.
     */
    private static int shareActive = 0;
    /**
     * Wait dialog shown by initViews until startStreaming dismisses it; onDestroy dismisses it if
     * it is still showing.
     */
    private static ProgressDialog loadingDialog;
    /**
     * Consecutive network checks in which the player had lost its connection; see
     * checkNetworkQuality for how it rises and resets.
     */
    private static int networkStrikeCount = 0;
    /**
     * Gift cooldown state. lastActionTime is the wall-clock milliseconds of the last gift sent
     * during a call and activeCount the cooldown in seconds that came with it; onCreate zeroes
     * both, so the first gift in a room is never blocked.
     */
    public static int activeCount = 0;
    public static long lastActionTime = 0L;
    /**
     * Set when the gift dialog is opened. A "GiftList" refreshes the open dialog only when both
     * this and autoScalingEnabled are set.
     */
    public static boolean isGiftOpen = false;
    /**
     * Set once a "sysMsg" carrying a particular keyword has triggered a gift list request.
     */
    public static boolean autoScalingEnabled = false;
    public static int[] scaleSizes = new int[0];
    /**
     * The current room activity, assigned in onCreate and handed out through getAppContext; the
     * text-to-speech engine and the envelope request both use it.
     */
    private static Context appContext = null;
    public static EglBase eglBase = null;

    /**
     * Texts shown in the emoji picker grid. Each element is one character written as a UTF-16
     * surrogate pair, and a tap appends the tapped cell's text to the chat input, so any string
     * added here is inserted exactly as written.
     */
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
    private RelativeLayout membersPanel;
    private TextView countdownText;
    private RelativeLayout bottomLeftPanel;
    private TextView statusText;
    private RelativeLayout bottomRightPanel;
    private TextView countText;
    private RelativeLayout chatTextArea;
    private TextView infoText;
    private RelativeLayout diceGamePanel;
    private TextView followText;
    public RelativeLayout videoPanel;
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
    private RoomPresenter roomPresenter;
    private ImageView camImage;
    private FirebaseAnalytics analytics;
    private ImageView cameraButton;
    private ImageView micIcon;
    private StreamRoomActivity self;
    private ImageView flashIcon;
    private String roomId;
    private LinearLayout emojiPanel;
    public String streamerId;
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
    /**
     * countdownValue comes from the "giftMin" intent extra and is 100 when the extra is absent.
     */
    public int countdownValue;
    /**
     * Read from the "multiPoint" intent extra in initRoom.
     */
    public int multiPoint;
    public TextToSpeech textToSpeech;
    /**
     * Read from the "privatePoint" intent extra; the VIP invite dialog shows it as the price of
     * the call.
     */
    public int brightnessLevel;
    private RoomDialogHelper chatClient;
    /**
     * micLevel and cameraLevel are the voice-call and music volumes read in onCreate and written
     * back in onDestroy. cameraLevel, the music volume, also decides in startStreaming whether the
     * streamer starts muted.
     */
    public int micLevel;
    private Button closeButton;
    public int cameraLevel;
    private RelativeLayout topPanel;
    private RelativeLayout bottomArea;
    private RelativeLayout callPanel;
    private RelativeLayout chatColorPanel;
    private RelativeLayout bottomBarPanel;
    private RelativeLayout footerPanel;
    private RelativeLayout controlsPanel;
    private RelativeLayout memberMicPanel;
    private float scaleRatio = 0f;
    /**
     * Becomes true on "room_joined_ok"; only then does pauseStream pause the player. onDestroy
     * clears it.
     */
    private boolean ended = false;
    /**
     * Set from the "roomPrivate" extra on the first "BroadcastNick". While true, the private
     * toggle cannot turn private talk off and join notices are not posted.
     */
    private boolean privateRoom = false;
    /**
     * When true, sendChatMessage sends a PrivateTalk to the anchor instead of a public talk.
     */
    private boolean isPrivateTalk = false;
    /**
     * Tracks whether the streamer's sound is on; the mute listener, startStreaming and setVolume
     * keep it in step with the speaker icon.
     */
    private boolean speakerEnabled = true;
    private boolean roomNotify = true;
    /**
     * False until the member first starts publishing through the pause, volume or pause-toggle
     * listener; after that those listeners toggle video or audio instead of starting a stream.
     */
    private boolean isStreamShown = false;
    /**
     * True while the top panel and the tool panel are shown; the tap handlers use it to choose
     * between hiding them and only peeking the top bar.
     */
    private boolean actionsEnabled = true;
    private boolean isActive2 = true;
    private boolean handRaised = true;
    /**
     * Set when the member starts paying from the start-pay dialog; a paid "activeMany" then leaves
     * the loading image hidden.
     */
    private boolean videoPending = false;
    private List gifts = new ArrayList();
    private List memberList = new ArrayList();
    /**
     * The member list dialog, reused for every opening; its adapter is refreshed by
     * "refreshViewerList" and "TalkStatus".
     */
    private RoomState callState = new RoomState();
    /**
     * Gift index, as a string, to gift name; filled from "GiftList" and read by "broadcastGift".
     */
    public Map giftNames = new HashMap();
    /**
     * Selected chat colour value, handed back to the colour sheet as its current selection; -1
     * until a colour is picked.
     */
    private Integer pageIndex = -1;
    private Boolean noColorOption = false;
    /**
     * True while the emoji grid is closed. Several handlers unbox it, so it must never be set to
     * null.
     */
    private Boolean emojiHidden = true;
    private Boolean cameraFlag = false;
    /**
     * True when no gift animation is showing; showGiftDialog(String) clears it and closeGiftDialog
     * sets it again.
     */
    private Boolean giftDialogClosed = true;
    /**
     * True until the first "startTimer", so the billing notice is posted only once per room.
     */
    private Boolean isWatching = true;
    /**
     * Colour sent with this user's own chat messages, as a hex string. initRoom replaces the white
     * default with a random palette colour, and the colour sheet can change it later.
     */
    private String chatColor = "#FFFFFF";
    /**
     * Whether the member's camera and microphone are published. The pause and volume listeners and
     * the VIP invite dialog set them, and sendStreamReady applies them once the room is joined.
     * isPrivateMode is set on "vipReady" when either is on and stops the pause toggle from
     * overwriting them.
     */
    public boolean isCamEnabled;
    public boolean audioEnabled;
    public boolean isPrivateMode;
    /**
     * Two numbers kept as strings, both "0" at first and written through setMicState and
     * setAvatarUrl. onConfigurationChanged compares them as integers and reportVideoStats sends
     * them, so they must stay numeric.
     */
    private String micState = "0";
    private String avatarUrl = "0";
    private String emptyText = "";
    /**
     * A single gift dialog instance reused for every opening.
     */
    public RoomGiftDialog giftDialog = new RoomGiftDialog();
    public boolean chatEnabled = true;
    public boolean hasJoined;
    public boolean canSpeak = true;
    /**
     * Seconds left in a timed toy session, set by "TimeModeInit" and counted down by
     * clickRunnable.
     */
    public int countdownSeconds = 0;
    /**
     * True for the six seconds a dice game 1 roll animates; rollDice refuses to roll meanwhile.
     */
    private boolean diceRolling = false;
    public boolean diceGameActive = false;
    /**
     * boastReady follows the data channel: onStreamStarted sets it and restartPlayer clears it.
     * boastMode, below, is the on/off state of the subtitles in toggleSubtitles.
     */
    public boolean boastReady;
    public boolean boastMode;
    /**
     * Set while this side's own boast_catch is on its way, so its echo is dropped once.
     */
    public boolean selfCatch = false;
    /**
     * The five dice values of this side in dice game 2, rolled on "boast_init" and sent in
     * "boast_catch".
     */
    private int[] counters = new int[5];
    public static String roomOwner;
    public static Map infoMap = new HashMap<>();
    public static List messages = new ArrayList<>();
    private TextView titleText;
    private TextView nameText;
    private ImageView micButton;
    private ImageView panelToggleButton;
    private LinearLayout streamControls;
    private RelativeLayout topOverlay;
    private RelativeLayout statusOverlay;
    private boolean closing;
    public static String fragmentShaderBeautySource;
    private TextView chatToggleLabel;
    private TextView bottomSubtitleText;
    private TextView captionText;
    private TextView chatText;
    private ImageView moreButton;
    public static String streamTitle;
    public static boolean hasStarted;
    public static boolean isClosing;
    private static boolean firstLaunch = true;
    public static boolean inRoom = false;
    private RelativeLayout requestPanel;
    private RelativeLayout optionPanel;
    private RelativeLayout chatTogglePanel;
    private TextView nickText;
    private RelativeLayout extraPanel;
    private TextView modeText;
    private RelativeLayout stopPanel;
    private TextView anchorNameText;
    public RelativeLayout headerPanel;
    private TextView newMessageText;
    private SwitchCompat micSwitch;
    private TextView primaryActionText;
    private TextView secondaryActionText;
    private ImageView controlsToggleButton;
    private ImageView optionsButton;
    private ImageView leaveButton;
    private ImageView settingsButton;
    private ImageView switchButton;
    private ImageView traceButton;
    private Intent serviceIntent;
    private ImageView notifyButton;
    private ImageView pauseButton;
    private ImageView avatarImageLarge;
    private String roomMode;
    private TextView chatShownBadge;
    private TextView chatHiddenBadge;
    private LinearLayout freeModeLayout;
    private BoxedVertical toySeekBar;
    private LottieAnimationView loadingAnimation;
    private LottieAnimationView retryAnimation;
    private String pendingText;
    private Button boastButton;
    private RelativeLayout topBar;
    private RelativeLayout sharePanel;
    private RelativeLayout pointPanel;
    private RelativeLayout micPanel;
    private boolean isForeground = true;
    private List itemList = new ArrayList<>();
    private Integer selectedIndex = -1;
    private Boolean isWaiting = Boolean.FALSE;
    /**
     * Follow state from the "trace" extra. onCloseRequested unboxes it to pick its question, and
     * toggleFollow updates it after the server answers.
     */
    private Boolean isTraced;
    private Boolean isFollowing;
    private Boolean isConnected;
    private String lastSentMessage;
    /**
     * badgeActive decides whether the chat toggle leaves the new-message button visible;
     * chatVisible tracks whether the chat area is shown.
     */
    public boolean badgeActive;
    public boolean chatVisible = true;
    private RelativeLayout guardPanel;
    private ImageView keyboardButton;
    private LinearLayout timeModeLayout;
    public static boolean isInRoom;
    private ImageView coverImage;
    private int[] resourceIds;
    /**
     * Per-second countdown of a timed toy session. The toy socket's "TimeModeStart" posts
     * clickRunnable here; since this Handler is created with the activity on the main thread, the
     * countdown and its view updates run on the main looper even though the trigger arrives on a
     * socket thread.
     */
    Handler clickHandler = new Handler();
    Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            // Counts down once per second and reschedules itself only while the value is above zero.
            // When it reaches zero the left controls are hidden and the loop stops. If
            // countdownSeconds starts at 0 or below, the first tick already stops it.
            countdownSeconds--;
            // getGiftLabel is the toy timer text, so the remaining seconds show there; a value of
            // 30 reads 29 after the first tick.
            getGiftLabel(StreamRoomActivity.this).setText("" + countdownSeconds);
            if (countdownSeconds > 0) {
                clickHandler.postDelayed(clickRunnable, 1000);
            } else {
                // getLeftControls is the toy timer panel, hidden once the time is used up.
                getLeftControls(StreamRoomActivity.this).setVisibility(View.GONE);
            }
        }
    };
    Handler hideHandler = new Handler();
    /**
     * Slides the top panel up by its own height and the tool panel down by its height plus 500 px,
     * both over 700 ms, and records that the controls are hidden.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            getOverlayOne(StreamRoomActivity.this).animate().alpha(0.0F).translationY((float)(-getOverlayOne(StreamRoomActivity.this).getHeight())).setDuration(700L);
            getEmojiPanel(StreamRoomActivity.this).animate().alpha(0.0F).translationY((float)getEmojiPanel(StreamRoomActivity.this).getHeight()+500).setDuration(700L);
            setActionsEnabled(StreamRoomActivity.this, false);
        }
    };
    Handler topBarHandler = new Handler();
    /**
     * Hides only the top panel. Callers show the bar and post this 1500 ms later, so a tap on the
     * video gives a short peek at the bar.
     */
    Runnable hideTopBarRunnable = new Runnable() {
        @Override
        public void run() {
            getOverlayOne(StreamRoomActivity.this).animate().alpha(0.0F).translationY((float)(-getOverlayOne(StreamRoomActivity.this).getHeight())).setDuration(700L);
        }
    };
    Handler refreshHandler = new Handler();
    /**
     * Statistics report loop: scheduleStatsRefresh posts the first run after 2 s, and each run
     * reposts itself for 60 s later until onDestroy removes it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reportVideoStats();
            refreshHandler.postDelayed(this, 60000);
        }
    };
    public Handler labelHandler = new Handler();
    /**
     * Moves the watermark to a random spot every 3 s, alternating between the anchor's padded uuid
     * and name. initRoom starts it after 10 s; "vipReady" and onDestroy stop it.
     */
    public Runnable labelRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // computeSizeValue returns a value from its first argument up to one below its
                // second: on a 1080 px wide screen the left margin falls in 50..799. If the upper
                // bound is not above 50, Random.nextInt throws, the catch below swallows it and
                // the repost is skipped, so the cycle ends there.
                params.leftMargin = invokeComputeSizeValue(StreamRoomActivity.this, 50, screenWidth - 280);
                params.topMargin = invokeComputeSizeValue(StreamRoomActivity.this, 50, screenHeight - getTitleText(StreamRoomActivity.this).getMeasuredHeight());
                getTitleText(StreamRoomActivity.this).setLayoutParams(params);
                // counter is static and only grows, so the alternation continues from wherever a
                // previous room left it.
                if (counter % 2 == 0)
                    getTitleText(StreamRoomActivity.this).setText(StreamRoomActivity.this.anchorUuid);
                else
                    getTitleText(StreamRoomActivity.this).setText(StreamRoomActivity.this.anchorName);
                labelHandler.postDelayed(this, 3000);
                counter++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Handler timeoutHandler = new Handler();
    /**
     * Asks the server for the watermark every 60 s, first 3 s after initRoom. The repost comes
     * before the send, so a failing send is only logged and the next request is still scheduled;
     * the answer is handled as "WaterMark".
     */
    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                timeoutHandler.postDelayed(this, 60000);
                AppConstants.getSocket().send("{\"code\": \"getWaterMark\"}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Handler exitHandler = new Handler();
    /**
     * Posted by scheduleTimeout 10 s ahead and removed by cancelTimeout; when it runs the room
     * ends.
     */
    public Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // The chat-over code (1) is set before finish() so the screens reading AppConstants
            // afterwards can tell this exit apart from other finishes.
            AppConstants.pendingDialogType = 1;
            AppConstants.errorCode = 1;
            finish();
        }
    };

    /**
     * avatarUrlText holds the key of the last "envelope" message, which a tap on the envelope
     * sends to open it.
     */
    static String getStreamKey(StreamRoomActivity a) {
        return a.avatarUrlText;
    }

    /**
     * Written by the start-pay dialog; see videoPending.
     */
    static void setVideoPending(StreamRoomActivity a, boolean b) {
        a.videoPending = b;
    }

    public Handler animHandler = new Handler();
    /**
     * Network check loop: every run checks the player and reposts itself for 2 s later.
     * onRoomReady and a free "activeMany" start it after 5 s; a paid "activeMany" and onDestroy
     * remove it.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                checkNetworkQuality();
                animHandler.postDelayed(this, 2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Handler controlHandler = new Handler();
    /**
     * Single delayed layout pass, posted 1.5 s after the room is ready; exceptions are only
     * logged.
     */
    public Runnable controlTask = new Runnable() {
        @Override
        public void run() {
            try {
                autoScale();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Handler syncHandler = new Handler();
    /**
     * Reloads the free chat configuration; postDelayedTask schedules it, and cancelScheduledTask
     * removes it when a paid or private mode starts and in onDestroy.
     */
    Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            ApiClient.loadFreeChatConfig(getApplicationContext(), StreamRoomActivity.this);
        }
    };
    Handler finishHandler = new Handler();
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Returns closeButton, the widget with id dice_game2_catch_btn.
     */
    static Button getLeaveButton(StreamRoomActivity a) { return a.closeButton; }

    static void setRoomSession(StreamRoomActivity a, RoomPresenter session) { a.roomPresenter = session; }

    /**
     * Bound to leaveButton; the dialog asks before the room is left.
     */
    private View.OnClickListener createLeaveClickListener() { return view -> showLeaveDialog(); }

    /**
     * Removes the pending watermark move, which stops the cycle because labelRunnable only
     * continues by reposting itself.
     */
    private void stopLabelCycle() { labelHandler.removeCallbacks(labelRunnable); }

    /**
     * Gives the five dice values of dice game 2 to callers outside this class.
     */
    static int[] getCounters(StreamRoomActivity a) { return a.counters; }

    /**
     * Writes emojiHidden, which is true while the emoji grid is hidden.
     */
    static void setEmojiHidden(StreamRoomActivity a, Boolean v) { a.emojiHidden = v; }

    /**
     * Loads subtitle settings for streamerId, then simulates a tap on the keyboard button, so that
     * button's listener runs as part of this click.
     */
    private View.OnClickListener createShareClickListener() { return view -> { ApiClient.loadSubtitleSettings(getApplicationContext(), streamerId, StreamRoomActivity.this); getKeyboardButton(StreamRoomActivity.this).performClick(); }; }

    static List getGifts(StreamRoomActivity a) { return a.gifts; }

    static void setActionsEnabled(StreamRoomActivity a, boolean v) { a.actionsEnabled = v; }

    /**
     * Bound to the camera icon and the member camera panel. Before anything is published it starts
     * publishing video only: isCamEnabled true, audioEnabled false, and the room socket is
     * attached to the player controller, after which sendStreamReady applies those flags.
     * Afterwards each tap flips the camera, using the member camera switch as the state, hides or
     * shows the local preview and its control bar, and tells the server with MemberStreamPause or
     * MemberStreamResume.
     */
    private View.OnClickListener createPauseClickListener() {
        return view -> {
            if (getVideoEnabled(StreamRoomActivity.this)) {
                if (getSpeakerSwitch(StreamRoomActivity.this).isChecked()) {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(false);
                    getScaleManager(StreamRoomActivity.this).getHandle().disableVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    AppConstants.getSocket().send("{\"code\": \"MemberStreamPause\"}");
                } else {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(true);
                    getScaleManager(StreamRoomActivity.this).getHandle().enableVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    AppConstants.getSocket().send("{\"code\": \"MemberStreamResume\"}");
                }
            } else {
                setStreamShown(StreamRoomActivity.this, true);
                audioEnabled = false;
                isCamEnabled = true;
                getScaleManager(StreamRoomActivity.this).attachSocket(AppConstants.getSocket());
            }
        };
    }

    static GridView getEmojiGrid(StreamRoomActivity a) { return a.emojiGrid; }

    /**
     * Writes roomNotify, which turns the room's notification sounds on or off.
     */
    static void setRoomNotify(StreamRoomActivity a, boolean v) { a.roomNotify = v; }

    /**
     * Bound to the switch-camera icon. Each listener instance keeps its own front/back flag,
     * starting at front, so the first tap selects the rear camera. The rear camera turns
     * isPortrait and autoScaling off so onConfigurationChanged and autoScale lay the video out
     * differently; going back to the front turns them on again but leaves isFullscreen as it is.
     */
    private View.OnClickListener createCameraSwitchListener() {
        return new View.OnClickListener() {
            boolean isFrontCamera = true;
            @Override
            public void onClick(View view) {
                if (isFrontCamera) {
                    isFrontCamera = false;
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
                getScaleManager(StreamRoomActivity.this).getHandle().switchCamera();
            }
        };
    }

    /**
     * self is set to this in onCreate.
     */
    static StreamRoomActivity getParentActivity(StreamRoomActivity a) { return a.self; }

    static void setPrivateTalk(StreamRoomActivity a, boolean v) { a.isPrivateTalk = v; }

    /**
     * Bound to both the microphone icon and the member microphone panel. The two listener
     * instances hold no state of their own; the audio switch records whether the microphone is on,
     * so a tap on either widget flips the same state. Before anything is published it starts
     * publishing audio only.
     */
    private View.OnClickListener createVolumeClickListener() {
        return view -> {
            if (getVideoEnabled(StreamRoomActivity.this)) {
                if (getCameraSwitch(StreamRoomActivity.this).isChecked()) {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(false);
                    getEmojiIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn_off));
                    getScaleManager(StreamRoomActivity.this).getHandle().disableAudio();
                    return;
                } else {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(true);
                    getScaleManager(StreamRoomActivity.this).getHandle().enableAudio();
                    getEmojiIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn));
                }
            } else {
                setStreamShown(StreamRoomActivity.this, true);
                audioEnabled = true;
                isCamEnabled = false;
                getScaleManager(StreamRoomActivity.this).attachSocket(AppConstants.getSocket());
            }
        };
    }

    /**
     * Returns footerPanel, the widget with id rl_invite, which the start-pay dialog reveals.
     */
    static RelativeLayout getStatusPanel(StreamRoomActivity a) { return a.footerPanel; }

    /**
     * Stores the picked colour value itself, not a list position.
     */
    static void setSelectedPosition(StreamRoomActivity a, Integer v) { a.pageIndex = v; }

    /**
     * The open room, set in onCreate; null before any room opened.
     */
    public static Context getAppContext() { return appContext; }

    /**
     * Bound to the share panel, and also run by "vipReady" through bottomPanel, the same widget.
     * The first tap attaches the web socket to the player controller and shows the local preview,
     * its controls and the member panels; later taps alternate between pausing and resuming both
     * camera and microphone. Outside a private call it first marks both as enabled, so
     * sendStreamReady publishes camera and sound.
     */
    private View.OnClickListener createPauseToggleListener() {
        return new View.OnClickListener() {

            boolean firstPlay = true;
            boolean pauseStream = true;

            @Override
            public void onClick(View v) {

                if (!isPrivateMode) {
                    isCamEnabled = true;
                    audioEnabled = true;
                }
                // panelToggleButton is the more button, so this runs the controls toggle and hides
                // or shows the top and tool panels.
                panelToggleButton.performClick();

                if (firstPlay) {
                    // First tap starts receiving the stream
                    setStreamShown(StreamRoomActivity.this, true);
                    getScaleManager(StreamRoomActivity.this).attachSocket(AppConstants.getWebSocket());
                    localRenderer.setVisibility(View.VISIBLE);
                    streamControls.setVisibility(View.VISIBLE);
                    getOverlayFive(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    getScorePanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    firstPlay = false;
                    // The chat area is hidden on first play; the chat toggle shows it again.
                    getChatPanel(StreamRoomActivity.this).setVisibility(View.GONE);
                } else if (pauseStream) {
                    getScaleManager(StreamRoomActivity.this).getHandle().disableVideo();
                    getScaleManager(StreamRoomActivity.this).getHandle().disableAudio();
                    AppConstants.getWebSocket().send("{\"code\": \"MemberStreamPause\"}");
                    localRenderer.setVisibility(View.INVISIBLE);
                    streamControls.setVisibility(View.INVISIBLE);
                    pauseStream = false;
                } else {
                    getScaleManager(StreamRoomActivity.this).getHandle().enableVideo();
                    getScaleManager(StreamRoomActivity.this).getHandle().enableAudio();
                    localRenderer.setVisibility(View.VISIBLE);
                    streamControls.setVisibility(View.VISIBLE);
                    AppConstants.getWebSocket().send("{\"code\": \"MemberStreamResume\"}");
                    pauseStream = true;
                }
            }
        };
    }

    static MediaPlayer getPlayer(StreamRoomActivity activity) {
        return activity.player;
    }

    static void setMicState(StreamRoomActivity activity, String micState) {
        activity.micState = micState;
    }

    /**
     * Bound to the video panel. With the controls shown, a tap hides them through the more button;
     * with them hidden it only shows the top bar and hides it again after 1.5 s. It then closes an
     * open emoji grid or, when the grid is closed, hides the keyboard.
     */
    private View.OnClickListener createPanelToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (actionsEnabled) {
                    panelToggleButton.performClick();
                } else {
                    getOverlayOne(StreamRoomActivity.this).animate().alpha(1.0F).translationY(0.0F)
                            .setDuration(700L);
                    topBarHandler.postDelayed(hideTopBarRunnable, 1500L);
                }
                if (!emojiHidden) {
                    setEmojiHidden(StreamRoomActivity.this, Boolean.TRUE);
                    getEmojiGrid(StreamRoomActivity.this).setVisibility(View.GONE);
                    getMessageContainer(StreamRoomActivity.this).setVisibility(View.GONE);
                    emojiButton.setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.ic_mood_black_24dp));
                } else {
                    hideKeyboard();
                }
            }
        };
    }

    static SurfaceViewRenderer getLocalRenderer(StreamRoomActivity activity) {
        return activity.localRenderer;
    }

    static void setAvatarUrl(StreamRoomActivity activity, String avatarUrl) {
        activity.avatarUrl = avatarUrl;
    }

    static LinearLayout getStreamControls(StreamRoomActivity activity) {
        return activity.streamControls;
    }

    static void setStreamShown(StreamRoomActivity activity, boolean isStreamShown) {
        activity.isStreamShown = isStreamShown;
    }

    /**
     * Bound to the gift icon. The dialog receives the same gifts list object that "GiftList"
     * clears and refills, and StreamGiftAdapter.toyVisible is cleared before each opening.
     */
    private View.OnClickListener createGiftClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGiftOpen = true;
                StreamGiftAdapter.toyVisible = false;
                giftDialog.setGifts(getGifts(StreamRoomActivity.this));
                giftDialog.setStreamRoomActivity(getParentActivity(StreamRoomActivity.this));
                giftDialog.setCancelable(true);
                giftDialog.show(getFragmentManager(), "roomGiftFragment");
            }
        };
    }

    /**
     * Bound to the whisper icon. In a private room every tap only shows the private icon and posts
     * the private-only notice. Otherwise the listener's own flag starts at true, so the first tap
     * turns private talk on and the next turns it off; sendChatMessage reads isPrivateTalk to
     * choose between PrivateTalk and talk.
     */
    private View.OnClickListener createPrivateToggleListener() {
        return new View.OnClickListener() {
            boolean privateMode = true;

            @Override
            public void onClick(View v) {

                if (isPrivateRoom(StreamRoomActivity.this)) {
                    getPrivateIcon(StreamRoomActivity.this)
                            .setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.icon_private_on));
                    getChatInput(StreamRoomActivity.this)
                            .setBackground(getDrawable(com.quareno.darkforest.R.drawable.circle_rectangle_off));
                    addChatMessage(getResources().getString(com.quareno.darkforest.R.string.room_chat_private_only),
                            100, 0, 0, 0, "", "", "");
                } else if (privateMode) {
                    getPrivateIcon(StreamRoomActivity.this)
                            .setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.icon_private_on));
                    getChatInput(StreamRoomActivity.this)
                            .setBackground(getDrawable(com.quareno.darkforest.R.drawable.circle_rectangle_off));
                    privateMode = false;
                    setPrivateTalk(StreamRoomActivity.this, true);
                } else {
                    getPrivateIcon(StreamRoomActivity.this)
                            .setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.icon_private_off));
                    getChatInput(StreamRoomActivity.this)
                            .setBackground(getDrawable(com.quareno.darkforest.R.drawable.circle_rectangle));
                    setPrivateTalk(StreamRoomActivity.this, false);
                    privateMode = true;
                }
            }
        };
    }

    static RoomPresenter getRoomPresenter(StreamRoomActivity activity) {
        return activity.roomPresenter;
    }

    /**
     * These static helpers have no access modifier, so only code in this package can call them;
     * they reach private members and methods of a given activity.
     */
    static void invokeShowStartPayDialog(StreamRoomActivity activity) {
        activity.showStartPayDialog();
    }

    static Boolean getEmojiHidden(StreamRoomActivity activity) {
        return activity.emojiHidden;
    }

    static void invokeResetRoomState(StreamRoomActivity activity) {
        activity.initRoomState();
    }

    static ImageView getEmojiButton(StreamRoomActivity activity) {
        return activity.emojiButton;
    }

    static void invokeApplyLayoutMode(StreamRoomActivity activity, int mode) {
        activity.initRoom(mode);
    }

    static ImageView getPanelToggleButton(StreamRoomActivity activity) {
        return activity.panelToggleButton;
    }

    static int invokeComputeSizeValue(StreamRoomActivity activity, int width, int height) {
        return activity.computeSizeValue(width, height);
    }

    /**
     * False when the device has no Bluetooth adapter, when it is switched off, or when the headset
     * profile is not connected; only STATE_CONNECTED counts, so a headset still connecting is
     * reported as absent.
     */
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET)
                == BluetoothHeadset.STATE_CONNECTED;
    }

    static LinearLayout getBottomLayout(StreamRoomActivity activity) {
        return activity.bottomLayout;
    }

    static void invokeHandleStreamMessage(StreamRoomActivity activity, StreamChatAdapter message) {
        activity.scrollChatToBottom(message);
    }

    static boolean getActionsEnabled(StreamRoomActivity activity) {
        return activity.actionsEnabled;
    }

    /**
     * Runs sendChatMessage; the send button reaches it through createRefreshMembersListener once
     * the stream is up.
     */
    static void invokeRefreshMembers(StreamRoomActivity activity) {
        activity.sendChatMessage();
    }

    static Boolean getNoColorOption(StreamRoomActivity activity) {
        return activity.noColorOption;
    }

    static void invokeInitRenderers(StreamRoomActivity activity) {
        activity.initRenderers();
    }

    /**
     * Bound to the guard panel, which "ViewerGuard" shows only while guard status is granted. It
     * gives the reused member dialog the current memberList and opens it.
     */
    private View.OnClickListener createMemberListClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRoomState(StreamRoomActivity.this).setMembers(getMemberList(StreamRoomActivity.this));
                getRoomState(StreamRoomActivity.this).setActivity(getParentActivity(StreamRoomActivity.this));
                getRoomState(StreamRoomActivity.this).setCancelable(true);
                getRoomState(StreamRoomActivity.this).show(getFragmentManager(), "roomMemberFragment");
            }
        };
    }

    static ImageView getAvatarImage(StreamRoomActivity activity) {
        return activity.avatarImage;
    }

    static int getNetworkStrikeCount() {
        return networkStrikeCount;
    }

    /**
     * The send button's listener until startStreaming replaces it: instead of sending, it posts a
     * notice that the stream has not started, closes the emoji grid and the keyboard and shows the
     * chat list again.
     */
    private View.OnClickListener createReceiveFrameListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChatMessage(getResources().getString(com.quareno.darkforest.R.string.room_chat_before_receive_frame),
                        100, 0, 0, 0, "", "", "");
                emojiButton.setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.ic_mood_black_24dp));
                setEmojiHidden(StreamRoomActivity.this, Boolean.TRUE);
                getEmojiGrid(StreamRoomActivity.this).setVisibility(View.GONE);
                hideKeyboard();
                getUserList(StreamRoomActivity.this).setVisibility(View.VISIBLE);
            }
        };
    }

    static boolean getRoomNotify(StreamRoomActivity activity) {
        return activity.roomNotify;
    }

    static void setNetworkStrikeCount(int count) {
        networkStrikeCount = count;
    }

    /**
     * The send button's listener after startStreaming.
     */
    private View.OnClickListener createRefreshMembersListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeRefreshMembers(StreamRoomActivity.this);
            }
        };
    }

    static LottieAnimationView getAnimationView(StreamRoomActivity activity) {
        return activity.animationView;
    }

    /**
     * Bound to the streamer scale panel and also clicked by onConfigurationChanged in landscape.
     * Taps alternate between an enlarged remote view and the normal size. On a 1080 x 2340 display
     * the enlarged view is 1080 x 2240 and the portrait normal size 1080 x 936, 40 % of the
     * height; outside portrait the normal size is 70 % of the display height wide and the display
     * width high.
     */
    private View.OnClickListener createFullscreenToggleListener() {
        return new View.OnClickListener() {
            boolean isNormalSize = true;

            @Override
            public void onClick(View v) {
                if (isNormalSize) {
                    // Stretch the remote video over almost the whole screen
                    Display defaultDisplay = getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    defaultDisplay.getSize(point);
                    int width = point.x;
                    int height = point.y - 100;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    params.setMargins(0, 0, 0, 0);
                    remoteRenderer.setLayoutParams(params);
                    isNormalSize = false;
                } else {
                    Display defaultDisplay = getWindowManager().getDefaultDisplay();
                    Point point = new Point();
                    defaultDisplay.getSize(point);
                    int width = point.x;
                    int height = point.y;
                    RelativeLayout.LayoutParams params;
                    if (isPortrait) {
                        params = new RelativeLayout.LayoutParams(width, (int) (height * 0.4));
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params.setMargins(0, 0, 0, 0);
                        remoteRenderer.setLayoutParams(params);
                    } else {
                        params = new RelativeLayout.LayoutParams((int) (height * 0.7), width);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        params.setMargins(0, 0, 0, 0);
                    }
                    remoteRenderer.setLayoutParams(params);
                    isNormalSize = true;
                }
            }
        };
    }

    static SurfaceViewRenderer getRemoteRenderer(StreamRoomActivity activity) {
        return activity.remoteRenderer;
    }

    /**
     * Bound to the follow icon.
     */
    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        };
    }

    /**
     * Bound to the emoji button. Every tap first slides the tool panel away. Opening builds a
     * fresh adapter over the emoji array, and emojiHidden is cleared before hideKeyboard runs so
     * that hideKeyboard leaves the input panel visible under the grid. Closing restores the mood
     * icon and closeEmojiPanel brings the keyboard back.
     */
    private View.OnClickListener createEmojiToggleListener() {
        return new View.OnClickListener() {
            WindowManager windowManager = (WindowManager) StreamRoomActivity.this.getSystemService(Context.WINDOW_SERVICE);

            @Override
            public void onClick(View v) {
                emojiPanel.animate().alpha(0.0F).translationY(emojiPanel.getHeight() + 500).setDuration(700L);
                setActionsEnabled(StreamRoomActivity.this, false);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                if (emojiHidden) {
                    setEmojiHidden(StreamRoomActivity.this, Boolean.FALSE);
                    ArrayAdapter adapter = new ArrayAdapter<>(getApplicationContext(),
                            com.quareno.darkforest.R.layout.emoji_grid_style, emojis);
                    getEmojiGrid(StreamRoomActivity.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                            // Append the tapped emoji to the chat input and keep the cursor at the end
                            getChatInput(StreamRoomActivity.this)
                                    .setText(getChatInput(StreamRoomActivity.this).getText().toString()
                                            + ((TextView) item).getText());
                            getChatInput(StreamRoomActivity.this)
                                    .setSelection(getChatInput(StreamRoomActivity.this).getText().length());
                        }
                    });
                    getEmojiGrid(StreamRoomActivity.this).setAdapter(adapter);
                    hideKeyboard();
                    getEmojiGrid(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    getMessageContainer(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    emojiButton.setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.ic_baseline_text_format_24));
                } else {
                    emojiButton.setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.ic_mood_black_24dp));
                    setEmojiHidden(StreamRoomActivity.this, Boolean.TRUE);
                    closeEmojiPanel();
                    getEmojiGrid(StreamRoomActivity.this).setVisibility(View.GONE);
                }
            }
        };
    }

    static ImageView getAvatarView(StreamRoomActivity activity) {
        return activity.avatarView;
    }

    /**
     * Shows the result of opening a red envelope: an amount of 0 selects the losing text, anything
     * else the winning text with the amount filled in, rendered as HTML in a one-button dialog.
     */
    private void showEnvelopeResult(int amount) {
        String message = amount == 0 ? String.format(getResources().getString(com.quareno.darkforest.R.string.envelope_lose))
                : String.format(getResources().getString(com.quareno.darkforest.R.string.envelope_win), "" + amount);
        Dialog dialog = new Dialog(this, com.quareno.darkforest.R.style.RoomDialog);
        dialog.setContentView(com.quareno.darkforest.R.layout.fragment_room_dialog);
        ((TextView) dialog.findViewById(com.quareno.darkforest.R.id.textView1)).setText(Html.fromHtml(message));
        View okButton = dialog.findViewById(com.quareno.darkforest.R.id.dialog_button_ok);
        dialog.findViewById(com.quareno.darkforest.R.id.dialog_button_cancel).setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Bound to the more button, and run by every performClick on getKeyboardButton,
     * getControlsToggleButton or panelToggleButton, which are the same widget. It flips between
     * hiding the tool and top panels and showing them; showing removes a pending top bar hide so
     * the bar stays up.
     */
    private View.OnClickListener createControlsToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (actionsEnabled) {
                    emojiPanel.animate().alpha(0.0F).translationY(emojiPanel.getHeight() + 500).setDuration(700L);
                    getOverlayOne(StreamRoomActivity.this).animate().alpha(0.0F)
                            .translationY(-getOverlayOne(StreamRoomActivity.this).getHeight()).setDuration(700L);
                    setActionsEnabled(StreamRoomActivity.this, false);
                } else {
                    topBarHandler.removeCallbacks(hideTopBarRunnable);
                    emojiPanel.animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
                    getOverlayOne(StreamRoomActivity.this).animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
                    setActionsEnabled(StreamRoomActivity.this, true);
                }
            }
        };
    }

    static Button getCloseButton(StreamRoomActivity activity) {
        return activity.closeButton;
    }

    /**
     * Per-room setup of static state that initViews and initRoom rely on. streamerId must be read
     * here first, since the chat adapter, the socket messages and the statistics all use it.
     */
    private void initRoomState() {
        roomName = readStream(getResources().openRawResource(R.raw.vertex_shader));
        roomCode = readStream(getResources().openRawResource(R.raw.vertex_shader_oes));
        fragmentShaderBeautySource = readStream(getResources().openRawResource(R.raw.fragment_shader_beauty));
        chatToken = readStream(getResources().openRawResource(R.raw.fragment_shader_oesbeauty));
        // streamerId serves as the room number and is parsed as the anchor's uuid elsewhere, so it
        // is expected to be numeric.
        streamerId = getIntent().getStringExtra("streamerId");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Resets the statics a previous room may have changed.
        lastAudioTimestamp = 0;
        frameCount = 0;
        elapsedMillis = 0;
        dropCount = 0;
        isPortrait = true;
        autoScaling = true;
        isFullscreen = false;
        isDefaultLayout = true;
    }

    static RoomState getRoomState(StreamRoomActivity activity) {
        return activity.callState;
    }

    /**
     * Plays the looping VIP tone and vibrates for 500 ms every 1000 ms, starting one second after
     * the call. The handler, the runnable and the websocket are passed to the dialog so it can
     * stop both and answer. Each call replaces the player field with a new MediaPlayer, releasing
     * the one before.
     */
    private void startVipAlert(WebSocket websocket, JSONObject data) {
        if (player != null) {
            player.release();
        }
        player = MediaPlayer.create(getApplicationContext(), R.raw.vip_tone_40291d9e);
        player.setLooping(true);
        player.start();

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Vibrates once a second until the invite dialog removes this callback
        Runnable vibrationRunnable = new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(vibrationRunnable, 1000);
        showVipInviteDialog(handler, vibrationRunnable, websocket, data);
    }

    /**
     * Toggles room notifications. The icon, the flag and the "roomNotify" preference change
     * together, so the stored flag matches what is shown. The keyboard button click runs before
     * the change when turning off and after it when turning on.
     */
    private View.OnClickListener createNotifyToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getMoreButton is the notify icon, which initRoom already set from the same
                // "roomNotify" preference with true as default.
                if (getRoomNotify(StreamRoomActivity.this)) {
                    getMoreButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_white_24dp));
                    getKeyboardButton(StreamRoomActivity.this).performClick();
                    setRoomNotify(StreamRoomActivity.this, false);
                    getSharedPreferences(PREF_KEY, MODE_PRIVATE).edit().putBoolean("roomNotify", false).apply();
                } else {
                    getMoreButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_white_24dp));
                    setRoomNotify(StreamRoomActivity.this, true);
                    getSharedPreferences(PREF_KEY, MODE_PRIVATE).edit().putBoolean("roomNotify", true).apply();
                    getKeyboardButton(StreamRoomActivity.this).performClick();
                }
            }
        };
    }

    static boolean isPrivateRoom(StreamRoomActivity activity) {
        return activity.privateRoom;
    }

   /**
    * Maps the room id to a mode. "4" is one-on-one and the only one with inCall set. "1" and
    * "2" are passed to initRoom as their own numeric value. "9" and "8" select the lobby and free modes.
    * Each branch keeps the same order: reset statics, inflate views, set up the room, and connect
    * last, so socket messages never arrive before the views exist. Any other id only stores roomId
    * and does nothing else. A null id throws on equals.
    */
   private void onRoomModeChanged(String roomId) {

               this.roomId = roomId;
               if (roomId.equals("4")) {
                  inCall = true;

                   initRoomState();
                   initViews();
                   initRoom(ROOM_MODE_121);

                   connectWithToken("4");

               }
               if (roomId.equals("1") || roomId.equals("2")) {
                  inCall = false;

                 initRoomState();
                 initViews();
                 initRoom(Integer.parseInt(roomId));

                 connectWithToken(roomId);

               }

               if (roomId.equals("9")) {
                   inCall = false;

                   initRoomState();
                  initViews();
                  initRoom(ROOM_MODE_LOBBY);

                  connectWithToken("9");

        }
        if (roomId.equals("8")) {
                  inCall = false;

           initRoomState();
           initViews();
           initRoom(ROOM_MODE_FREE);

           connectWithToken("8");

        }

    }

    static TextView getStatusText(StreamRoomActivity activity) {
        return activity.infoText;
    }

    /**
     * Bound to the dice game panel: opens the dice games dialog, then toggles the controls through
     * the more button.
     */
    private View.OnClickListener createStopClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetPlayer(StreamRoomActivity.this);
                getKeyboardButton(StreamRoomActivity.this).performClick();
            }
        };
    }

    static RelativeLayout getStreamerScalePanel(StreamRoomActivity activity) {
        return activity.callPanel;
    }

    private View.OnClickListener createCloseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPlayer(StreamRoomActivity.this);
            }
        };
    }

    static Integer getPageIndex(StreamRoomActivity activity) {
        return activity.pageIndex;
    }

    /**
     * Asks whether to start paying. Confirming sends "activeMany", switches the room label to
     * multi mode, shows the chat input and send button, hides the start-pay area and the preview
     * image, and stops both the free chat configuration reload and the pending auto-exit, so the
     * room stays open past the free period. The dialog cannot be dismissed without choosing.
     */
    private void showStartPayDialog() {

        Dialog dialog = new Dialog(this, R.style.RoomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_room_dialog);
        ((TextView) dialog.findViewById(R.id.textView1)).setText(getResources().getString(R.string.start_pay_text));
        Button yesButton = dialog.findViewById(R.id.dialog_button_ok);
        Button noButton = dialog.findViewById(R.id.dialog_button_cancel);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConstants.getWebSocket().send(
                            "{\"code\": \"activeMany\"}");
                        setVideoPending(StreamRoomActivity.this, true);

                        getPrivateButton(StreamRoomActivity.this).setVisibility(View.GONE);

                        addChatMessage(getResources().getString(R.string.start_pay), 100, 0, 0, 0, "", "", "");

                        getStatusPanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                        getStatusText(StreamRoomActivity.this).setText(getResources().getString(R.string.mode_12_many));
                        getStatusText(StreamRoomActivity.this).setBackground(getDrawable(R.drawable.rounded_corner9));

                        getChatInput(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                        getSendButton(StreamRoomActivity.this).setVisibility(View.VISIBLE);

                        getStartPayArea(StreamRoomActivity.this).setVisibility(View.GONE);

                        hideVideoIcon();

                        cancelScheduledTask();
                        cancelTimeout();
                        dialog.cancel();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    static ImageView getSendButton(StreamRoomActivity activity) {
        return activity.sendButton;
    }

    /**
     * Bound to the streamer mute panel and the room audio icon. speakerEnabled is the state:
     * turning off mutes through stopStream, turning on unmutes through stopSession. getMicButton
     * is the room audio icon, the same widget as settingsButton. The more button click runs before
     * the change when muting and after it when unmuting.
     */
    private View.OnClickListener createMuteClickListener() {
        return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getSpeakerEnabled(StreamRoomActivity.this)) {
                        stopStream();

                        getMicButton(StreamRoomActivity.this)
                                .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_white_24dp));

                        getKeyboardButton(StreamRoomActivity.this).performClick();

                        setSpeakerEnabled(StreamRoomActivity.this, false);
                    }
                    else {
                        stopSession();

                        getMicButton(StreamRoomActivity.this)
                                .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_white_24dp));

                        setSpeakerEnabled(StreamRoomActivity.this, true);

                        getKeyboardButton(StreamRoomActivity.this).performClick();
                    }
                }
            };
    }

    static LinearLayout getStartPayArea(StreamRoomActivity activity) {
        return activity.emojiLayout;
    }

    /**
     * Inflates the room layout and binds every field to its widget, so it must run before initRoom
     * wires listeners. It also shows the wait dialog that startStreaming closes.
     */
    private void initViews() {
        setContentView(R.layout.activity_room);
        applyLanguage();
        this.videoPanel = (RelativeLayout) findViewById(R.id.view_panel);
        this.giftButton = (ImageView) findViewById(R.id.img_giftttt);

        this.countLabel = (TextView) findViewById(R.id.chat_room_new_msg_btn);

        // chatScroll is only bound on Android 8.0 and later; initRoom attaches its touch listener
        // under the same check, so on older versions it stays null and is never touched.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            chatScroll = (ScrollView) findViewById(R.id.remoteview_scroll);
        }
        TextView lawHint = (TextView) findViewById(R.id.law_hint);
        // A selected TextView is what lets a marquee ellipsize scroll, so the law hint can run
        // across the screen when its layout asks for a marquee.
        lawHint.setSelected(true);

        this.chatList = (ListView) findViewById(R.id.chat_text_list);
        this.localRenderer = (SurfaceViewRenderer) findViewById(R.id.localview);
        this.remoteRenderer = (SurfaceViewRenderer) findViewById(R.id.remoteview);

        this.bottomLayout = (LinearLayout) findViewById(R.id.localview_control);
        this.chatColorPanel = (RelativeLayout) findViewById(R.id.rl_chat_color);
        this.membersPanel = (RelativeLayout) findViewById(R.id.rl_members);
        this.callPanel = (RelativeLayout) findViewById(R.id.rl_streamer_scale);
        this.bottomBarPanel = (RelativeLayout) findViewById(R.id.rl_streamer_mute);
        this.cameraPanel = (RelativeLayout) findViewById(R.id.rl_notify_mute);

        this.footerPanel = (RelativeLayout) findViewById(R.id.rl_invite);
        this.bottomPanel = (RelativeLayout) findViewById(R.id.rl_user_share);
        this.camImage = (ImageView) findViewById(R.id.localview_ctr_cam);
        this.cameraButton = (ImageView) findViewById(R.id.localview_ctr_mic);
        this.micIcon = (ImageView) findViewById(R.id.localview_ctr_switch);

        this.controlsPanel = (RelativeLayout) findViewById(R.id.rl_member_cam);
        this.memberCamSwitch = (SwitchCompat) findViewById(R.id.room_member_cam);

        this.memberMicPanel = (RelativeLayout) findViewById(R.id.rl_member_mic);
        this.cameraSwitch = (SwitchCompat) findViewById(R.id.room_member_audio);

        this.audioImage = (ImageView) findViewById(R.id.room_audio);

        this.notifyAudioImage = (ImageView) findViewById(R.id.notify_audio);
        this.cameraIcon = (ImageView) findViewById(R.id.img_whisper);

        this.emojiPanel = (LinearLayout) findViewById(R.id.more_tool);
        this.moreButton = (ImageView) findViewById(R.id.img_more);
        this.countdownText = (TextView) findViewById(R.id.text_pointttttt);
        this.sendButton = (ImageView) findViewById(R.id.stream_chatroom_send_btn);
        this.chatInput = (EditText) findViewById(R.id.stream_chatroom_text);

        this.infoText = (TextView) findViewById(R.id.room_status);
        this.countText = (TextView) findViewById(R.id.text_length_here);

        this.emojiButton = (ImageView) findViewById(R.id.room_emoji_btn);
        this.inputPanel = (LinearLayout) findViewById(R.id.sms_text_action_panel);
        this.avatarView = (ImageView) findViewById(R.id.room_close_btn);
        this.followText = (TextView) findViewById(R.id.watermark);
        this.hintView = (TextView) findViewById(R.id.room_watcher);

        this.avatarImage = (ImageView) findViewById(R.id.room_avatar);
        this.statusText = (TextView) findViewById(R.id.room_nick);
        this.emojiIcon = (ImageView) findViewById(R.id.action_trace_btn);
        this.emojiGrid = (GridView) findViewById(R.id.room_emoji_grid);

        this.topPanel = (RelativeLayout) findViewById(R.id.top_panel);
        this.bottomArea = (RelativeLayout) findViewById(R.id.bottom_panel);
        this.emojiLayout = (LinearLayout) findViewById(R.id.start_pay_area);
        this.followLabel = (TextView) findViewById(R.id.start_pay_btn);

        this.coinText = (TextView) findViewById(R.id.start_private_btn);
        this.flashIcon = (ImageView) findViewById(R.id.room_load_img);

        // Although loadingDialog is static, each initViews creates a new one bound to this
        // activity and shows it at once.
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setTitle(R.string.setting_loading1);
        this.loadingDialog.setMessage(getResources().getString(R.string.dialog_wait));
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.show();

    this.chatToggleLabel = (TextView) findViewById(R.id.subtitle);
        this.bottomSubtitleText = (TextView) findViewById(R.id.subtitle_bottom);
        this.captionText = (TextView) findViewById(R.id.room_subtitle_text);
        this.bellIcon = (ImageView) findViewById(R.id.room_subtitle_icon);
        this.diceGamePanel = (RelativeLayout) findViewById(R.id.rl_dice_game);
        this.bottomRightPanel = (RelativeLayout) findViewById(R.id.rl_streamer_subtitle);

        this.bottomLeftPanel = (RelativeLayout) findViewById(R.id.rl_streamer_chat);
        this.chatText = (TextView) findViewById(R.id.room_chat_text);
        this.chatTextArea = (RelativeLayout) findViewById(R.id.chat_text_area);

        this.previewImage = (ImageView) findViewById(R.id.blurry);
        this.boxedSeekBar = (BoxedVertical) findViewById(R.id.toy_timer_seek_bar);
        this.extraLayout = (LinearLayout) findViewById(R.id.toy_timer_panel);
        this.chatCountText = (TextView) findViewById(R.id.toy_timer_text);
        this.animationView = (LottieAnimationView) findViewById(R.id.dice_rolling);
        this.animation = (LottieAnimationView) findViewById(R.id.red_envelope);
        this.closeButton = (Button) findViewById(R.id.dice_game2_catch_btn);

        // The room's other code reaches some of the views above under names of its own.
        this.headerPanel = (RelativeLayout) findViewById(R.id.view_panel);
        // findViewById returns the same widget for the same id, so each field below names a widget
        // already bound above: img_more, for example, is moreButton, controlsToggleButton and
        // panelToggleButton. A listener set through one name and a performClick or visibility
        // change through another therefore act on the same view.
        this.topBar = (RelativeLayout) findViewById(R.id.top_panel);
        this.newMessageText = (TextView) findViewById(R.id.chat_room_new_msg_btn);
        this.chatShownBadge = (TextView) findViewById(R.id.chat_room_new_msg_btn);
        this.chatHiddenBadge = (TextView) findViewById(R.id.chat_room_new_msg_btn);
        this.streamControls = (LinearLayout) findViewById(R.id.localview_control);
        this.guardPanel = (RelativeLayout) findViewById(R.id.rl_members);
        this.optionPanel = (RelativeLayout) findViewById(R.id.rl_streamer_mute);
        // room_audio is also audioImage, so the mute listener bound here changes its own icon
        // through getMicButton.
        this.settingsButton = (ImageView) findViewById(R.id.room_audio);
        this.extraPanel = (RelativeLayout) findViewById(R.id.rl_notify_mute);
        this.notifyButton = (ImageView) findViewById(R.id.notify_audio);
        this.requestPanel = (RelativeLayout) findViewById(R.id.rl_invite);
        this.pointPanel = (RelativeLayout) findViewById(R.id.rl_user_share);
        this.pauseButton = (ImageView) findViewById(R.id.localview_ctr_cam);
        // localview_ctr_mic is also cameraButton, so the volume listener bound here swaps its own
        // icon through getEmojiIcon.
        this.micButton = (ImageView) findViewById(R.id.localview_ctr_mic);
        this.switchButton = (ImageView) findViewById(R.id.localview_ctr_switch);
        this.micSwitch = (SwitchCompat) findViewById(R.id.room_member_cam);
        this.micPanel = (RelativeLayout) findViewById(R.id.rl_member_mic);
        this.optionsButton = (ImageView) findViewById(R.id.img_whisper);
        this.controlsToggleButton = (ImageView) findViewById(R.id.img_more);
        // All three names point at img_more, whose listener is the controls toggle; performClick
        // on any of them hides or shows the panels.
        this.panelToggleButton = (ImageView) findViewById(R.id.img_more);
        this.modeText = (TextView) findViewById(R.id.room_status);
        this.leaveButton = (ImageView) findViewById(R.id.room_close_btn);
        this.anchorNameText = (TextView) findViewById(R.id.watermark);
        this.nickText = (TextView) findViewById(R.id.room_nick);
        this.traceButton = (ImageView) findViewById(R.id.action_trace_btn);
        this.freeModeLayout = (LinearLayout) findViewById(R.id.start_pay_area);
        this.primaryActionText = (TextView) findViewById(R.id.start_pay_btn);
        this.secondaryActionText = (TextView) findViewById(R.id.start_private_btn);
        this.avatarImageLarge = (ImageView) findViewById(R.id.room_load_img);
        this.stopPanel = (RelativeLayout) findViewById(R.id.rl_dice_game);
        this.sharePanel = (RelativeLayout) findViewById(R.id.rl_streamer_subtitle);
        this.chatTogglePanel = (RelativeLayout) findViewById(R.id.rl_streamer_chat);
        this.toySeekBar = (BoxedVertical) findViewById(R.id.toy_timer_seek_bar);
        this.timeModeLayout = (LinearLayout) findViewById(R.id.toy_timer_panel);
        this.retryAnimation = (LottieAnimationView) findViewById(R.id.red_envelope);
        // Same widget as closeButton: getDiceOverlay shows and hides it for dice game 2, and its
        // click catches the boast.
        this.boastButton = (Button) findViewById(R.id.dice_game2_catch_btn);

    }

    /**
     * Returns micState, one of the two numeric strings sent with the statistics.
     */
    static String getRoomTitle(StreamRoomActivity activity) {
        return activity.micState;
    }

    /**
     * Called from outside to keep the room socket open through the next onPause only.
     */
    public static void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Picks one palette colour uniformly at random and stores it as a hex string; the palette
     * resource must not be empty.
     */
    private void pickRandomColor() {
        Random rand = new Random();
        int[] roomColors = getResources().getIntArray(R.array.room_colors);
        int index = rand.nextInt(roomColors.length);
        this.chatColor = ColorSheetUtils.INSTANCE.colorToHex(roomColors[index]);
    }

    static String getAvatarUrl(StreamRoomActivity activity) {
        return activity.avatarUrl;
    }

    /**
     * Keeps the new-message button in step with the list: once the last item is visible, for
     * example first 15 plus 5 visible of 20, the button is hidden. addChatMessage shows it when a
     * line arrives while the user is scrolled up.
     */
    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getNetworkText(StreamRoomActivity.this).setVisibility(View.GONE);
                                }
                            });
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            };
    }

    /**
     * Returns a random int from min up to max - 1; max must be greater than min, otherwise
     * Random.nextInt throws. computeSizeValue(1, 7) gives 1..6.
     */
    private int computeSizeValue(int min, int max) {
        Random rand = new Random();
        return (rand.nextInt(max - min) + min);
    }

        /**
         * Room socket callbacks, which OkHttp calls on its own thread.
         */
        private final class RoomSocketListener extends WebSocketListener {
            String token;
            public void setToken(String token) {
                this.token = token;
            }
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
            }
            /**
             * Each text frame is posted to the main looper, so handleSocketMessage always runs on
             * the UI thread and in arrival order. Binary frames are ignored.
             */
            @Override
            public void onMessage(WebSocket webSocket, String text) {

                (new Handler(getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        handleSocketMessage(webSocket, text);
                    }
                });

            }
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {

            }
            /**
             * The peer started closing, so the socket is closed with 1000 (normal closure), the
             * app's own reason type 2 (closed by the server) and the close reason are stored in
             * AppConstants for whoever reads them next, and the activity finishes. The reason may
             * be an empty string.
             */
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                AppConstants.pendingDialogType = 2;
                AppConstants.pendingDialogMessage = reason;
                AppConstants.errorCode = 2;
                AppConstants.errorMessage = reason;
                finish();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            }
        }

    static List getItemList(StreamRoomActivity activity) {
        return activity.itemList;
    }

    /**
     * Bound to the new-message button; scrolls the chat to its last line.
     */
    private View.OnClickListener createJumpToLatestListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamRoomActivity activity = StreamRoomActivity.this;
                StreamRoomActivity.invokeHandleStreamMessage(activity, (StreamChatAdapter) StreamRoomActivity.getChatList(activity).getAdapter());
            }
        };
    }

    static TextView getChatHiddenBadge(StreamRoomActivity activity) {
        return activity.chatHiddenBadge;
    }

    static TextView getChatShownBadge(StreamRoomActivity activity) {
        return activity.chatShownBadge;
    }

    /**
     * Bound to the streamer chat panel. The shown and hidden badges are both the new-message
     * button, so of each pair of visibility calls the second decides: hiding the chat with
     * badgeActive set leaves the button visible, and showing the chat with it set hides it.
     * Finally the more button click toggles the controls.
     */
    private View.OnClickListener createChatToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamRoomActivity activity = StreamRoomActivity.this;
                if (activity.chatVisible) {
                    StreamRoomActivity.getChatPanel(activity).setVisibility(View.GONE);
                    StreamRoomActivity.getChatToggleText(StreamRoomActivity.this)
                            .setText(StreamRoomActivity.this.getResources()
                            .getString(com.quareno.darkforest.R.string.show_chat));
                    StreamRoomActivity current = StreamRoomActivity.this;
                    current.chatVisible = false;
                    if (current.badgeActive) {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(View.GONE);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    } else {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(View.GONE);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(View.GONE);
                    }
                } else {
                    StreamRoomActivity.getChatPanel(activity).setVisibility(View.VISIBLE);
                    StreamRoomActivity.getChatToggleText(StreamRoomActivity.this)
                            .setText(StreamRoomActivity.this.getResources()
                            .getString(com.quareno.darkforest.R.string.hide_chat));
                    StreamRoomActivity current = StreamRoomActivity.this;
                    current.chatVisible = true;
                    if (current.badgeActive) {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(View.VISIBLE);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(View.GONE);
                    } else {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(View.GONE);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(View.GONE);
                    }
                }
                StreamRoomActivity.getControlsToggleButton(StreamRoomActivity.this).performClick();
            }
        };
    }

    static LinearLayout getEmojiLayout(StreamRoomActivity activity) {
        return activity.inputPanel;
    }

    // Applies the language saved in preferences to the app resources.
    private void applyLanguage() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The "tw" default never applies: without a stored "language" the contains check below
        // skips everything. A stored value outside the list leaves the locale unchanged but still
        // reapplies the configuration.
        String string = getSharedPreferences(PREF_KEY, MODE_PRIVATE).getString("language", "tw");
        if (getSharedPreferences(PREF_KEY, MODE_PRIVATE).contains("language")) {
            if (string.equals("cn")) {
                configuration.locale = Locale.CHINA;
            } else if (string.equals("en")) {
                configuration.locale = Locale.ENGLISH;
            } else if (string.equals("tw")) {
                configuration.locale = Locale.TAIWAN;
            } else if (string.equals("vi")) {
                configuration.locale = new Locale("vi", "VN");
            } else if (string.equals("th")) {
                configuration.locale = new Locale("th", "TH");
            } else if (string.equals("ja")) {
                configuration.locale = Locale.JAPAN;
            } else if (string.equals("ko")) {
                configuration.locale = Locale.KOREA;
            } else if (string.equals("ru")) {
                configuration.locale = new Locale("ru", "RU");
            }
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    /**
     * Selecting inside a post defers the jump to the message queue, after the code that changed
     * the adapter has returned.
     */
    private void scrollChatToBottom(StreamChatAdapter adapter) {
        chatList.post(new Runnable() {
            @Override
            public void run() {
                StreamRoomActivity.getChatList(StreamRoomActivity.this).setSelection(adapter.getCount() - 1);
            }
        });
    }

    static RelativeLayout getTopBar(StreamRoomActivity activity) {
        return activity.topBar;
    }

    /**
     * Attached to the chat scroll area on Android 8.0 and later. It consumes every event and acts
     * only when the finger lifts: with the controls shown it hides them through the more button,
     * otherwise it shows the top bar for 1.5 s, removing any pending hide first. It then closes an
     * open emoji grid and its input panel, or hides the keyboard.
     */
    private View.OnTouchListener createScreenTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (StreamRoomActivity.getActionsEnabled(StreamRoomActivity.this)) {
                    StreamRoomActivity.getControlsToggleButton(StreamRoomActivity.this).performClick();
                } else {
                    StreamRoomActivity activity = StreamRoomActivity.this;
                    activity.topBarHandler.removeCallbacks(activity.hideTopBarRunnable);
                    StreamRoomActivity.getTopBar(StreamRoomActivity.this).animate().alpha(1.0F).translationY(0.0F)
                            .setDuration(700L);
                    StreamRoomActivity current = StreamRoomActivity.this;
                    current.topBarHandler.postDelayed(current.hideTopBarRunnable, 1500L);
                }
                if (!StreamRoomActivity.getEmojiHidden(StreamRoomActivity.this)) {
                    StreamRoomActivity.getEmojiGrid(StreamRoomActivity.this).setVisibility(View.GONE);
                    StreamRoomActivity.getEmojiLayout(StreamRoomActivity.this).setVisibility(View.GONE);
                    StreamRoomActivity.getEmojiButton(StreamRoomActivity.this)
                            .setImageDrawable(StreamRoomActivity.this.getDrawable(com.quareno.darkforest.R.drawable.ic_mood_black_24dp));
                    StreamRoomActivity.setEmojiHidden(StreamRoomActivity.this, Boolean.TRUE);
                    StreamRoomActivity.getChatList(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                } else {
                    StreamRoomActivity.this.hideKeyboard();
                }
                return true;
            }
        };
    }

    static LinearLayout getExtraLayout(StreamRoomActivity activity) {
        return activity.extraLayout;
    }

    // Builds the chat message as JSON and sends it over the room socket.
    private void sendChatMessage() {
        JSONObject object = new JSONObject();
        try {
            // Private talk goes to the anchor. anchorUuid is the zero-padded text from
            // "WaterMark", so parseInt turns "00001234" back into 1234. Before a watermark arrives
            // anchorUuid is null, parseInt throws, the catch logs it and the input is still
            // cleared below.
            if (isPrivateTalk) {
                object.put("msg", chatInput.getText().toString());
                object.put("code", "PrivateTalk");
                object.put("target_uuid", Integer.parseInt(anchorUuid));
                object.put("color", chatColor);
            } else {
                object.put("msg", chatInput.getText().toString());
                object.put("code", "talk");
                object.put("color", chatColor);
                // A leading @ addresses one viewer: "@viewer1 hi" takes "viewer1" as the nick. A
                // known viewer nick gets target_role 1 and that viewer's uuid; the anchor's nick
                // shown in the header gets target_role 0 and anchorUuid, and wins when both match.
                // The "@nick " prefix is removed from msg only when a space follows the nick.
                if (chatInput.getText().length() > 0 && chatInput.getText().toString().charAt(0) == '@') {
                    String mentionedNick = chatInput.getText().toString().split(" ")[0].split("@")[1];
                    if (nickToUuid.containsKey(mentionedNick)) {
                        object.put("target_uuid", nickToUuid.get(mentionedNick));
                        object.put("target_role", "1");
                        object.put("msg", chatInput.getText().toString().replace("@" + mentionedNick + " ", ""));
                    }
                    if (mentionedNick.equals(nickText.getText())) {
                        object.put("target_uuid", anchorUuid);
                        object.put("target_role", "0");
                        object.put("msg", chatInput.getText().toString().replace("@" + mentionedNick + " ", ""));
                    }
                }
            }
            if (AppConstants.getRoomSocket() != null) {
                // Blank messages are not sent: removing spaces from "   " leaves nothing, so only
                // a notice is posted. lastSentMessage keeps the whole input, @ prefix included.
                if (object.getString("msg").replaceAll(" ", "").length() > 0) {
                    lastSentMessage = chatInput.getText().toString();
                    AppConstants.getRoomSocket().send(object.toString());
                    emojiButton.setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.ic_mood_black_24dp));
                    emojiHidden = Boolean.TRUE;
                    emojiGrid.setVisibility(View.GONE);
                    hideKeyboard();
                    chatList.setVisibility(View.VISIBLE);
                } else {
                    addChatMessage(getResources().getString(com.quareno.darkforest.R.string.message_empty), 100, 0, 0, 0, "", "", "");
                }
            } else {
                addChatMessage(getResources().getString(com.quareno.darkforest.R.string.room_send_fail), 100, 0, 0, 0, "", "", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Whatever happened above, the pending list and the input are cleared, so a failed send
        // loses the typed text.
        pendingMessages.clear();
        chatInput.setText("");
    }

    static TextView getInfoText(StreamRoomActivity activity) {
        return activity.infoText;
    }

    /**
     * Opens the request for a one-on-one call, used by the invite panel and the private start
     * button.
     */
    private void showAsk121Dialog() {
        VipRequestDialog dialog = new VipRequestDialog();
        dialog.setCancelable(false);
        dialog.setRoomActivity(this);
        dialog.show(getFragmentManager(), "ask121DialogFragment");
    }

    /**
     * Applies the room's intent extras and mode and wires nearly every listener. It needs the
     * views from initViews and streamerId from initRoomState.
     */
    private void initRoom(int mode) {
        roomMode = "" + mode;
        // privatePoint is kept in brightnessLevel, the price the VIP invite shows, and giftMin in
        // countdownValue.
        multiPoint = getIntent().getIntExtra("multiPoint", 0);
        brightnessLevel = getIntent().getIntExtra("privatePoint", 0);
        isTraced = getIntent().getBooleanExtra("trace", false);
        countdownValue = getIntent().getIntExtra("giftMin", 100);
        if (isTraced) {
            traceButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.icon_watched));
        } else {
            traceButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.icon_watch));
        }
        // The notification toggle persists under "roomNotify"; a missing value means notifications
        // are on.
        if (getSharedPreferences(PREF_KEY, MODE_PRIVATE).getBoolean("roomNotify", true)) {
            notifyButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.ic_volume_up_white_24dp));
            roomNotify = true;
        } else {
            notifyButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.ic_volume_off_white_24dp));
            roomNotify = false;
        }
        headerPanel.setOnClickListener(createPanelToggleListener());
        traceButton.setOnClickListener(createCloseListener());
        setupRoomViews();
        localRenderer.setOnTouchListener(createDragTouchListener());
        // The two switches only display state; their panels' listeners decide when they change.
        cameraSwitch.setClickable(false);
        micSwitch.setClickable(false);
        requestPanel.setOnClickListener(createRequestPanelListener());
        pauseButton.setOnClickListener(createPauseClickListener());
        micButton.setOnClickListener(createVolumeClickListener());
        micPanel.setOnClickListener(createVolumeClickListener());
        controlsPanel.setOnClickListener(createPauseClickListener());
        sharePanel.setOnClickListener(createShareClickListener());
        optionPanel.setOnClickListener(createMuteClickListener());
        pointPanel.setOnClickListener(createPauseToggleListener());
        chatList.setDivider(null);
        giftButton.setOnClickListener(createGiftClickListener());
        callPanel.setOnClickListener(createFullscreenToggleListener());
        chatList.setOnScrollListener(createScrollListener());
        chatList.setAdapter(createChatAdapter());
        optionsButton.setOnClickListener(createPrivateToggleListener());
        switchButton.setOnClickListener(createCameraSwitchListener());
        emojiButton.setOnClickListener(createEmojiToggleListener());
        controlsToggleButton.setOnClickListener(createControlsToggleListener());
        chatInput.addTextChangedListener(createCharCounterWatcher());
        chatInput.setOnClickListener(createInputClickListener());
        chatInput.setOnFocusChangeListener(createFocusChangeListener());
        chatInput.setOnEditorActionListener(createEditorActionListener());
        anchorNameText.setText(anchorName);
        primaryActionText.setOnClickListener(createPrimaryActionListener());
        secondaryActionText.setOnClickListener(createRequestPanelListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chatScroll.setOnTouchListener(createScreenTouchListener());
        }
        newMessageText.setOnClickListener(createJumpToLatestListener());
        pickRandomColor();
        settingsButton.setOnClickListener(createMuteClickListener());
        chatMessages.clear();
        nickText.setText(getIntent().getStringExtra("nick"));
        Glide.with(this).load(getIntent().getStringExtra("avatar")).into(avatarImage);
        Glide.with(this).load(getIntent().getStringExtra("avatar")).into(avatarImageLarge);
        leaveButton.setOnClickListener(createLeaveClickListener());
        // First watermark request after 3 s; startRunnable repeats every 60 s from then.
        timeoutHandler.postDelayed(startRunnable, 3000L);
        // The keyboard watcher calls setChatVisible on this activity.
        addKeyboardListener(this);
        // Exactly one of these blocks runs for the known modes; any other number keeps the layout
        // defaults. Mode 121 also starts the statistics reports at once through setupPrivateMode.
        if (mode == ROOM_MODE_121) {
            chatInput.setVisibility(View.VISIBLE);
            controlsToggleButton.setVisibility(View.VISIBLE);
            freeModeLayout.setVisibility(View.GONE);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_121));
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner11));
            requestPanel.setVisibility(View.GONE);
            controlsPanel.setVisibility(View.VISIBLE);
            micPanel.setVisibility(View.VISIBLE);
            pointPanel.setVisibility(View.GONE);
            setupPrivateMode();
        }
        if (mode == 1 || mode == 2) {
            chatInput.setVisibility(View.VISIBLE);
            controlsToggleButton.setVisibility(View.VISIBLE);
            freeModeLayout.setVisibility(View.GONE);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_12_many));
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner9));
        }
        if (mode == ROOM_MODE_LOBBY) {
            chatInput.setVisibility(View.VISIBLE);
            controlsToggleButton.setVisibility(View.VISIBLE);
            freeModeLayout.setVisibility(View.GONE);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_lobby));
            pointPanel.setVisibility(View.GONE);
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner12));
        }
        if (mode == ROOM_MODE_FREE) {
            chatInput.setVisibility(View.GONE);
            controlsToggleButton.setVisibility(View.GONE);
            freeModeLayout.setVisibility(View.VISIBLE);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_free));
            pointPanel.setVisibility(View.GONE);
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner12));
        }
        labelHandler.postDelayed(labelRunnable, 10000L);
        chatTogglePanel.setOnClickListener(createChatToggleListener());
        extraPanel.setOnClickListener(createNotifyToggleListener());
        stopPanel.setOnClickListener(createStopClickListener());
        stopPanel.setVisibility(View.GONE);
        // Tapping the red envelope hides it and asks the server to open the one whose key came
        // with the last "envelope" message.
        retryAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamRoomActivity.getLoadingAnimation(StreamRoomActivity.this).setVisibility(View.GONE);
                Context context = StreamRoomActivity.getAppContext();
                String streamKey = StreamRoomActivity.getStreamKey(StreamRoomActivity.this);
                StreamRoomActivity activity = StreamRoomActivity.this;
                ApiClient.openEnvelope(context, streamKey, activity.streamerId, activity);
            }
        });
        // Each change of the toy slider is sent over the toy socket as "vdata". On Android 8.0 and
        // later the phone also vibrates for 1 s at an amplitude of 12 per step, 120 for a value of
        // 10, cancelling the previous vibration first.
        toySeekBar.setOnBoxedPointsChangeListener(new BoxedVertical.OnValuesChangeListener() {
            @Override
            public void onPointsChanged(BoxedVertical vertical, int value) {
                Log.e("qqqq", value + ": toy value");
                AppConstants.getToySocket().send("{ \"code\": \"vdata\", \"v\": " + value + " }");
                Vibrator systemService = (Vibrator) StreamRoomActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = VibrationEffect.createOneShot(1000L, value * 12);
                    systemService.cancel();
                    systemService.vibrate(effect);
                }
            }

            @Override
            public void onStartTrackingTouch(BoxedVertical vertical) {}

            @Override
            public void onStopTrackingTouch(BoxedVertical vertical) {}
        });
        // getAppContext is this activity; the language is only set when initialisation did not
        // report an error.
        textToSpeech = new TextToSpeech(getAppContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    StreamRoomActivity.this.textToSpeech.setLanguage(Locale.CHINESE);
                }
            }
        });
        boastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamRoomActivity.this.catchBoast();
            }
        });
    }

    static Boolean getTraced(StreamRoomActivity activity) {
        return activity.isTraced;
    }

    /**
     * Reads the whole stream as text with the default charset, appending a newline after every
     * line, so a file without a trailing newline gains one and an empty stream gives "". The
     * stream is closed on every path; an IOException while reading is logged and the text read so
     * far is returned.
     */
    public static String readStream(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        try {
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable th) {
            try {
                inputStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            throw th;
        }
        try {
            inputStream.close();
        } catch (IOException closeError) {
            closeError.printStackTrace();
        }
        return sb.toString();
    }

    // Tells the listener whenever the soft keyboard opens or closes.
    private void addKeyboardListener(InviteListener listener) {
        View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean keyboardOpen;
            private final int baseDp;
            private final int thresholdDp;
            private final Rect visibleFrame;

            {
                // thresholdDp of 148 is converted to pixels on each layout, 444 px at a density of
                // 3. The keyboard counts as open when the root view is at least that much taller
                // than the visible frame.
                baseDp = 100;
                thresholdDp = 48 + 100;
                visibleFrame = new Rect();
            }

            @Override
            public void onGlobalLayout() {
                float threshold = thresholdDp;
                DisplayMetrics displayMetrics = contentView.getResources().getDisplayMetrics();
                boolean isOpen = true;
                int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, threshold, displayMetrics);
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int height = contentView.getRootView().getHeight();
                Rect frame = visibleFrame;
                if (height - (frame.bottom - frame.top) < thresholdPx) {
                    isOpen = false;
                }
                // Only changes are reported, so repeated layouts with the keyboard in the same
                // state do nothing. setChatVisible receives true when the keyboard opens.
                if (isOpen == keyboardOpen) {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                keyboardOpen = isOpen;
                listener.setChatVisible(isOpen);
            }
        });
    }

    static ImageView getTraceButton(StreamRoomActivity activity) {
        return activity.traceButton;
    }

    static RelativeLayout getCameraPanel(StreamRoomActivity activity) {
        return activity.cameraPanel;
    }

    /**
     * The adapter holds the static chatMessages list and the streamer id, so streamerId must be
     * set before it is built.
     */
    private StreamChatAdapter createChatAdapter() {
        StreamChatAdapter adapter = new StreamChatAdapter(this, chatMessages);
        adapter.setStreamerId(streamerId);
        adapter.setActivity(this);
        return adapter;
    }

    // Dispatches a message received on the room socket by its "code" field.
    public void handleSocketMessage(WebSocket socket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            Log.e("WSListener", text);

            // Only the first "ready" after onCreate answers with ViewerVerify. The token is the
            // value part of the session cookie: "sid=abc; Path=/" yields "abc". cn is 1 when the
            // server prefix contains "mbcn". streamerId is written without quotes, so it must be
            // numeric for the JSON to be valid.
            if (json.getString("code").equals("ready")) {
                if (shareActive == 0) {
                    shareActive++;
                    if (AppConstants.serverPrefix.contains("mbcn")) {
                        socket.send("{\"code\":\"ViewerVerify\"," +
                                "\"PortraitStatus\":" + 1 + "," +
                                "\"room\":" + streamerId + "," +
                                "\"token\":\"" + ApiClient.sessionCookie.split("=")[1].split(";")[0] + "\", " +
                                "\"langConvert\": 0," +
                                " \"cn\": 1 }");
                    } else {
                        socket.send("{\"code\":\"ViewerVerify\"," +
                                "\"PortraitStatus\":" + 1 + "," +
                                "\"room\":" + streamerId + "," +
                                "\"token\":\"" + ApiClient.sessionCookie.split("=")[1].split(";")[0] + "\", " +
                                "\"langConvert\": 0," +
                                " \"cn\": 0 }");
                    }
                    return;
                } else {
                    return;
                }
            }

            // The anchor's portrait means the stream exists. initRenderers is posted rather than
            // called, so it runs after this message has been handled. Rooms 1, 2 and 8 only post
            // their start notice; room 8 also loads the free chat configuration.
            if (json.getString("code").equals("PuberPortrait")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        invokeInitRenderers(StreamRoomActivity.this);
                    }
                });
                if (roomId.equals("4")) {
                    addChatMessage(getResources().getString(R.string.room_start_private_chat), 100, 0, 0, 0, "", "", "");

                    diceGamePanel.setVisibility(View.VISIBLE);
                    // Room type "4" is a private room, so the dice panel and the dialog helper are
                    // set up as soon as the anchor's portrait arrives. streamerId must parse as an
                    // int, because it doubles as the anchor's uuid.
                    chatClient = new RoomDialogHelper(this, AppConstants.userUuid, Integer.parseInt(streamerId));
                    chatClient.connect(this);

                } else if (roomId.equals("1") || roomId.equals("2")) {
                    addChatMessage(getResources().getString(R.string.room_start_multi_chat), 100, 0, 0, 0, "", "", "");

                } else if (roomId.equals("8")) {
                    addChatMessage(getResources().getString(R.string.room_start_free_chat), 100, 0, 0, 0, "", "", "");

                    ApiClient.loadFreeChatConfig(getApplicationContext(), this);
                }

                return;
            }

            // A gift broadcast plays the gift sound and vibrates while notifications are on,
            // starts a gift animation unless one is still showing, and always adds a chat line
            // built from nick, GiftName and point.
            if (json.getString("code").equals("broadcastGift")) {

                if (roomNotify) {
                    // A new MediaPlayer is created for each gift and replaces the previous one in
                    // player, which is released. The sound only plays while the chat is visible.
                    if (player != null) {
                        player.release();
                    }
                    player = MediaPlayer.create(getApplicationContext(), R.raw.gift_146eef15);
                    player.setLooping(false);
                    player.start();
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(500);
                            }
                        }
                    });
                }

                // giftDialogClosed is a Boolean, so it must be set before the first gift arrives or
                // unboxing it throws.
                if (giftDialogClosed) {
                    // giftNames maps each gift index, as a string, to its name and is filled by
                    // "GiftList". If no list has arrived yet, the lookup gives null.
                    showGiftDialog((String) giftNames.get(json.getString("giftIndex")));

                }
                addChatMessage(String.format(getResources().getString(R.string.room_someone_send_gift), json.getString("nick"), json.getString("GiftName"), json.getString("point")),
                        100, 0, 0, 0, "", "", "");

                return;
            }

            // The anchor left: the room socket is closed with the normal close code and a reason
            // text.
            if (json.getString("code").equals("PuberLeave")) {
                AppConstants.getSocket().close(1000, "主播離開聊天室");
                return;
            }

            // Creation and join form a chain: "create_room_ok" sends room_join, and
            // "room_joined_ok" reports the member stream ready and lets pauseStream act.
            if (json.getString("code").equals("create_room_ok")) {
                joinRoom();

                return;
            }

            if (json.getString("code").equals("room_joined_ok")) {
                sendStreamReady();
                ended = true;
                addChatMessage(getResources().getString(R.string.phone_share_video), 100, 0, 0, 0, "", "", "");

                return;
            }

            // The one-on-one call was accepted. In room 8 the free-mode extras give way to chat
            // and the free timers stop. In every room a new data channel helper connects, the
            // watermark stops moving, the statistics reports restart and the room label changes to
            // one-on-one.
            if (json.getString("code").equals("vipReady")) {
                inCall = true;

                if (roomId.equals("8")) {
                    chatInput.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                    extraLayout.setVisibility(View.GONE);
                    hideVideoIcon();
                    cancelScheduledTask();
                    cancelTimeout();
                }

                chatClient = new RoomDialogHelper(this, AppConstants.userUuid, Integer.parseInt(streamerId));
                chatClient.connect(this);

                diceGamePanel.setVisibility(View.VISIBLE);
                addChatMessage(getResources().getString(R.string.room_start_private_chat), 100, 0, 0, 0, "", "", "");

                stopLabelCycle();

                scheduleStatsRefresh();
                footerPanel.setVisibility(View.GONE);
                infoText.setText(getResources().getString(R.string.mode_121));
                infoText.setBackground(getDrawable(R.drawable.rounded_corner11));

                // The flags were set by the invite dialog's switches. When either is on,
                // isPrivateMode keeps them, and clicking bottomPanel, the share panel, runs the
                // pause toggle, whose first tap starts publishing.
                if (isCamEnabled || audioEnabled) {
                    isPrivateMode = true;
                    bottomPanel.setVisibility(View.GONE);
                    bottomPanel.performClick();
                } else {
                    isPrivateMode = false;
                    bottomPanel.setVisibility(View.VISIBLE);
                }

                // Shows the top bar and schedules a single hide 1.5 s later.
                topPanel.animate().alpha(1f).translationY(0f).setDuration(700);
                topBarHandler.removeCallbacks(hideTopBarRunnable);
                topBarHandler.postDelayed(hideTopBarRunnable, 1500);

                return;
            }

            // Rebuilds the gift list and the index-to-name map; a gift with index 3 is stored
            // under "3", the form "broadcastGift" looks it up by. Names from an earlier list stay
            // in giftNames unless the new list reuses their index.
            if (json.getString("code").equals("GiftList")) {
                gifts.clear();
                JSONArray giftArray = json.getJSONArray("gift");
                gifts.addAll(GiftItem.parseList(giftArray));
                for (int i = 0; i < gifts.size(); i++) {
                    giftNames.put("" + ((GiftItem) gifts.get(i)).getIndex(), ((GiftItem) gifts.get(i)).getName());
                }

                if (autoScalingEnabled && isGiftOpen) {
                    giftDialog.updateGifts(gifts);
                }

                return;
            }

            // Chat broadcast. sys and web are read first, so a message without them is dropped by
            // the catch below before anything is shown. The sound plays for messages aimed at this
            // user or at everyone (-1) while notifications are on.
            if (json.getString("code").equals("BroadcastTalk")) {
                int sys = json.getInt("sys");
                int web = json.getInt("web");

                if (roomNotify && json.getInt("target_uuid") == AppConstants.userUuid) {
                    if (player != null) {
                        player.release();
                    }
                    player = MediaPlayer.create(getApplicationContext(), R.raw.text_7f9aa0ac);
                    player.setLooping(false);
                    player.start();
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(500);
                            }
                        }
                    });
                } else if (roomNotify && json.getInt("target_uuid") == -1) {
                    if (player != null) {
                        player.release();
                    }
                    player = MediaPlayer.create(getApplicationContext(), R.raw.text_7f9aa0ac);
                    player.setLooping(false);
                    player.start();
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(500);
                            }
                        }
                    });
                }

                // Four display cases by target: everyone (-1), the anchor, this user, or another
                // viewer. In the last two the sender is labelled as the anchor. Every line passes
                // role, uuid, sys and web through, which removeEntry matches on, and this user's
                // own chatColor as colour.
                if (json.getString("target_uuid").equals("-1")) {
                    // The speaker label is "anchor" when the sender's uuid equals streamerId, "me"
                    // when it is the user's own uuid, and otherwise the escaped nick. Colour and
                    // message text are HTML-escaped before they are embedded.
                    addChatMessage(
                            ((Integer.parseInt(streamerId) == json.getInt("uuid")))
                                    ? "<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + "</font><font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"
                                    : (AppConstants.userUuid == json.getInt("uuid"))
                                    ? "<font color=\"#ffffff\">" + getResources().getString(R.string.me) + "</font><font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"
                                    : "<font color=\"#adc1f7\">" + TextUtils.htmlEncode(json.getString("nick")) + " </font><font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>",
                            json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                    );
                    return;
                } else if (streamerId.equals(json.getString("target_uuid"))) {
                    if (json.getInt("uuid") == AppConstants.userUuid) {
                        String tag = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + "</font>");
                        addChatMessage(
                                "<font color=\"#ffffff\">" + getResources().getString(R.string.me) + " </font>" + tag + "<font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>",
                                json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                        );
                    } else {
                        String tag = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + "</font>");
                        addChatMessage(
                                "<font color=\"#adc1f7\">" + TextUtils.htmlEncode(json.getString("nick")) + " </font>" + tag + ": <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>",
                                json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                        );
                    }
                } else if (json.getInt("target_uuid") == AppConstants.userUuid) {
                    try {
                        String tag = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#ffffff\">" + getResources().getString(R.string.me) + "</font>");
                        addChatMessage(
                                "<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + " </font>" + tag + ": <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>",
                                json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                        );
                    } catch (Exception nm) {
                        Log.e("qqqq", nm.toString());
                    }
                } else {
                    // uuidToNick is keyed by Integer uuid. A target missing from the latest viewer
                    // list shows as the text "null".
                    String tag = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#adc1f7\">" + TextUtils.htmlEncode(String.valueOf(uuidToNick.get(json.getInt("target_uuid")))) + "</font>");
                    addChatMessage(
                            "<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + " </font>" + tag + ": <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>",
                            json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                    );
                }

                return;
            }

            // A viewer followed the streamer; the notice uses viewer_nick.
            if (json.getString("code").equals("broadcastaddPuber")) {
                addChatMessage(
                        (json.getString("viewer_nick")) + " " + getResources().getString(R.string.chatroom_follow_streamer),
                        100, 0, 0, 0, "", "", ""
                );
                return;
            }

            // Billing tick: the first one posts the start notice, and every one shows the
            // remaining points.
            if (json.getString("code").equals("startTimer")) {
                if (isWatching) {
                    isWatching = false;
                    addChatMessage("開始計費", 100, 0, 0, 0, "", "", "");
                }
                countdownText.setText(json.getInt("point") + "");

                return;
            }

            // The anchor invites this member to a one-on-one call.
            if (json.getString("code").equals("vipResponse")) {
                startVipAlert(socket, json);
                addChatMessage(getResources().getString(R.string.chatroom_invite_private), 100, 0, 0, 0, "", "", "");
                return;
            }

            // Stores the watermark text and the anchor uuid padded to eight digits, so 1234
            // becomes "00001234"; labelRunnable alternates the two.
            if (json.getString("code").equals("WaterMark")) {
                anchorName = json.getString("msg");
                anchorUuid = new DecimalFormat("00000000").format(json.getInt("uuid"));
                return;
            }

            if (json.getString("code").equals("BroadcastNick")) {
                // Only the first "BroadcastNick" after onCreate decides, from the "roomPrivate"
                // extra, whether this is a private room with private talk forced on.
                if (initialized) {
                    initialized = false;
                    if (getIntent().getIntExtra("roomPrivate", 0) == 1) {
                        privateRoom = true;
                        isPrivateTalk = true;
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getCameraIcon(StreamRoomActivity.this).setImageDrawable(getDrawable(R.drawable.icon_private_on));
                                getChatInput(StreamRoomActivity.this).setBackground(getDrawable(R.drawable.circle_rectangle_off));
                            }
                        });
                    } else {
                        privateRoom = false;
                        isPrivateTalk = false;
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getCameraIcon(StreamRoomActivity.this).setImageDrawable(getDrawable(R.drawable.icon_private_off));
                                getChatInput(StreamRoomActivity.this).setBackground(getDrawable(R.drawable.circle_rectangle));
                            }
                        });
                    }

                }

                JSONArray viewersArray = json.getJSONArray("list");

                nickToUuid.clear();
                uuidToNick.clear();

                // Both maps are rebuilt from scratch for the new viewer list.
                for (int i = 0; i < viewersArray.length(); i++) {
                    nickToUuid.put(viewersArray.getJSONObject(i).getString("nick"), viewersArray.getJSONObject(i).getInt("uuid"));
                    uuidToNick.put(viewersArray.getJSONObject(i).getInt("uuid"), viewersArray.getJSONObject(i).getString("nick"));
                    // The whole list is reparsed on each iteration with the same result. An empty
                    // list leaves memberList as it was.
                    memberList = RankEntry.parseList(json.getJSONArray("list"));
                }

                // The joining viewer is announced only in rooms that are not private.
                if (!privateRoom) {
                    addChatMessage(json.getString("nick") + " " + getResources().getString(R.string.chatroom_enter)
                            , 100, json.getInt("uuid"), 0, 0, json.getString("nick"), "", "");
                }

                // When this user's own nickname appears nowhere in the message text, an error
                // notice is posted.
                if (!json.toString().contains(ApiClient.nickname)) {
                    addChatMessage("連線發生錯誤", 100, 0, 0, 0, "", "", "");
                }

                // The viewer count shown is the length of the list.
                int viewerCount = json.getJSONArray("list").length();
                hintView.setText(viewerCount + "");
                return;
            }

            // Viewer list update without the maps: only the count and the member dialog's list are
            // refreshed.
            if (json.getString("code").equals("refreshViewerList")) {
                int viewerCount = json.getJSONArray("list").length();
                hintView.setText(viewerCount + "");
                memberList = RankEntry.parseList(json.getJSONArray("list"));
                callState.adapter.updateUsers(memberList);

                return;
            }

            if (json.getString("code").equals("WaitVIP")) {
                addChatMessage(getResources().getString(R.string.chatroom_waiting_reply), 100, 0, 0, 0, "", "", "");
                return;
            }

            if (json.getString("code").equals("RejectVIP")) {
                addChatMessage(getResources().getString(R.string.chatroom_reject), 100, 0, 0, 0, "", "", "");
                return;
            }

            // Whisper. The alert sounds only for whispers from someone else, and unlike
            // BroadcastTalk the line keeps the sender's colour.
            if (json.getString("code").equals("PrivateTalk")) {
                int sys = json.getInt("sys");
                int web = json.getInt("web");
                if (roomNotify && json.getInt("uuid") != AppConstants.userUuid) {
                    if (player != null) {
                        player.release();
                    }
                    player = MediaPlayer.create(getApplicationContext(), R.raw.text_7f9aa0ac);
                    player.setLooping(false);
                    player.start();
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(500);
                            }
                        }
                    });
                }

                // A sender uuid equal to streamerId means the anchor whispered to the user. Any other
                // sender is shown as the user whispering to the anchor.
                if (json.getInt("uuid") == Integer.parseInt(streamerId)) {
                    addChatMessage(
                            "<font color=\"#eba4af\"> " + getResources().getString(R.string.anchor) + " </font> " + getResources().getString(R.string.room_whispering) + "<font color=\"#ffffff\"> " + getResources().getString(R.string.me) + "</font>: <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\"> " + TextUtils.htmlEncode(json.getString("msg")) + "</font>",
                            json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), json.getString("color"), json.getString("msg")
                    );
                    return;
                }
                addChatMessage(
                        "<font color=\"#ffffff\"> " + getResources().getString(R.string.me) + " </font>" + getResources().getString(R.string.room_whispering) + "<font color=\"#eba4af\"> " + getResources().getString(R.string.anchor) + "</font>: <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\"> " + TextUtils.htmlEncode(json.getString("msg")) + "</font>",
                        json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), json.getString("color"), json.getString("msg")
                );

                return;
            }

            // The server rejected a message sent too soon after the last one; the input is cleared
            // and a notice posted.
            if (json.getString("code").equals("OverCDTime")) {
                chatInput.setText(emptyText);
                chatInput.setSelection(chatInput.getText().length());

                addChatMessage(getResources().getString(R.string.chatroom_too_fast), 100, 0, 0, 0, "", "", "");

                return;
            }

            if (json.getString("code").equals("ToyNotReady")) {
                addChatMessage(json.getString("msg"), 100, 0, 0, 0, "", "", "");
                return;
            }

            // A system message with a particular keyword also requests the gift list and lets
            // later lists refresh the open gift dialog.
            if (json.getString("code").equals("sysMsg")) {
                if (json.getString("msg").contains("藍芽")) {
                    AppConstants.getSocket().send("{\"code\": \"GiftList\"}");
                    autoScalingEnabled = true;
                }
                addChatMessage(json.getString("msg"), 100, 0, 0, 0, "", "", "");
                return;
            }

            // Paid or free multi mode. Paid stops the network check chain and shows the loading
            // image unless this member started paying here; free restarts the chain after 5 s.
            if (json.getString("code").equals("activeMany")) {
                if (json.getInt("isPay") == 1) {
                    if (!videoPending) {
                        flashIcon.setVisibility(View.VISIBLE);
                    }
                    infoText.setText(getResources().getString(R.string.mode_12_many));
                    infoText.setBackground(getDrawable(R.drawable.rounded_corner9));
                    animHandler.removeCallbacks(refreshTask);
                } else {
                    flashIcon.setVisibility(View.GONE);
                    infoText.setText(getResources().getString(R.string.mode_free));
                    infoText.setBackground(getDrawable(R.drawable.rounded_corner12));
                    animHandler.postDelayed(refreshTask, 5000);
                }
                return;
            }

            // Withdrawn messages are removed from the chat by viewer uuid, sys and web.
            if (json.getString("code").equals("withdraw")) {
                removeEntry(json.getInt("viewer_uuid"), json.getInt("sys"), json.getInt("web"));
                return;
            }

            // Guard status shows or hides the guard panel and its member list.
            if (json.getString("code").equals("ViewerGuard")) {
                if (json.getInt("guard") == 1) {
                    guardPanel.setVisibility(View.VISIBLE);
                } else {
                    // Losing guard status also dismisses the room state dialog when it is open.
                    if (callState.isAdded()) {
                        callState.dismiss();
                    }
                    guardPanel.setVisibility(View.GONE);
                }

                return;
            }

            // Talk permission changed: rank 0 marks a member who may talk and rank 1 a muted one,
            // matched on sys, web and uuid together.
            if (json.getString("code").equals("TalkStatus")) {
                if (json.getInt("canTalk") == 1) {
                    for (RankEntry item : (List<RankEntry>) memberList) {
                        if (item.getSys() == json.getInt("sys")
                                && item.getWeb() == json.getInt("web")
                                && item.getUuid() == json.getInt("viewer_uuid")) {
                            item.setRank(0);
                        }
                    }
                } else {
                    for (RankEntry item : (List<RankEntry>) memberList) {
                        if (item.getSys() == json.getInt("sys")
                                && item.getWeb() == json.getInt("web")
                                && item.getUuid() == json.getInt("viewer_uuid")) {
                            item.setRank(1);
                        }
                    }
                }

                callState.adapter.updateUsers(memberList);

                return;
            }

            // Live subtitles go into both labels; toggleSubtitles decides which one is visible.
            if (json.getString("code").equals("subtitle")) {
                chatToggleLabel.setText(json.getString("transcript"));
                bottomSubtitleText.setText(json.getString("transcript"));
                return;
            }

            // Timed toy session: the remaining seconds are shown and a second socket opens to the
            // proxy for this room and uuid; its "TimeModeStart" starts the countdown.
            if (json.getString("code").equals("TimeModeInit")) {
                countdownSeconds = json.getInt("time");
                chatCountText.setText(countdownSeconds + "");
                connectSocket(AppConstants.proxyUrl + "/?room=" + streamerId + "&uuid=" + json.getInt("uuid"));
                timeModeLayout.setVisibility(View.VISIBLE);
                return;
            }

            // Dice game 1 roll. The points are joined after the nick, so a nick with points 3 and
            // 5 becomes "nick,3,5", shown after the 6 s animation as a type 101 line.
            if (json.getString("code").equals("game")) {
                diceRolling = true;
                animationView.setVisibility(View.VISIBLE);
                addChatMessage(json.getString("nick") + " " + getResources().getString(R.string.dice_rolling), 100, 0, 0, 0, "", "", "");

                String resultText = "" + json.getString("nick");
                for (int i = 0; i < json.getJSONArray("point").length(); i++) {
                    resultText = resultText + "," + json.getJSONArray("point").getInt(i);
                }

                String finalText = resultText;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getAnimationView(StreamRoomActivity.this).setVisibility(View.GONE);
                        addChatMessage(finalText, 101, 0, 0, 0, "", "", "");
                        StreamRoomActivity.setDiceRolling(StreamRoomActivity.this, false);
                    }
                }, 6000);

                return;
            }

            // Room notices appear only when role is non-zero and isTest is 0.
            if (json.getString("code").equals("roomNotice")) {
                if (json.getInt("role") != 0 && json.getInt("isTest") == 0) {
                    String noticeText = json.getString("text");
                    addChatMessage(getResources().getString(R.string.room_broadcast) + " " + noticeText, 102, 0, 0, 0, "", "", "");
                }
                return;
            }

            // The envelope key is stored even when role is 0 and nothing is shown. Test envelopes
            // appear only for one stored account; other envelopes always appear.
            if (json.getString("code").equals("envelope")) {
                avatarUrlText = json.getString("key");
                if (json.getInt("role") == 0) {
                    return;
                }

                if (json.getInt("isTest") == 1) {
                    String account = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).getString("account", "");
                    if (account.equals("test_user1")) {
                        showEnvelope();
                    }
                } else {
                    showEnvelope();
                }

                return;
            }

            // Sticker line: the sticker name goes in as the message with type 103.
            if (json.getString("code").equals("sticker")) {
                addChatMessage(json.getString("sticker_name"), 103, 0, 1, 1, "", "", "");
                return;
            }

        } catch (Exception e) {
            Log.e("qqqq", e.toString());
        }
    }

    /**
     * Closes the web socket with the normal close code and a reason text.
     */
    public void closeConnection() {
        WebSocket socket = AppConstants.getWebSocket();
        socket.close(1000, "離開聊天室");
    }

    public void hideVideoIcon() {
        this.previewImage.setVisibility(View.GONE);
    }

    public void hideKeyboard() {
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.chatInput.getWindowToken(), 0);
        // emojiHidden is unboxed and must be non-null; the input panel is hidden only when it is
        // visible (0 is VISIBLE, 8 is GONE).
        if ((emojiHidden) && (this.inputPanel.getVisibility() == View.VISIBLE)) {
            this.inputPanel.setVisibility(View.GONE);
        }
        // After hiding the keyboard the chat always jumps to its last line.
        StreamChatAdapter adapter = (StreamChatAdapter)this.chatList.getAdapter();
        scrollChatToBottom(adapter);
    }

    public void joinRoom() {
        WebSocket socket = AppConstants.getWebSocket();
        socket.send("{\"code\":\"room_join\"}");
    }

    /**
     * Tells the server the member stream is ready, then on the UI thread makes the switches, the
     * Janus handle and the preview match audioEnabled and isCamEnabled, and reports the video
     * state with MemberStreamResume or MemberStreamPause. The audio switch and getVolumeIcon
     * follow audio; the member camera switch and the preview follow video.
     */
    public void sendStreamReady() {
        WebSocket socket = AppConstants.getWebSocket();
        socket.send("{\"code\":\"MemberStreamReady\"}");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (audioEnabled) {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(true);
                    getPlayerController(StreamRoomActivity.this).getHandle().enableAudio();
                    getVolumeIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn));
                } else {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(false);
                    getPlayerController(StreamRoomActivity.this).getHandle().disableAudio();
                    getVolumeIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn_off));
                }

                if (isCamEnabled) {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(true);
                    getPlayerController(StreamRoomActivity.this).getHandle().enableVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send("{\"code\": \"MemberStreamResume\"}");
                } else {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(false);
                    getPlayerController(StreamRoomActivity.this).getHandle().disableVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send("{\"code\": \"MemberStreamPause\"}");
                }
            }
        });
    }

    public void onCloseRequested() {
        final Dialog dialog = new Dialog(this, R.style.RoomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_room_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.textView1);
        // isTraced is a Boolean and is unboxed here, so it must be set before this dialog opens
        // or a NullPointerException is thrown.
        if (this.isTraced) {
            textView.setText(getResources().getString(R.string.cancel_follow_anchor_quest));
        } else {
            textView.setText(getResources().getString(R.string.follow_anchor_quest));
        }
        Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The OK button sends the opposite of the current follow state: 0 unfollows, 1
                // follows. streamerId must be numeric or parseInt throws.
                if (getTraced(StreamRoomActivity.this)) {
                    ApiClient.toggleFavorite(getApplicationContext(), Integer.parseInt(streamerId), 0, getWatchButton(StreamRoomActivity.this), StreamRoomActivity.this);
                } else {
                    ApiClient.toggleFavorite(getApplicationContext(), Integer.parseInt(streamerId), 1, getWatchButton(StreamRoomActivity.this), StreamRoomActivity.this);
                }

                dialog.cancel();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Result of a follow or unfollow: 0 means no longer following, any other value following.
     * isTraced is updated for the next dialog and the top bar is shown for 1.5 s.
     */
    public void toggleFollow(int status) {
        if (status == 0) {
            isTraced = Boolean.FALSE;
            addChatMessage(getResources().getString(R.string.cancel_follow_anchor), 100, 0, 0, 0, "", "", "");
        } else {
            isTraced = Boolean.TRUE;
            addChatMessage(getResources().getString(R.string.follow_anchor), 100, 0, 0, 0, "", "", "");
        }
        this.topPanel
                .animate()
                .alpha(1.0f)
                .translationY(0)
                .setDuration(700);
        topBarHandler.removeCallbacks(hideTopBarRunnable);
        topBarHandler.postDelayed(hideTopBarRunnable, 1500);
    }

    /**
     * Starts the network check after 5 s and one layout pass after 1.5 s.
     */
    @Override
    public void onRoomReady() {
        animHandler.postDelayed(refreshTask, 5000);
        controlHandler.postDelayed(controlTask, 1500);
    }

    /**
     * Confirms muting or unmuting a viewer: canTalk 1 asks to let them talk, anything else to mute
     * them. The server's "TalkStatus" answer updates the member list.
     */
    public void showMuteDialog(final long viewerUuid, String name, int sys, int web, final int canTalk) {
        String message;
        if (canTalk == 1) {
            message = String.format(this.getResources().getString(R.string.room_unmute_user), name);
        } else {
            message = String.format(this.getResources().getString(R.string.room_mute_user), name);
        }

        final Dialog dialog = new Dialog(this, R.style.RoomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_room_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.textView1);
        textView.setText(Html.fromHtml(message));
        Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (canTalk == 1) {
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send(("{ \"code\": \"TalkStatus\", \"viewer_uuid\": " + viewerUuid + ", \"sys\": " + sys + ", \"web\":" + web + ", \"canTalk\":1 }"));
                } else {
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send(("{ \"code\": \"TalkStatus\", \"viewer_uuid\": " + viewerUuid + ", \"sys\": " + sys + ", \"web\":" + web + ", \"canTalk\":0 }"));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Confirming either finishes directly or, when the live room URL contains the stream host,
     * stops the member stream and closes the socket.
     */
    public void showLeaveDialog() {
        final Dialog dialog = new Dialog(this, R.style.RoomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_room_dialog);

        TextView textView = (TextView) dialog.findViewById(R.id.textView1);

        textView.setText(getResources().getString(R.string.chatroom_isLeave));

        Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_button_cancel);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppConstants.liveRoomUrl.contains(AppConstants.streamHost)) {
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send("{\"code\":\"stopMemberStream\",\"RoomName\":2}");
                    closeConnection();
                } else {
                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Confirms a gift during a call. Gifts are rate-limited by the previous gift's price in
     * seconds: after a gift with price 30 at time t, the next confirmation is offered only after t
     * + 30000 ms, otherwise the gift dialog closes with a notice. Outside a call a one-button
     * notice says gifts are not supported.
     */
    public void showGiftDialog(GiftItem gift, final int price, final RoomGiftDialog giftDialog) {
        if (inCall) {
            if ((new Date().getTime() - lastActionTime) > (price * 1000)) { // price回傳秒數
                final Dialog dialog = new Dialog(this, R.style.RoomDialog);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.fragment_room_dialog);
                TextView textView = (TextView) dialog.findViewById(R.id.textView1);
                textView.setText(String.format(this.getResources().getString(R.string.home_gift), gift.getName(), "" + gift.getPrice()));
                Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
                Button cancelButton = (Button) dialog.findViewById(R.id.dialog_button_cancel);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        WebSocket socket = AppConstants.getWebSocket();
                        socket.send("{\"code\":\"SendGift\",\"giftIndex\":" + gift.getIndex() + ", \"count\": " + 1 + "}");
                        giftDialog.dismiss();

                        // The cooldown starts only when the gift is actually sent.
                        activeCount = price; // price回傳秒數
                        lastActionTime = new Date().getTime(); // 時間記錄

                        dialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } else {
                giftDialog.dismiss();
                addChatMessage(getResources().getString(R.string.room_toy_still_work), 100, 0, 0, 0, "", "", "");
            }
        } else {
            final Dialog dialog = new Dialog(this, R.style.RoomDialog);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.fragment_room_dialog);
            TextView textView = (TextView) dialog.findViewById(R.id.textView1);
            textView.setText(this.getResources().getString(R.string.room_toy_not_support));
            Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
            Button cancelButton = (Button) dialog.findViewById(R.id.dialog_button_cancel);
            cancelButton.setVisibility(View.GONE);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Messages from the data channel of a one-on-one call, used by dice game 2. Only JSONException
     * is caught here.
     */
    @Override
    public void onDataChannelMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Log.e("WebRtcClient dcm", json.toString());
            // boast_init: this side rolls five dice from 1 to 6 into counters, shows them in the
            // chat and shows the catch button.
            if (json.getString("code").equals("boast_init")) {
                selfCatch = false;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        addChatMessage(getResources().getString(R.string.dice_game2_start), 100, 0, 0, 0, "", "", "");
                        int count = 0;
                        String output = getResources().getString(R.string.dice_game2_point);
                        while (count < 5) {
                            // 獲取骰子值
                            int random = (new Random()).nextInt(6) + 1;
                            counters[count] = random;
                            output = output + "," + random;
                            ++count;
                        }
                        diceGameActive = true;
                        getDiceOverlay(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                        addChatMessage("" + output, 101, 0, 0, 0, "", "", "");
                    }
                });
            } else if (json.getString("code").equals("boast_catch")) {
                // A boast_catch arriving while selfCatch is set is swallowed and clears it.
                // Otherwise this side shows the catcher, its own dice and the sender's myNumber
                // dice, hides the catch button and answers with its own dice, having set selfCatch
                // so the next boast_catch is swallowed.
                if (selfCatch) { // 自己 mode 不接收
                    selfCatch = false;
                    return;
                } else {
                    selfCatch = true; // 其他人需要被設定此 mode 成立
                    addChatMessage(String.format(getResources().getString(R.string.dice_game2_who_catch), json.getString("catcher")), 100, 0, 0, 0, "", "", "");
                    String output = getResources().getString(R.string.dice_game2_point);
                    for (int count = 0; count < 5; count++) {
                        output = output + "," + counters[count];
                    }
                    addChatMessage("" + output, 101, 0, 0, 0, "", "", "");
                    output = getResources().getString(R.string.dice_game2_other_point);
                    JSONArray randoms = json.getJSONArray("myNumber");
                    for (int count = 0; count < 5; count++) {
                        output = output + "," + randoms.getInt(count);
                    }
                    addChatMessage("" + output, 101, 0, 0, 0, "", "", "");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            diceGameActive = false;
                            getDiceOverlay(StreamRoomActivity.this).setVisibility(View.GONE);
                        }
                    });
                    // end dice game
                    Log.e("WebRtcClient boast catch", "{\"code\": \"boast_catch\", \"catcher\": \"" + json.getString("catcher") + "\", \"myNumber\": " + Arrays.toString(counters) + "}");
                    // Arrays.toString writes the dice as "[3, 1, 6, 2, 5]", which is a valid JSON
                    // array.
                    chatClient.sendMessage("{\"code\": \"boast_catch\", \"catcher\": \"" + json.getString("catcher") + "\", \"myNumber\": " + Arrays.toString(counters) + "}");
                    addChatMessage(getResources().getString(R.string.dice_game2_end), 100, 0, 0, 0, "", "", "");
                }
            }
        } catch (JSONException e) {
            Log.e("gggg", "data channel json parse fail");
        }

    }

    /**
     * Mutes the audio of the player that draws the remote view; does nothing before initRenderers
     * has created it.
     */
    public void stopStream() {
        if (streamClient != null) {
            streamClient.muteAudio();
        }
    }

    @Override
    public void pauseStream() {
        // ended is set by "room_joined_ok", so nothing is paused before the room is joined.
        if (ended) {
            playerController.pause();
        }
    }

    /**
     * Adds a chat line from any thread. Callers use type 100 for notices, 101 for dice lines, 102
     * for room broadcasts and 103 for stickers.
     */
    public void addChatMessage(final String message, final int type, final int userId, final int sys, final int web, final String username, final String colour, final String rawMsg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StreamChatAdapter adapter = (StreamChatAdapter) getUserList(StreamRoomActivity.this).getAdapter();
                adapter.setInput(getChatInput(StreamRoomActivity.this));
                Date now = new Date();

                chatMessages.add(new ChatMessage(message, now.getTime(), type, username, userId, sys, web, colour, rawMsg));

                adapter.setItems(chatMessages);
                // Auto-scrolls only when the user is near the end: with 50 lines, a last visible
                // position of 47 or more scrolls; otherwise the new-message button appears.
                if (getUserList(StreamRoomActivity.this).getLastVisiblePosition() >= getUserList(StreamRoomActivity.this).getAdapter().getCount() - 3) {
                    invokeHandleStreamMessage(StreamRoomActivity.this, (StreamChatAdapter) getUserList(StreamRoomActivity.this).getAdapter());
                } else {
                    StreamRoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getNetworkText(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Converts with the system display density, truncating: 150 dp at density 2.75 is 412 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Called by the keyboard watcher with true when the keyboard opens. Opening hides the chat
     * list and slides the tool panel away. Closing shows the chat list again, unless the emoji
     * grid is open, in which case the list stays invisible behind the grid.
     */
    @Override
    public void setChatVisible(boolean hidden) {
        int offset = 500;
        if (!hidden) {
            if (!emojiHidden) {
                this.chatList.setVisibility(View.INVISIBLE);
            } else {
                this.chatList.setVisibility(View.VISIBLE);
                hideKeyboard();
            }
        } else {
            this.emojiPanel.animate().alpha(0.0f).translationY(((float) (this.emojiPanel.getHeight() + offset))).setDuration(700);
            this.chatList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The data channel is open, so dice game 2 can start.
     */
    @Override
    public void onStreamStarted(int streamIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boastReady = true;
            }
        });
    }

    /**
     * The data channel is rebuilt: a new helper replaces chatClient and connects.
     */
    @Override
    public void restartPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boastReady = false;
            }
        });
        chatClient = new RoomDialogHelper(this, AppConstants.userUuid, Integer.parseInt(streamerId));
        chatClient.connect(this);

    }

    /**
     * The streamer's video is up. The room server is told, the wait dialog closes, the send button
     * starts sending, and the statistics reports start.
     */
    public void startStreaming() {
        flashIcon.setVisibility(View.GONE);
        AppConstants.getSocket().send("{ \"code\":\"StreamReady\"}");
        if (loadingDialog != null)
            loadingDialog.dismiss();

        sendButton.setOnClickListener(createRefreshMembersListener());

        scheduleStatsRefresh();
        Handler handler = new Handler(getMainLooper());
        // One second later the presenter starts watching system settings, and the saved music
        // volume decides the start: 0 mutes the streamer and sets the voice-call volume to 1,
        // anything else sets it to a fifth of the music volume, 3 for 15, and unmutes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A room left within that second registers nothing that onDestroy would miss.
                if (isDestroyed()) {
                    return;
                }
                setRoomSession(StreamRoomActivity.this, new RoomPresenter(getApplicationContext(), new Handler()));

                getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                        getRoomPresenter(StreamRoomActivity.this));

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

    /**
     * Reports the member's publisher handle to the room server.
     */
    @Override
    public void onRoomJoined(long handle) {
        AppConstants.getSocket().send("{\"code\":\"room_joined\",\"publisher_id\":" + handle + "}");
    }

    /**
     * Confirms withdrawing a viewer's message; the server's "withdraw" answer removes their lines.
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
                AppConstants.getSocket().send("{ \"code\": \"withdraw\", \"sys\": " + sys + ", \"web\":" + web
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
            streamClient.unmuteAudio();
    }

    /**
     * Removes every chat line matching the user id, sys and web. Walking backwards keeps the
     * indexes of lines not yet visited valid while lines are removed.
     */
    public void removeEntry(int userId, int typeId, int messageId) {
        StreamChatAdapter adapter = (StreamChatAdapter) chatList.getAdapter();
        List items = adapter.getItems();
        for (int i = items.size() - 1; i >= 0; --i) {
            if (((data.ChatMessage) items.get(i)).getUserId() == userId && ((data.ChatMessage) items.get(i)).getSys() == typeId
                    && ((data.ChatMessage) items.get(i)).getWeb() == messageId) {
                items.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The Janus handle and session ids come from JanusSession; onDestroy resets them to zero.
     */
    @Override
    public void sendWatchStream() {
        AppConstants.getSocket().send("{\"code\":\"watchStream\",\"handle\":" + JanusSession.handleId + ",\"session\":" + JanusSession.sessionId + "}");
    }

    /**
     * The gift animation finished; the next "broadcastGift" may show one again.
     */
    public void closeGiftDialog(GiftAnimDialog dialog) {
        dialog.dismiss();
        giftDialogClosed = true;
    }

    /**
     * Wires the chat colour panel. A picked colour becomes the hex chatColor of own messages and
     * its int value the selection shown next time.
     */
    public void showColorPicker() {
        ColorSheet colorSheet = new ColorSheet();
        final int colors[] = getResources().getIntArray(R.array.room_colors);
        final Function1 color = new Function1() {
            public final void onColorSelected(int c) {
                setPendingCommand(StreamRoomActivity.this, ColorSheetUtils.INSTANCE.colorToHex(c));
                setSelectedPosition(StreamRoomActivity.this, Integer.valueOf(c));
            }

            @Override
            public Object invoke(Object value) {
                // The colour sheet calls invoke with the colour as a Number.
                this.onColorSelected(((Number) value).intValue());
                return Unit.INSTANCE;
            }
        };

        chatColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorSheet.cornerRadius(8);
                colorSheet.colorPicker(colors, getPageIndex(StreamRoomActivity.this),
                        getNoColorOption(StreamRoomActivity.this), color)
                        .show(getSupportFragmentManager());
            }
        });
    }

    /**
     * Sets the voice-call volume to volume / divisor and swaps the speaker icon to match.
     */
    public void setVolume(int volume, int divisor) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A zero level mutes the room by stopping the stream and pinning the voice-call volume to
        // 1. speakerEnabled records which branch ran. The icon is changed through runOnUiThread, so
        // this method can be called from any thread.
        if (volume == 0) {
            stopStream();
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, AudioManager.FLAG_VIBRATE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMicButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_white_24dp));
                }
            });
            speakerEnabled = false;

        } else {
            stopSession();
            // divisor must be non-zero or this division throws ArithmeticException. The result is
            // truncated, so with volume 14 and divisor 5 the voice-call volume becomes 2.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume / divisor, AudioManager.FLAG_VIBRATE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getMicButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_white_24dp));
                }
            });
            speakerEnabled = true;

        }
    }

    @Override
    public void onBackPressed() {
        // The leave dialog finishes the activity itself, so super.onBackPressed is not called. In
        // this method, emojiHidden being true means the emoji picker is hidden, so a back press
        // only prompts to leave when the picker is already closed.
        if (emojiHidden) {
            showLeaveDialog();
        } else {
            emojiGrid.setVisibility(View.GONE);
            inputPanel.setVisibility(View.GONE);
            emojiButton.setImageDrawable(getDrawable(R.drawable.ic_mood_black_24dp));
            emojiHidden = true;
            chatList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Lays out both renderers for the orientation. autoScale also calls this directly with the
        // current configuration, so it runs without a real change. In portrait the local preview
        // is 150 x 220 dp at the bottom right and can be dragged; in landscape it is 220 x 150 dp
        // and fixed.
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isDefaultLayout = true;
            isFullscreen = false;
            // When micState exceeds avatarUrl the remote view takes the full width and the display
            // height minus 100 px; otherwise it is three quarters of the width high, 810 px on a
            // 1080 px wide display.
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

                // isPortrait follows autoScaling, which the camera switch turns off for the rear
                // camera.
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
            // The click runs the fullscreen toggle, which enlarges or restores the remote view
            // depending on its own state.
            callPanel.performClick();
        }

        // Every call posts this notice, including the calls from autoScale.
        addChatMessage(getResources().getString(R.string.auto_scaling), 100, 0, 0, 0, "", "", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prefers IPv4 for the sockets opened later.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        System.setProperty("java.net.preferIPv4Stack", "true");
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Saved so onDestroy can restore them; cameraLevel holds the music volume.
        micLevel = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        cameraLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Static state for the new room: the context, the EGL context, the gift cooldown, the
        // first-ready and first-nick flags and the chat list.
        appContext = this;
        eglBase = EglBase.create();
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

        // The receivers registered here are unregistered in onDestroy, which also stops the
        // monitoring service.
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
        callFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneReceiver, callFilter);

        startService(batteryIntent);

        // A null receiver only returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus = registerReceiver(null,
                new IntentFilter("android.intent.action.BATTERY_CHANGED"));

        int chargeStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || chargeStatus == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlugged == BatteryManager.BATTERY_PLUGGED_USB;

        // Charging or full over USB forces isActive false, so the next onPause closes the room
        // socket.
        if (isCharging && usbCharge) {
            isActive = false;
        }

        analytics = FirebaseAnalytics.getInstance(this);
        // The mode extra picks the room type, and the rest of the room setup starts from here.
        onRoomModeChanged(getIntent().getStringExtra("mode"));
    }

    @Override
    protected void onDestroy() {
        // Teardown undoes onCreate and the room setup: volumes and audio mode are restored,
        // receivers and the service released, the Janus clients and timers stopped, and the
        // renderers released before super.onDestroy.
        stopLabelCycle();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The voice-call and music volumes saved in onCreate are restored, and the audio mode is
        // set back to normal.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, micLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cameraLevel, AudioManager.FLAG_VIBRATE);
        audioManager.setMode(AudioManager.MODE_NORMAL);

        MyFirebaseMessagingService.currentActivity = null;
        isPortrait = true;
        autoScaling = true;
        isFullscreen = false;
        isDefaultLayout = true;
        // The socket is cleared before teardown. Any later send through AppConstants.getSocket()
        // would see null until a new socket is set.
        AppConstants.setSocket(null);
        unregisterReceiver(powerReceiver);
        unregisterReceiver(phoneReceiver);
        PhoneCallReceiver.currentActivity = null;
        unregisterReceiver(bluetoothReceiver);
        stopService(batteryIntent);
        shareActive = 0;
        // The player is released only while connected, and its peer connection is then closed and
        // cleared if still present.
        if (streamClient != null && streamClient.isConnected()) {
            streamClient.release();
        }

        if (streamClient != null && streamClient.getHandle() != null && streamClient.getHandle().getPeerConnection() != null) {
            streamClient.getHandle().getPeerConnection().close();
            streamClient.getHandle().setPeerConnection(null);
        }

        if (playerController != null) {
            playerController.release();
        }

        // Removes the repeating timers so none runs against a destroyed activity.
        labelHandler.removeCallbacks(labelRunnable);
        timeoutHandler.removeCallbacks(startRunnable);
        animHandler.removeCallbacks(refreshTask);
        refreshHandler.removeCallbacks(refreshRunnable);
        clickHandler.removeCallbacks(clickRunnable);

        cancelScheduledTask();

        cancelTimeout();

        JanusSession.serverUrl = null;
        JanusSession.handleId = 0L;
        JanusSession.sessionId = 0L;

        if (roomPresenter != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(roomPresenter);
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        localRenderer.release();
        remoteRenderer.release();
        streamClient = null;
        playerController = null;

        ended = false;

        if (chatClient != null)
            chatClient.release();

        super.onDestroy();
    }

    /**
     * Unless setActive(true) was called since the last pause, leaving the screen closes the room
     * socket.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("onReceive", "" + isActive);

        if (!isActive) {
            AppConstants.getSocket().close(1000, "離開聊天室");
        } else {
            isActive = false;
        }
    }

    /**
     * Logs a screen view named after the streamer's nick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "聊天室-" + getIntent().getStringExtra("nick"));
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "StreamRoomActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Starts a gift animation for the given gift name and blocks further animations until
     * closeGiftDialog.
     */
    public void showGiftDialog(String message) {
        giftDialogClosed = Boolean.FALSE;
        GiftAnimDialog dialog = new GiftAnimDialog();
        dialog.setCancelable(false);
        dialog.setAnimationUrl(message);
        dialog.setStreamRoomActivity(this);
        dialog.show(getFragmentManager(), "giftFragment");
    }

    /**
     * Announces a red envelope and shows it at a random spot: the X offset is 0.1 to 0.6 and the Y
     * offset 0.2 to 0.4 of the screen, so 0.3 on a 1080 px wide screen is 324 px.
     */
    public void showEnvelope() {
        if (player != null) {
            player.release();
        }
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
     * Only status 1 shows a result; other statuses are ignored and unparsable text is logged.
     */
    public void displayEnvelopeResult(String response) {
        try {
            JSONObject resultJson = new JSONObject(response);
            int status = resultJson.getInt("status");
            if (status == 1) {
                int points = resultJson.getInt("points");
                showEnvelopeResult(points);
            }
        } catch (Exception e) {
            Log.e("qqqq", "displayEnvelopeResult parse error");
        }
    }

    /**
     * Listener of the toy socket, called on OkHttp's thread. Only "TimeModeStart" matters: it
     * starts the per-second countdown on the main looper and sends an initial strength of 5.
     */
    private final class ToySocketListener extends WebSocketListener {
        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            Log.e("qqqq", "toy ws onClosing");
        }

        @Override
        public void onFailure(WebSocket socket, Throwable throwable, Response response) {
            Log.e("qqqq", "toy ws onFailure");
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            Log.e("qqqq", "toy ws open");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                Log.e("qqqq", "toy ws " + text);
                if (new JSONObject(text).getString("code").equals("TimeModeStart")) {
                    StreamRoomActivity activity = StreamRoomActivity.this;
                    activity.clickHandler.post(activity.clickRunnable);
                    AppConstants.getToySocket().send("{ \"code\": \"vdata\", \"v\": 5 }");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The invite dialog has three exits: accept, reject and a 30 s timeout that counts as
     * rejection and shows a cancelled notice. Each stops the tone and the vibration loop and
     * answers vipResponse with ans 1 or 0.
     */
    public Dialog showVipInviteDialog(final Handler parentHandler, final Runnable dismissCallback, final WebSocket webSocket, JSONObject data) {
        final Dialog dialog = new Dialog(StreamRoomActivity.this, R.style.RoomDialog);
        dialog.setCancelable(false);
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StreamRoomActivity.getPlayer(StreamRoomActivity.this).release();
                parentHandler.removeCallbacks(dismissCallback);
                webSocket.send("{\"code\":\"vipResponse\",\"ans\":0}");
                dialog.dismiss();
                showInviteCancelDialog();
            }
        };
        dialog.setContentView(R.layout.fragment_ask121_dialog1);
        TextView costText = (TextView) dialog.findViewById(R.id.text_vip_cost);
        final SwitchCompat camSwitch = (SwitchCompat) dialog.findViewById(R.id.room_member_cam);
        final SwitchCompat audioSwitch = (SwitchCompat) dialog.findViewById(R.id.room_member_audio);
        try {
            String formattedCost = String.format(getResources().getString(R.string.phone_price), "" + brightnessLevel);
            costText.setText(formattedCost);
        } catch (Exception e) {
        }
        Button acceptButton = (Button) dialog.findViewById(R.id.ask121_confirm);
        Button rejectButton = (Button) dialog.findViewById(R.id.ask121_cancel);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChatMessage(getResources().getString(R.string.accept_anchor_invite_private), 100, 0, 0, 0, "", "", "");
                StreamRoomActivity.getPlayer(StreamRoomActivity.this).release();
                parentHandler.removeCallbacks(dismissCallback);
                // The switches decide what is published once the call starts; "vipReady" and
                // sendStreamReady read these flags.
                audioEnabled = audioSwitch.isChecked();
                isCamEnabled = camSwitch.isChecked();
                StreamRoomActivity.getStreamerScalePanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                webSocket.send("{\"code\":\"vipResponse\",\"ans\":1}");
                handler.removeCallbacks(runnable);
                dialog.dismiss();
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChatMessage(getResources().getString(R.string.reject_anchor_invite_private), 100, 0, 0, 0, "", "", "");
                StreamRoomActivity.getPlayer(StreamRoomActivity.this).release();
                parentHandler.removeCallbacks(dismissCallback);
                webSocket.send("{\"code\":\"vipResponse\",\"ans\":0}");
                handler.removeCallbacks(runnable);
                dialog.dismiss();
            }
        });
        dialog.show();
        // Treat the invite as declined if nothing is chosen within 30 seconds
        handler.postDelayed(runnable, 30000L);
        return dialog;

    }

    /**
     * Fades the chat list in, shows the input panel again and toggles the keyboard on with
     * SHOW_FORCED.
     */
    public void closeEmojiPanel() {
        chatList.animate().alpha(1.0f).setDuration(700L);
        emojiGrid.setVisibility(View.GONE);
        inputPanel.setVisibility(View.VISIBLE);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void showPreviewImage() {
        previewImage.setVisibility(View.VISIBLE);
    }

    // Drags the view; on release it snaps to a top corner or returns to its original place
    public View.OnTouchListener createDragTouchListener() {
        // Touch handling for the local preview. ACTION_DOWN keeps the offset between the view and
        // the finger, so the view follows the finger without jumping.
        return new View.OnTouchListener() {
            float dx;
            float dy;
            float x;
            float y;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = view.getX() - motionEvent.getRawX();
                        dy = view.getY() - motionEvent.getRawY();
                        return true;
                    // On release the preview's centre decides: upper left snaps to (30, 60), upper
                    // right to the right edge 30 px in at y 60, and the lower half returns to the
                    // layout position. The control bar follows just below the view. Before any
                    // move, x and y are 0, which counts as upper left.
                    case MotionEvent.ACTION_UP:
                        StreamRoomActivity.getChatInputPanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                        if (x + view.getMeasuredWidth() / 2 >= StreamRoomActivity.screenWidth / 2 || y + view.getMeasuredHeight() / 2 >= StreamRoomActivity.screenHeight / 2) {
                            if (x + view.getMeasuredWidth() / 2 > StreamRoomActivity.screenWidth / 2 && y + view.getMeasuredHeight() / 2 < StreamRoomActivity.screenHeight / 2) {
                                view.animate().x((StreamRoomActivity.screenWidth - view.getMeasuredWidth()) - 30).y(60.0f).setDuration(0L).start();
                                StreamRoomActivity.getChatInputPanel(StreamRoomActivity.this).animate()
                                        .x((StreamRoomActivity.screenWidth - view.getMeasuredWidth()) - 30)
                                        .y(view.getHeight() + 60)
                                        .setDuration(0L)
                                        .start();
                            } else {
                                view.animate().translationX(0.0f).translationY(0.0f).setDuration(0L);
                                StreamRoomActivity.getChatInputPanel(StreamRoomActivity.this).animate().translationX(0.0f).translationY(0.0f).setDuration(0L);
                            }
                        } else {
                            view.animate().x(30.0f).y(60.0f).setDuration(0L).start();
                            StreamRoomActivity.getChatInputPanel(StreamRoomActivity.this).animate()
                                    .x(30.0f)
                                    .y(view.getHeight() + 60)
                                    .setDuration(0L)
                                    .start();
                        }
                        return true;
                    // While moving, the control bar is hidden and the last position is kept for
                    // the release.
                    case MotionEvent.ACTION_MOVE:
                        view.animate().x(motionEvent.getRawX() + dx).y(motionEvent.getRawY() + dy).setDuration(0L).start();
                        StreamRoomActivity.getChatInputPanel(StreamRoomActivity.this).setVisibility(View.GONE);
                        x = motionEvent.getRawX() + dx;
                        y = motionEvent.getRawY() + dy;
                        return true;
                    default:
                        return false;
                }
            }
        };
    }

    /**
     * Tells the member the invite ran out; OK posts the same text to the chat.
     */
    public Dialog showInviteCancelDialog() {
        final Dialog dialog = new Dialog(StreamRoomActivity.this, R.style.RoomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_room_dialog);
        TextView text = (TextView) dialog.findViewById(R.id.textView1);
        text.setText(getResources().getString(R.string.romm_streamer_invite_cancel));
        Button ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        cancel.setVisibility(View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                addChatMessage(getResources().getString(R.string.romm_streamer_invite_cancel), 100, 0, 0, 0, "", "", "");
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Mode 1 toggles subtitles, any other value turns them off. boastMode holds the on state; when
     * on, canSpeak shows the top label and otherwise the bottom one.
     */
    public void toggleSubtitles(int mode) {
        if (mode == 1) {
            if (boastMode) {
                captionText.setText(getResources().getString(R.string.open_subtitles));
                bellIcon.setImageResource(R.drawable.ic_baseline_subtitles_off_24);
                chatToggleLabel.setVisibility(View.GONE);
                bottomSubtitleText.setVisibility(View.GONE);
                boastMode = false;
                return;
            }
            captionText.setText(getResources().getString(R.string.close_subtitles));
            bellIcon.setImageResource(R.drawable.ic_baseline_subtitles_24);
            chatToggleLabel.setVisibility(View.VISIBLE);
            boastMode = true;
            if (canSpeak) {
                chatToggleLabel.setVisibility(View.VISIBLE);
                bottomSubtitleText.setVisibility(View.GONE);
                return;
            } else {
                chatToggleLabel.setVisibility(View.GONE);
                bottomSubtitleText.setVisibility(View.VISIBLE);
                return;
            }
        }
        captionText.setText(getResources().getString(R.string.open_subtitles));
        chatToggleLabel.setVisibility(View.GONE);
        bottomSubtitleText.setVisibility(View.GONE);
        bellIcon.setImageResource(R.drawable.ic_baseline_subtitles_off_24);
        boastMode = false;
    }

    /**
     * Updates the "n/400" counter on each change. Clearing the input from here calls the watcher
     * again with length 0, which only resets the counter.
     */
    public TextWatcher createCharCounterWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Clears the input once its length matches the first pending entry
                if (charSequence.length() > 0 && pendingMessages.size() > 0 && ((String) pendingMessages.get(0)).length() == charSequence.length()) {
                    StreamRoomActivity.getChatInput(StreamRoomActivity.this).setText("");
                    pendingMessages.clear();
                }
                StreamRoomActivity.getCountText(StreamRoomActivity.this).setText(charSequence.length() + "/400");
            }
        };
    }

    /**
     * Each call adds another pending run; cancelScheduledTask removes all of them.
     */
    public void postDelayedTask(int milliseconds) {
        syncHandler.postDelayed(syncRunnable, milliseconds);
    }

    public void cancelScheduledTask() {
        syncHandler.removeCallbacks(syncRunnable);
    }

    /**
     * The streaming plugin is attached; the room server is asked to have Janus start the stream.
     */
    @Override
    public void onPluginAttached() {
        sendWatchStream();
    }

    /**
     * The streamer's video is drawn. Janus calls this from its own thread, so the room's start-up
     * runs on the UI thread.
     */
    @Override
    public void onStreamReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startStreaming();
                onRoomReady();
            }
        });
    }

    @Override
    public void onStopped() {
        // Pauses the player, once the room was joined.
        pauseStream();
    }

    /**
     * Opens the room socket to the streamer's live-room server. The token is the room mode the
     * room was opened with. Messages reach handleSocketMessage on the main thread.
     */
    private void connectWithToken(String token) {
        // In the room the member is known by the member number.
        AppConstants.userUuid = AppConstants.userNo;
        // A new OkHttpClient opens the socket, and setSocket replaces the global socket the rest
        // of the app sends through.
        RoomSocketListener listener = new RoomSocketListener();
        listener.setToken(token);
        Request request = new Request.Builder().url(AppConstants.liveRoomUrl).build();
        AppConstants.setSocket(new OkHttpClient().newWebSocket(request, listener));
    }

    /**
     * Opens the toy socket of a timed toy session.
     */
    private void connectSocket(String url) {
        // Replaces the global toy socket with one to the given URL.
        Request request = new Request.Builder().url(url).build();
        AppConstants.setToySocket(new OkHttpClient().newWebSocket(request, new ToySocketListener()));
    }

    /**
     * Sets up the Janus clients once the streamer's portrait arrives: the player watching the
     * streamer on the remote renderer, and the publisher the member's own camera and microphone
     * go through once the room socket is attached to it. A second call keeps the clients there;
     * after checkNetworkQuality released the player, it sets up the player alone.
     */
    private void initRenderers() {
        if (streamClient != null) {
            return;
        }
        streamClient = new Payload(remoteRenderer);
        streamClient.start(getApplicationContext(), false, true, false, this);
        streamClient.connect();
        if (playerController == null) {
            playerController = new MediaController(localRenderer, remoteRenderer);
            playerController.start(getApplicationContext(), true, true, false, this);
        }
    }

    /**
     * Runs every 2 s once the stream is up. A player that lost its Janus connection counts one
     * strike per check; after five in a row (10 s) the player is set up again.
     */
    private void checkNetworkQuality() {
        // A null player also resets the count, and a single connected check restarts it from 0, so
        // only five disconnected checks in a row rebuild the player; playerController is left as
        // it is.
        if (streamClient == null || streamClient.isConnected()) {
            setNetworkStrikeCount(0);
            return;
        }
        setNetworkStrikeCount(getNetworkStrikeCount() + 1);
        if (getNetworkStrikeCount() >= 5) {
            setNetworkStrikeCount(0);
            streamClient.release();
            streamClient = null;
            invokeInitRenderers(this);
        }
    }

    /**
     * Applies the remote video layout for the current orientation once the stream is up, when
     * auto-scaling is on.
     */
    private void autoScale() {
        if (autoScaling) {
            onConfigurationChanged(getResources().getConfiguration());
        }
    }

    /**
     * Sends the stream statistics; the video size is the one kept in micState and avatarUrl.
     */
    private void reportVideoStats() {
        ApiClient.reportStreamStats(getApplicationContext(), "" + AppConstants.userNo, streamerId, micState, avatarUrl, "0", AppConstants.serverPrefix);
    }

    /**
     * Restarts the 60 s statistics reports, keeping a single chain of them.
     */
    private void scheduleStatsRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 2000);
    }

    /**
     * The free time is used up: the room closes 10 s later unless a paid or private mode starts
     * first (cancelTimeout).
     */
    public void scheduleTimeout() {
        exitHandler.removeCallbacks(exitRunnable);
        exitHandler.postDelayed(exitRunnable, 10000);
    }

    public void cancelTimeout() {
        exitHandler.removeCallbacks(exitRunnable);
    }

    /**
     * Dice game 1: the room server rolls and sends "game" to everyone. One roll at a time.
     */
    public void rollDice() {
        if (diceRolling) {
            return;
        }
        AppConstants.getSocket().send("{\"code\": \"rollDice\"}");
    }

    /**
     * Dice game 2 (boast) over the data channel: both sides roll when boast_init arrives, this
     * side when the channel brings its own message back.
     */
    public void startDiceGame2() {
        chatClient.sendMessage("{\"code\": \"boast_init\"}");
    }

    /**
     * Catches the other side's boast: this side's dice go over the data channel, and the echo of
     * the catch is dropped once (selfCatch).
     */
    private void catchBoast() {
        selfCatch = true;
        chatClient.sendMessage("{\"code\": \"boast_catch\", \"catcher\": \"" + ApiClient.nickname + "\", \"myNumber\": " + Arrays.toString(counters) + "}");
        diceGameActive = false;
        getDiceOverlay(this).setVisibility(View.GONE);
        addChatMessage(getResources().getString(R.string.dice_game2_end), 100, 0, 0, 0, "", "", "");
    }

    /**
     * Wires the views initRoom leaves: the send button answers with a notice until the stream is
     * up (startStreaming swaps in the sender), the guard's member list and the chat colour.
     */
    private void setupRoomViews() {
        sendButton.setOnClickListener(createReceiveFrameListener());
        guardPanel.setOnClickListener(createMemberListClickListener());
        showColorPicker();
    }

    /**
     * A room opened as a private call reports its statistics from the start, as one that turns
     * private on vipReady does.
     */
    private void setupPrivateMode() {
        scheduleStatsRefresh();
    }

    /**
     * Opens the room's dice games.
     */
    static void resetPlayer(StreamRoomActivity activity) {
        DiceGameDialog dialog = new DiceGameDialog();
        dialog.setStreamRoomActivity(activity);
        dialog.setCancelable(true);
        dialog.show(activity.getFragmentManager(), "roomDiceFragment");
    }

    /**
     * Bound to the invite panel and the private start button.
     */
    private View.OnClickListener createRequestPanelListener() { return view -> showAsk121Dialog(); }

    /**
     * Bound to the start-pay button.
     */
    private View.OnClickListener createPrimaryActionListener() { return view -> showStartPayDialog(); }

    /**
     * A tap on the input while the emoji grid is open brings the keyboard back.
     */
    private View.OnClickListener createInputClickListener() {
        return view -> {
            if (!emojiHidden) {
                emojiButton.setImageDrawable(getDrawable(R.drawable.ic_mood_black_24dp));
                setEmojiHidden(StreamRoomActivity.this, Boolean.TRUE);
                closeEmojiPanel();
            }
        };
    }

    /**
     * Losing focus hides the keyboard.
     */
    private View.OnFocusChangeListener createFocusChangeListener() {
        return (view, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard();
            }
        };
    }

    /**
     * The keyboard's action key sends the message.
     */
    private TextView.OnEditorActionListener createEditorActionListener() {
        return (view, actionId, event) -> {
            sendChatMessage();
            return true;
        };
    }

    static ImageView getCameraIcon(StreamRoomActivity a) { return a.cameraIcon; }

    /**
     * Same widget as getCameraIcon, the whisper icon.
     */
    static ImageView getPrivateIcon(StreamRoomActivity a) { return a.cameraIcon; }

    static SwitchCompat getCameraSwitch(StreamRoomActivity a) { return a.cameraSwitch; }

    /**
     * The member camera switch, which records whether video is published.
     */
    static SwitchCompat getSpeakerSwitch(StreamRoomActivity a) { return a.memberCamSwitch; }

    static EditText getChatInput(StreamRoomActivity a) { return a.chatInput; }

    static LinearLayout getChatInputPanel(StreamRoomActivity a) { return a.bottomLayout; }

    static ListView getChatList(StreamRoomActivity a) { return a.chatList; }

    /**
     * Same ListView as getChatList.
     */
    static ListView getUserList(StreamRoomActivity a) { return a.chatList; }

    static RelativeLayout getChatPanel(StreamRoomActivity a) { return a.chatTextArea; }

    static TextView getChatToggleText(StreamRoomActivity a) { return a.chatText; }

    static ImageView getControlsToggleButton(StreamRoomActivity a) { return a.controlsToggleButton; }

    /**
     * The dice game 2 catch button.
     */
    static Button getDiceOverlay(StreamRoomActivity a) { return a.closeButton; }

    /**
     * getEmojiIcon and getVolumeIcon both return the microphone icon.
     */
    static ImageView getEmojiIcon(StreamRoomActivity a) { return a.cameraButton; }

    static ImageView getVolumeIcon(StreamRoomActivity a) { return a.cameraButton; }

    static LinearLayout getEmojiPanel(StreamRoomActivity a) { return a.emojiPanel; }

    static TextView getGiftLabel(StreamRoomActivity a) { return a.chatCountText; }

    static LinearLayout getLeftControls(StreamRoomActivity a) { return a.extraLayout; }

    /**
     * The more button, whose click toggles the controls.
     */
    static ImageView getKeyboardButton(StreamRoomActivity a) { return a.moreButton; }

    static LottieAnimationView getLoadingAnimation(StreamRoomActivity a) { return a.animation; }

    static List getMemberList(StreamRoomActivity a) { return a.memberList; }

    static LinearLayout getMessageContainer(StreamRoomActivity a) { return a.inputPanel; }

    /**
     * The room audio icon.
     */
    static ImageView getMicButton(StreamRoomActivity a) { return a.audioImage; }

    static ImageView getMicIcon(StreamRoomActivity a) { return a.micIcon; }

    /**
     * The notify icon.
     */
    static ImageView getMoreButton(StreamRoomActivity a) { return a.notifyAudioImage; }

    /**
     * The new-message button.
     */
    static TextView getNetworkText(StreamRoomActivity a) { return a.countLabel; }

    static RelativeLayout getOverlayOne(StreamRoomActivity a) { return a.topPanel; }

    static RelativeLayout getOverlayFive(StreamRoomActivity a) { return a.controlsPanel; }

    static RelativeLayout getScorePanel(StreamRoomActivity a) { return a.memberMicPanel; }

    static MediaController getPlayerController(StreamRoomActivity a) { return a.playerController; }

    /**
     * Same object as getPlayerController.
     */
    static MediaController getScaleManager(StreamRoomActivity a) { return a.playerController; }

    static TextView getPrivateButton(StreamRoomActivity a) { return a.coinText; }

    /**
     * The streamer's sound is on; setVolume records it too.
     */
    static boolean getSpeakerEnabled(StreamRoomActivity a) { return a.speakerEnabled; }

    static void setSpeakerEnabled(StreamRoomActivity a, boolean v) { a.speakerEnabled = v; }

    static TextView getCountText(StreamRoomActivity a) { return a.countText; }

    /**
     * The watermark text.
     */
    static TextView getTitleText(StreamRoomActivity a) { return a.followText; }

    /**
     * Returns isStreamShown.
     */
    static boolean getVideoEnabled(StreamRoomActivity a) { return a.isStreamShown; }

    static ImageView getWatchButton(StreamRoomActivity a) { return a.traceButton; }

    /**
     * Writes diceRolling, the flag of a running dice game 1.
     */
    static void setDiceRolling(StreamRoomActivity a, boolean v) { a.diceRolling = v; }

    /**
     * The chat colour chosen in the colour picker.
     */
    static void setPendingCommand(StreamRoomActivity a, String color) { a.chatColor = color; }

}
