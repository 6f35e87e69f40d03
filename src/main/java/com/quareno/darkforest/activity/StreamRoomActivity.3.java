package com.quareno.darkforest.activity;

import abak.tr.com.boxedverticalseekbar.BoxedVertical;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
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
import com.quareno.darkforest.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import dev.sasikanth.colorsheet.utils.ColorSheetUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import app.dialog.RoomState;

import core.AppConstants;

import room.RoomEventListener;
import room.InviteListener;
import room.RoomPresenter;

import dialog.RoomDialogHelper;

public class StreamRoomActivity extends AppCompatActivity implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {

    /**
     * Mode numbers passed to initRoom; modes 1 and 2 use the room id itself.
     */
    private static final int ROOM_MODE_TEXT = 4;
    private static final int ROOM_MODE_AI = 8;
    private static final int ROOM_MODE_AI2 = 9;
    /**
     * Name of the SharedPreferences file that stores "roomNotify".
     */
    private static final String PREF_KEY = "darkforest";


    public static String roomName;
    public static String roomCode;
    public static String chatToken;
    public static String fragmentShaderBeautySource;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean isPortrait = true;
    public static boolean autoScaling = true;
    public static boolean isFullscreen;
    public static boolean isDefaultLayout = true;
    public static boolean inCall;
    public static long lastAudioTimestamp;
    public static long elapsedMillis;
    public static int frameCount;
    public static int dropCount;
    public Handler controlHandler;
    public static Map nickToUuid = new HashMap();
    public static Map emojiMap = new HashMap();
    private static ProgressDialog loadingDialog;
    private static boolean isActive = false;

    public int countdownValue;
    public static int activeCount = 0;
    public static EglBase eglBase = null;
    private FirebaseAnalytics analytics;
    private RelativeLayout diceGamePanel;
    private ImageView giftButton;
    private TextView coinText;
    private LinearLayout emojiLayout;
    private LinearLayout inputPanel;
    private LinearLayout emojiPanel;
    private LinearLayout bottomLayout;
    private TextView statusText;
    private TextView hintView;
    private RelativeLayout topPanel;
    private RelativeLayout bottomPanel;
    private RelativeLayout bottomPanel2;
    private TextView chatToggleLabel;
    private TextView bottomSubtitleText;
    private RelativeLayout chatTextArea;
    private Button closeButton;
    private RelativeLayout bottomPanel4;
    private RelativeLayout chatColorPanel;
    private TextView countdownText;
    private TextView countText;
    private TextView captionText;
    private TextView infoText;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private TextView chatText;
    private RelativeLayout cameraPanel;
    private ImageView bellIcon;
    public ImageView previewImage;
    private RelativeLayout callPanel;
    private RelativeLayout bottomBarPanel;
    private RelativeLayout footerPanel;
    private TextView countLabel;
    private ImageView avatarImage;
    private ImageView avatarView;
    private ListView chatList;
    private GridView emojiGrid;
    private ScrollView chatScroll;
    private ImageView sendButton;
    private EditText chatInput;
    private RelativeLayout memberMicPanel;
    private TextView followText;
    private RelativeLayout controlsPanel;
    private TextView followLabel;
    private RelativeLayout bottomLeftPanel;
    private RelativeLayout bottomRightPanel;
    private SwitchCompat cameraSwitch;
    private SwitchCompat memberCamSwitch;
    private ImageView audioImage;
    private ImageView notifyAudioImage;
    private ImageView emojiIcon;
    private ImageView moreButton;
    private ImageView cameraIcon;
    private BoxedVertical boxedSeekBar;
    private LinearLayout extraLayout;
    private TextView chatCountText;
    private ImageView micIcon;
    private LottieAnimationView animationView;
    private LottieAnimationView animation;
    private ImageView cameraButton;
    public RelativeLayout bottomPanel3;
    private ImageView emojiButton;
    private ImageView camImage;

    private ImageView flashIcon;
    private RoomPresenter roomPresenter;
    private String roomId;
    public String roomId2;
    private MediaPlayer player;
    private boolean cameraOn = false;
    private boolean cameraOn2 = true;
    private RoomState callState = new RoomState();


