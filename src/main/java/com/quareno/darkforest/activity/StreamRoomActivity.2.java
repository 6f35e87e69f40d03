package com.quareno.darkforest.activity;

import abak.tr.com.boxedverticalseekbar.BoxedVertical;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.quareno.darkforest.listener.BluetoothReceiver;
import com.quareno.darkforest.listener.PowerConnectionReceiver;
import app.adapter.StreamChatAdapter;
import app.adapter.StreamGiftAdapter;
import app.dialog.RoomGiftDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

import common.AppConstants;
import media.Payload;
import room.InviteListener;
import room.RoomEventListener;
import room.RoomPresenter;
import helper.RoomDialogHelper;

public class StreamRoomActivity extends AppCompatActivity implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {
    /**
     * The room values and the flags below are static, so they are shared by all instances of this
     * activity and keep their values after it closes.
     */
    public static String roomName;
    public static String roomCode;
    public static String roomTitle;
    public static String roomOwner;
    public static int screenWidth;
    public static boolean isPortrait = true;
    public static boolean inCall;
    public static int frameCount;
    public static Map infoMap = new HashMap<>();
    public static List messages = new ArrayList<>();
    /**
     * Counts network strikes across instances, and is read and written only through the static
     * accessors.
     */
    private static int networkStrikeCount = 0;
    public static long lastActionTime = 0L;
    public static boolean isGiftOpen = false;
    public static int[] scaleSizes = new int[0];
    public static EglBase eglBase = null;
    private ScrollView chatScroll;
    private RelativeLayout topPanel;
    private TextView titleText;
    private RelativeLayout callPanel;
    private TextView nameText;
    private TextView infoText;
    private RelativeLayout bottomLeftPanel;
    private TextView coinText;
    private TextView followText;
    public RelativeLayout bottomPanel3;
    private TextView hintView;
    private SwitchCompat memberCamSwitch;
    private TextView statusText;
    private SwitchCompat cameraSwitch;
    private TextView countdownText;
    private GridView emojiGrid;
    private TextView chatCountText;
    private MediaPlayer player;
    private TextView countText;
    private ImageView flashIcon;
    private ImageView giftButton;
    private ImageView micButton;
    private ImageView cameraButton;
    private ImageView panelToggleButton;
    private ImageView emojiButton;
    private PowerConnectionReceiver powerReceiver;
    private ImageView audioImage;
    private ImageView camImage;
    private Intent batteryIntent;
    private ImageView avatarView;
    private BluetoothReceiver bluetoothReceiver;
    private ImageView avatarImage;
    private RoomPresenter roomPresenter;
    private ImageView sendButton;
    private ImageView notifyAudioImage;
    private StreamRoomActivity self;
    private ImageView closeButton;
    private String roomId;
    private LinearLayout bottomLayout;
    private LinearLayout streamControls;
    private Payload streamClient;
    private BoxedVertical boxedSeekBar;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private LottieAnimationView animationView;
    public int multiPoint;
    public int micLevel;
    private RelativeLayout topOverlay;
    private RelativeLayout statusOverlay;
    private RelativeLayout bottomPanel2;
    private boolean isChatVisible = true;
    private boolean isStreamShown = false;
    private boolean actionsEnabled = true;
    private List emojiList = new ArrayList<>();
    private Boolean falseFlag = Boolean.FALSE;
    private Boolean isEmojiHidden;
    private Boolean cameraFlag;
    public boolean isCamEnabled;
    public boolean audioEnabled;
    public boolean isPrivateMode;
    private String micState;
    private String avatarUrl;
    private String emptyText;
    public RoomGiftDialog giftDialog;
    public boolean chatEnabled;
    public boolean canSpeak;
    private boolean closing;
    public boolean boastReady;
    Handler hideHandler;
    Runnable hideRunnable;
    public Handler animHandler;
    public Runnable controlTask;
    Handler delayHandler;
    Runnable delayRunnable;