    /**
     * -1 until a page is selected.
     */
    private Integer pageIndex = -1;

    private String chatColor;
    private String micState;
    private String avatarUrl;

    public boolean canSpeak;


    /**
     * The static fields outlive this activity instance, so every entry into a room rereads the raw
     * resources and resets the counters and layout flags. Without this, values from the previous
     * room would carry over.
     */
    private void initRoomState() {
        roomName = readStream(getResources().openRawResource(R.raw.vertex_shader));
        roomCode = readStream(getResources().openRawResource(R.raw.vertex_shader_oes));
        fragmentShaderBeautySource = readStream(getResources().openRawResource(R.raw.fragment_shader_beauty));
        chatToken = readStream(getResources().openRawResource(R.raw.fragment_shader_oesbeauty));
        // Null when the intent has no "streamerId" extra.
        roomId2 = getIntent().getStringExtra("streamerId");

        // Screen size in pixels for the current orientation at the moment of entry; it is not
        // updated on rotation here.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        lastAudioTimestamp = 0;
        frameCount = 0;
        elapsedMillis = 0;
        dropCount = 0;
        isPortrait = true;
        autoScaling = true;
        isFullscreen = false;
        isDefaultLayout = true;
    }

    /**
     * The static accessors below expose private fields to code outside this class. Some return
     * fields whose names differ from the accessor, for example getStatusText returns infoText and
     * getStartPayArea returns emojiLayout.
     */
    static RoomState getRoomState(StreamRoomActivity activity) {
        return activity.callState;
    }

    /**
     * Plays the looping VIP tone and vibrates for 500 ms every 1000 ms, starting one second after
     * the call. The handler, the runnable and the websocket are passed to the dialog so it can
     * stop both and answer. Each call replaces the player field with a new MediaPlayer.
     */
    private void startVipAlert(WebSocket websocket, JSONObject data) {
        player = MediaPlayer.create(getApplicationContext(), R.raw.vip_tone_40291d9e);
        player.setLooping(true);
        player.start();

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Vibrates once a second until the invite dialog removes this callback
        Runnable vibrationRunnable = new Runnable() {
            @Override
            public void run() {
                // VibrationEffect exists only from API 26; older devices use the deprecated
                // duration overload.
                if (Build.VERSION.SDK_INT >= 26) {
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
     * Toggles room notifications. The icon, the timer state and the "roomNotify" preference change
     * together, so the stored flag matches what is shown. The keyboard button click runs before
     * the change when turning off and after it when turning on.
     */
    private View.OnClickListener createVolumeClickListener2() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChatVisible(StreamRoomActivity.this)) {
                    getMoreButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off_white_24dp));
                    getKeyboardButton(StreamRoomActivity.this).performClick();
                    setTimerRunning(StreamRoomActivity.this, false);
                    getSharedPreferences(PREF_KEY, MODE_PRIVATE).edit().putBoolean("roomNotify", false).apply();
                } else {
                    getMoreButton(StreamRoomActivity.this)
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up_white_24dp));
                    setTimerRunning(StreamRoomActivity.this, true);
                    getSharedPreferences(PREF_KEY, MODE_PRIVATE).edit().putBoolean("roomNotify", true).apply();
                    getKeyboardButton(StreamRoomActivity.this).performClick();
                }
            }
        };
    }

    static boolean isCameraOn(StreamRoomActivity activity) {
        return activity.cameraOn;
    }

   /**
    * Maps the room id to a mode. "4" is the text mode and the only one with inCall set. "1" and
    * "2" are passed to initRoom as their own numeric value. "9" and "8" select the two AI modes.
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
                   initRoom(ROOM_MODE_TEXT);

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
                  initRoom(ROOM_MODE_AI2);

                  connectWithToken("9");


        }
        if (roomId.equals("8")) {
                  inCall = false;

           initRoomState();
           initViews();
           initRoom(ROOM_MODE_AI);

           connectWithToken("8");


        }



    }

    static TextView getStatusText(StreamRoomActivity activity) {
        return activity.infoText;
    }

    /**
     * Resets the player and then closes the keyboard panel by clicking its button.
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

    /**
     * Only resets the player; the keyboard panel is left as it is.
     */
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
     * A non-cancelable confirm dialog; only the two buttons close it.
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

                // Sends the "activeMany" request over the shared socket, then switches the UI to
                // paid many-viewer mode: video pending, the private button hidden, chat input
                // shown, the start-pay area hidden, and pending tasks and timeouts cancelled
                // before the dialog closes.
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
     * Toggles the speaker. The stream or session is stopped first, then the icon and flag are
     * updated. The keyboard button click comes before the flag change in one branch and after it
     * in the other.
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
     * setContentView must run before any findViewById. Every view field below is therefore only
     * valid after this method, and callers run it after initRoomState.
     */
    private void initViews() {
        setContentView(R.layout.activity_room);
        initLocale();
        this.bottomPanel3 = (RelativeLayout) findViewById(R.id.view_panel);
        this.giftButton = (ImageView) findViewById(R.id.img_giftttt);

        this.countLabel = (TextView) findViewById(R.id.chat_room_new_msg_btn);

        // chatScroll is looked up only on API 26 and above, so on older devices it stays null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            chatScroll = (ScrollView) findViewById(R.id.remoteview_scroll);
        }
        TextView lawHint = (TextView) findViewById(R.id.law_hint);
        lawHint.setSelected(true);

        this.chatList = (ListView) findViewById(R.id.chat_text_list);
        this.localRenderer = (SurfaceViewRenderer) findViewById(R.id.localview);
        this.remoteRenderer = (SurfaceViewRenderer) findViewById(R.id.remoteview);

        this.bottomLayout = (LinearLayout) findViewById(R.id.localview_control);
        this.chatColorPanel = (RelativeLayout) findViewById(R.id.rl_chat_color);
        this.bottomPanel2 = (RelativeLayout) findViewById(R.id.rl_members);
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
        this.bottomPanel4 = (RelativeLayout) findViewById(R.id.bottom_panel);
        this.emojiLayout = (LinearLayout) findViewById(R.id.start_pay_area);
        this.followLabel = (TextView) findViewById(R.id.start_pay_btn);

        this.coinText = (TextView) findViewById(R.id.start_private_btn);
        this.flashIcon = (ImageView) findViewById(R.id.room_load_img);

        // The loading dialog is static and cannot be cancelled by an outside touch. It stays shown
        // until other code dismisses it, and each call to initViews replaces it with a new one.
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

    }

    static String getRoomTitle(StreamRoomActivity activity) {
        return activity.micState;
    }

    /**
     * Sets the static flag shared by all instances.
     */
    public static void setActive(boolean idx) {
        isActive = idx;
    }

    /**
     * Picks one entry of R.array.room_colors uniformly and stores it as a hex string. nextInt
     * throws if the array is empty.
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

    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The list is at its end when the last visible row reaches the item count. For
                    // example, first 90 plus 10 visible is at least 100 items. An empty list (0 +
                    // 0 >= 0) also counts as being at the end, and the indicator is hidden.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        // onScroll already runs on the UI thread; the post only delays the
                        // visibility change until after the current scroll callback.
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
     * Returns a value in the half-open range [min, max). For example, min 10 and max 20 gives 10
     * to 19. Random.nextInt throws IllegalArgumentException unless max is greater than min, so
     * equal or reversed bounds fail.
     */
    private int computeSizeValue(int min, int max) {
        Random rand = new Random();
        return (rand.nextInt(max - min) + min);
    }

        private final class RoomSocketListener extends WebSocketListener {
            String token;
            public void setToken(String token) {
                this.token = token;
            }
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
            }
            @Override
            public void onMessage(WebSocket webSocket, String text) {

                (new Handler(getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        handleSocketMessage(webSocket, text);
                    }
                });



            }
            /**
             * Binary frames are ignored; only text frames carry room messages.
             */
            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {

            }
            /**
             * The peer started closing, so the socket is closed with 1000 (normal closure), the
             * close code and reason are stored in AppConstants for whoever reads them next, and
             * the activity finishes. The reason may be an empty string.
             */
            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                AppConstants.closeCode = 2;
                AppConstants.closeReason = reason;
                finish();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            }
        }







}