    /**
     * Builds the play/pause handler, which keeps its own state per listener instance. The first
     * tap starts the stream. Later taps alternate between pause and resume, starting with pause.
     * Creating a new listener resets this cycle, so the next tap starts the stream again.
     */
    private View.OnClickListener createPauseToggleListener() {
        return new View.OnClickListener() {

            boolean firstPlay = true;
            boolean pauseStream = true;

            @Override
            public void onClick(View v) {

                // Outside private mode, playing the stream turns both camera and audio on. In
                // private mode the current flags are kept.
                if (!isPrivateMode) {
                    isCamEnabled = true;
                    audioEnabled = true;
                }
                // Clicks the panel toggle before changing the stream, so the panel follows every
                // play, pause or resume tap.
                panelToggleButton.performClick();

                // firstPlay is cleared only after the stream has been started and its views shown.
                // pauseStream is not touched here, so the second tap always pauses.
                if (firstPlay) {
                    // First tap starts receiving the stream
                    setStreamShown(StreamRoomActivity.this, true);
                    getScaleManager(StreamRoomActivity.this).startStream(AppConstants.getWebSocket());
                    localRenderer.setVisibility(View.VISIBLE);
                    streamControls.setVisibility(View.VISIBLE);
                    getOverlayFive(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    getScorePanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    firstPlay = false;
                    getChatPanel(StreamRoomActivity.this).setVisibility(View.GONE);
                } else if (pauseStream) {
                    getScaleManager(StreamRoomActivity.this).getStreamClient().pauseVideo();
                    getScaleManager(StreamRoomActivity.this).getStreamClient().pauseAudio();
                    AppConstants.getWebSocket().send("{\"code\": \"MemberStreamPause\"}");
                    localRenderer.setVisibility(View.INVISIBLE);
                    streamControls.setVisibility(View.INVISIBLE);
                    pauseStream = false;
                } else {
                    getScaleManager(StreamRoomActivity.this).getStreamClient().resumeVideo();
                    getScaleManager(StreamRoomActivity.this).getStreamClient().resumeAudio();
                    localRenderer.setVisibility(View.VISIBLE);
                    streamControls.setVisibility(View.VISIBLE);
                    AppConstants.getWebSocket().send("{\"code\": \"MemberStreamResume\"}");
                    pauseStream = true;
                }
            }
        };
    }

    /**
     * Package-level accessors and invokers give the listeners and helpers access to private
     * members of this activity.
     */
    static MediaPlayer getPlayer(StreamRoomActivity activity) {
        return activity.player;
    }

    static void setMicState(StreamRoomActivity activity, String micState) {
        activity.micState = micState;
    }

    private View.OnClickListener createPanelToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When actions are enabled, this delegates to the panel toggle button. Otherwise
                // it brings the top overlay back and schedules the hide 1.5 s later.
                if (actionsEnabled) {
                    panelToggleButton.performClick();
                } else {
                    getOverlayOne(StreamRoomActivity.this).animate().alpha(1.0F).translationY(0.0F)
                            .setDuration(700L);
                    hideHandler.postDelayed(hideRunnable, 1500L);
                }
                // A visible emoji panel is closed along with the message container. If it is
                // already hidden, only the keyboard is dismissed.
                if (!isEmojiHidden) {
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
     * Builds the gift button handler. isGiftOpen is a static flag, so it is shared by every
     * instance of this activity. The gift list and owning activity are set on the shared dialog
     * before it is shown.
     */
    private View.OnClickListener createGiftClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGiftOpen = true;
                StreamGiftAdapter.toyVisible = false;
                giftDialog.setGifts(getGiftList(StreamRoomActivity.this));
                giftDialog.setStreamRoomActivity(getParentActivity(StreamRoomActivity.this));
                giftDialog.setCancelable(true);
                giftDialog.show(getFragmentManager(), "roomGiftFragment");
            }
        };
    }

    /**
     * Builds the handler for the private-chat button, which keeps its own toggle state. When the
     * room is private-only, each tap shows the on icon and posts a notice, and the toggle state is
     * left unchanged.
     */
    private View.OnClickListener createPrivateToggleListener() {
        return new View.OnClickListener() {
            boolean privateMode = true;

            @Override
            public void onClick(View v) {

                if (isPrivateOnly(StreamRoomActivity.this)) {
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
                    setPrivateChat(StreamRoomActivity.this, true);
                } else {
                    getPrivateIcon(StreamRoomActivity.this)
                            .setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.icon_private_off));
                    getChatInput(StreamRoomActivity.this)
                            .setBackground(getDrawable(com.quareno.darkforest.R.drawable.circle_rectangle));
                    setPrivateChat(StreamRoomActivity.this, false);
                    privateMode = true;
                }
            }
        };
    }

    static RoomPresenter getRoomPresenter(StreamRoomActivity activity) {
        return activity.roomPresenter;
    }

    static void invokeShowStartPayDialog(StreamRoomActivity activity) {
        activity.showStartPayDialog();
    }

    static Boolean getEmojiHidden(StreamRoomActivity activity) {
        return activity.isEmojiHidden;
    }

    static void invokeResetRoomState(StreamRoomActivity activity) {
        activity.resetRoomState();
    }

    static ImageView getEmojiButton(StreamRoomActivity activity) {
        return activity.emojiButton;
    }

    static void invokeApplyLayoutMode(StreamRoomActivity activity, int mode) {
        activity.applyLayoutMode(mode);
    }

    static ImageView getPanelToggleButton(StreamRoomActivity activity) {
        return activity.panelToggleButton;
    }

    static int invokeComputeSizeValue(StreamRoomActivity activity, int width, int height) {
        return activity.computeSizeValue(width, height);
    }

    /**
     * Returns false when the device has no Bluetooth adapter, when Bluetooth is off, or when no
     * headset profile is in the connected state.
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
        activity.handleStreamMessage(message);
    }

    static boolean getActionsEnabled(StreamRoomActivity activity) {
        return activity.actionsEnabled;
    }

    static void invokeRefreshMembers(StreamRoomActivity activity) {
        activity.refreshMembers();
    }

    static Boolean getFalseFlag(StreamRoomActivity activity) {
        return activity.falseFlag;
    }

    static void invokeInitRenderers(StreamRoomActivity activity) {
        activity.initRenderers();
    }

    /**
     * Builds the member list handler. It refreshes the dialog's members and owning activity on
     * every tap before showing the dialog.
     */
    private View.OnClickListener createMemberListClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMemberDialog(StreamRoomActivity.this).setMembers(getMemberList(StreamRoomActivity.this));
                getMemberDialog(StreamRoomActivity.this).setStreamRoomActivity(getParentActivity(StreamRoomActivity.this));
                getMemberDialog(StreamRoomActivity.this).setCancelable(true);
                getMemberDialog(StreamRoomActivity.this).show(getFragmentManager(), "roomMemberFragment");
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
     * Builds the handler used before frames are received. It posts a notice to chat, closes the
     * emoji grid and keyboard, and shows the user list.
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

    static boolean getChatVisible(StreamRoomActivity activity) {
        return activity.isChatVisible;
    }

    static void setNetworkStrikeCount(int count) {
        networkStrikeCount = count;
    }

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
     * Builds the handler that switches the remote renderer between an enlarged size and its normal
     * size. The size flag lives in the listener, so the first tap always enlarges.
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
                    // Takes 100 px off the display height when enlarging. On a 1080x2340 display,
                    // for example, the renderer becomes 1080x2240.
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
                    // In portrait the normal size is the full width and 40% of the height, so 2340
                    // gives 936 px. In landscape the renderer is 70% of the display height wide
                    // and the display width tall.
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
                    // Applies whichever params the branch above built, including the landscape
                    // case, which does not set them itself.
                    remoteRenderer.setLayoutParams(params);
                    isNormalSize = true;
                }
            }
        };
    }

    static SurfaceViewRenderer getRemoteRenderer(StreamRoomActivity activity) {
        return activity.remoteRenderer;
    }

    private View.OnClickListener createCloseListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested();
            }
        };
    }

    /**
     * Builds the emoji button handler. Every tap hides the bottom bar and disables actions before
     * switching between the emoji grid and text input.
     */
    private View.OnClickListener createEmojiToggleListener() {
        return new View.OnClickListener() {
            WindowManager windowManager = (WindowManager) StreamRoomActivity.this.getSystemService("window");

            @Override
            public void onClick(View v) {
                bottomLayout.animate().alpha(0.0F).translationY(bottomLayout.getHeight() + 500).setDuration(700L);
                setActionsEnabled(StreamRoomActivity.this, false);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                if (isEmojiHidden) {
                    setEmojiHidden(StreamRoomActivity.this, Boolean.FALSE);
                    // The adapter and item listener are created again each time the grid opens,
                    // replacing any earlier ones.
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
                    // While the grid is open, the button shows the text-format icon and acts as
                    // the way back to the keyboard.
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
     * Shows the red-envelope result. An amount of zero shows the lose text, and any other value is
     * put into the win text. The text is rendered as HTML.
     */
    private void showEnvelopeResult(int amount) {
        String message = amount == 0 ? String.format(getResources().getString(com.quareno.darkforest.R.string.envelope_lose))
                : String.format(getResources().getString(com.quareno.darkforest.R.string.envelope_win), "" + amount);
        Dialog dialog = new Dialog(this, com.quareno.darkforest.R.style.RoomDialog);
        dialog.setContentView(com.quareno.darkforest.R.layout.fragment_room_dialog);
        ((TextView) dialog.findViewById(com.quareno.darkforest.R.id.textView1)).setText(Html.fromHtml(message));
        // Only the OK button is shown, and tapping it cancels the dialog.
        View okButton = (Button) dialog.findViewById(com.quareno.darkforest.R.id.dialog_button_ok);
        ((Button) dialog.findViewById(com.quareno.darkforest.R.id.dialog_button_cancel)).setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Builds the handler that shows or hides the bottom bar and the top overlay together. Both
     * animations take 700 ms. The bottom bar slides its own height plus 500 px downward so that it
     * ends fully off screen.
     */
    private View.OnClickListener createChatToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (actionsEnabled) {
                    bottomLayout.animate().alpha(0.0F).translationY(bottomLayout.getHeight() + 500).setDuration(700L);
                    getOverlayOne(StreamRoomActivity.this).animate().alpha(0.0F)
                            .translationY(-getOverlayOne(StreamRoomActivity.this).getHeight()).setDuration(700L);
                    setActionsEnabled(StreamRoomActivity.this, false);
                } else {
                    // Cancels the delayed hide before showing the bars. Otherwise a hide scheduled
                    // from the panel toggle could hide them again right after they appear.
                    hideHandler.removeCallbacks(hideRunnable);
                    bottomLayout.animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
                    getOverlayOne(StreamRoomActivity.this).animate().alpha(1.0F).translationY(0.0F).setDuration(700L);
                    setActionsEnabled(StreamRoomActivity.this, true);
                }
            }
        };
    }

    static ImageView getCloseButton(StreamRoomActivity activity) {
        return activity.closeButton;
    }
}
