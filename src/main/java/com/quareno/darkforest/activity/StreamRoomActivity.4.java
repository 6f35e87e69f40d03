package com.quareno.darkforest.activity;

import abak.tr.com.boxedverticalseekbar.BoxedVertical;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import app.adapter.StreamChatAdapter;
import darkforest.api.ApiClient;
import common.AppConstants;
import dialog.Ask121DialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import listener.InviteListener;
import listener.RoomEventListener;

import helper.RoomDialogHelper;

public class StreamRoomActivity extends AppCompatActivity implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {
    public static String roomName;
    public static String chatToken;
    public static String streamTitle;
    public static int screenWidth;
    private static ProgressDialog loadingDialog;
    public static boolean autoScaling = true;
    public static boolean hasStarted;
    public static boolean isClosing;
    public static int frameCount;
    public static int dropCount;
    public static AudioManager audioManager;
    public static List chatMessages = new ArrayList<>();
    public static Map nickToUuid = new HashMap<>();
    public static List pendingMentions = new ArrayList<>();
    private static boolean isFullscreen = false;
    private static boolean firstLaunch = true;
    public static boolean inRoom = false;
    private static Context appContext = null;
    private ListView chatList;
    private RelativeLayout requestPanel;
    private EditText chatInput;
    private RelativeLayout optionPanel;
    private ScrollView chatScroll;
    private RelativeLayout callPanel;
    private RelativeLayout chatTogglePanel;
    private TextView nickText;
    private RelativeLayout extraPanel;
    private TextView modeText;
    private RelativeLayout stopPanel;
    private TextView anchorNameText;
    public RelativeLayout headerPanel;
    private SwitchCompat cameraSwitch;
    private TextView newMessageText;
    private SwitchCompat micSwitch;
    private TextView primaryActionText;
    private GridView emojiGrid;
    private TextView secondaryActionText;
    private TextView infoText;
    private ImageView controlsToggleButton;
    private ImageView optionsButton;
    private ImageView leaveButton;
    private ImageView avatarImage;
    private ImageView settingsButton;
    private ImageView emojiButton;
    private ImageView switchButton;
    private ImageView traceButton;
    private Intent serviceIntent;
    private ImageView notifyButton;
    private ImageView cameraButton;
    private ImageView micButton;
    private ImageView pauseButton;
    private StreamRoomActivity self;
    private ImageView avatarImageLarge;
    private String roomMode;
    public String anchorUuid;
    private LinearLayout emojiLayout;
    private TextView chatShownBadge;
    public String anchorName;
    private TextView chatHiddenBadge;
    public String roomId;
    private LinearLayout freeModeLayout;
    private LinearLayout extraLayout;
    private TextView statusText;
    private BoxedVertical toySeekBar;
    private ImageView statusIcon;
    private SurfaceViewRenderer remoteRenderer;
    private LottieAnimationView loadingAnimation;
    private LottieAnimationView retryAnimation;
    private String pendingText;
    public int giftMin;
    public int multiPoint;
    public TextToSpeech textToSpeech;
    public int privatePoint;
    private RoomDialogHelper roomDialogHelper;
    private Button boastButton;
    private RelativeLayout topBar;
    private RelativeLayout giftPanel;
    private RelativeLayout sharePanel;
    private RelativeLayout pointPanel;
    private RelativeLayout cameraPanel;
    private RelativeLayout micPanel;
    private boolean isPrivateTalk = false;
    private boolean roomNotify = true;
    private boolean isForeground = true;
    private List itemList = new ArrayList<>();
    private Integer selectedIndex = -1;
    private Boolean isWaiting = Boolean.FALSE;
    private Boolean emojiHidden;
    private Boolean isTraced;
    private Boolean isFollowing;
    private Boolean isConnected;
    private String chatColor;
    public boolean isPrivateMode;
    private String lastSentMessage;
    public boolean badgeActive;
    public boolean chatVisible;
    public int countdownValue;
    private boolean isKeyboardShown;
    public boolean canSpeak;
    Handler clickHandler;
    Runnable clickRunnable;
    Handler startHandler;
    Runnable startRunnable;
    Handler topBarHandler;
    Runnable hideTopBarRunnable;
    Handler stopHandler;
    public Runnable labelRunnable;
    public Handler timeoutHandler;
    public Runnable timeoutRunnable;
    public Handler animHandler;
    public Runnable animRunnable;
    Runnable finishRunnable;

    static List getItemList(StreamRoomActivity activity) {
        return activity.itemList;
    }

    private View.OnClickListener createJumpToLatestListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamRoomActivity activity = StreamRoomActivity.this;
                StreamRoomActivity.scrollToLatest(activity, (StreamChatAdapter) StreamRoomActivity.getChatList(activity).getAdapter());
            }
        };
    }

    static TextView getChatHiddenBadge(StreamRoomActivity activity) {
        return activity.chatHiddenBadge;
    }

    static TextView getChatShownBadge(StreamRoomActivity activity) {
        return activity.chatShownBadge;
    }

    private View.OnClickListener createChatToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamRoomActivity activity = StreamRoomActivity.this;
                if (activity.chatVisible) {
                    StreamRoomActivity.getChatPanel(activity).setVisibility(8);
                    StreamRoomActivity.getChatToggleText(StreamRoomActivity.this)
                            .setText(StreamRoomActivity.this.getResources()
                            .getString(com.quareno.darkforest.R.string.show_chat));
                    StreamRoomActivity current = StreamRoomActivity.this;
                    current.chatVisible = false;
                    // The shown badge and the hidden badge are never visible at the same time;
                    // badgeActive decides whether the badge for the current chat state appears.
                    if (current.badgeActive) {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(8);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(0);
                    } else {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(8);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(8);
                    }
                } else {
                    StreamRoomActivity.getChatPanel(activity).setVisibility(0);
                    StreamRoomActivity.getChatToggleText(StreamRoomActivity.this)
                            .setText(StreamRoomActivity.this.getResources()
                            .getString(com.quareno.darkforest.R.string.hide_chat));
                    StreamRoomActivity current = StreamRoomActivity.this;
                    current.chatVisible = true;
                    if (current.badgeActive) {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(0);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(8);
                    } else {
                        StreamRoomActivity.getChatShownBadge(current).setVisibility(8);
                        StreamRoomActivity.getChatHiddenBadge(StreamRoomActivity.this).setVisibility(8);
                    }
                }
                // After the chat panel is shown or hidden, the controls toggle is clicked, so the
                // two panels change together.
                StreamRoomActivity.getControlsToggleButton(StreamRoomActivity.this).performClick();
            }
        };
    }

    static LinearLayout getEmojiLayout(StreamRoomActivity activity) {
        return activity.emojiLayout;
    }

    // Applies the language saved in preferences to the app resources.
    private void applyLanguage() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The "tw" default is read but is only applied when the key exists; without a saved
        // language the system locale stays, and an unknown code keeps the current locale but still
        // calls updateConfiguration.
        String string = getSharedPreferences("darkforest", 0).getString("language", "tw");
        if (getSharedPreferences("darkforest", 0).contains("language")) {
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

    private void scrollChatToBottom(StreamChatAdapter adapter) {
        // The jump to the last item is posted so it runs after the list has laid out the adapter's
        // current count; an empty adapter gives selection -1.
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

    private View.OnTouchListener createScreenTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Action 1 is ACTION_UP; every other action is consumed without effect, so a tap
                // counts only when the finger lifts.
                if (event.getAction() != 1) {
                    return true;
                }
                // When the top bar is already visible, the tap goes through the controls toggle;
                // otherwise the bar fades in and any earlier hide is cancelled before a new 1500ms
                // hide is scheduled, so only one hide is pending.
                if (StreamRoomActivity.isTopBarVisible(StreamRoomActivity.this)) {
                    StreamRoomActivity.getControlsToggleButton(StreamRoomActivity.this).performClick();
                } else {
                    StreamRoomActivity activity = StreamRoomActivity.this;
                    activity.topBarHandler.removeCallbacks(activity.hideTopBarRunnable);
                    StreamRoomActivity.getTopBar(StreamRoomActivity.this).animate().alpha(1.0F).translationY(0.0F)
                            .setDuration(700L);
                    StreamRoomActivity current = StreamRoomActivity.this;
                    current.topBarHandler.postDelayed(current.hideTopBarRunnable, 1500L);
                }
                // The first tap with the emoji grid open only closes the grid and shows the chat
                // list again; the keyboard is hidden only when the grid is already hidden.
                if (!StreamRoomActivity.isEmojiHidden(StreamRoomActivity.this)) {
                    StreamRoomActivity.getEmojiGrid(StreamRoomActivity.this).setVisibility(8);
                    StreamRoomActivity.getEmojiLayout(StreamRoomActivity.this).setVisibility(8);
                    StreamRoomActivity.getEmojiButton(StreamRoomActivity.this)
                            .setImageDrawable(StreamRoomActivity.this.getDrawable(com.quareno.darkforest.R.drawable.ic_mood_black_24dp));
                    StreamRoomActivity.setEmojiHidden(StreamRoomActivity.this, Boolean.TRUE);
                    StreamRoomActivity.getChatList(StreamRoomActivity.this).setVisibility(0);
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
            if (isPrivateTalk) {
                object.put("msg", chatInput.getText().toString());
                object.put("code", "PrivateTalk");
                // Private talk needs a numeric anchorUuid; a non-numeric value throws
                // NumberFormatException, nothing is sent, and the input is still cleared below.
                object.put("target_uuid", Integer.parseInt(anchorUuid));
                object.put("color", chatColor);
            } else {
                object.put("msg", chatInput.getText().toString());
                object.put("code", "talk");
                object.put("color", chatColor);
                if (chatInput.getText().length() > 0 && chatInput.getText().toString().charAt(0) == '@') {
                    // Takes the first space-separated word and the text after its first '@', so
                    // "@bob hi" gives "bob"; an input of just "@" has no second element and
                    // throws, which the catch below absorbs before the input is cleared.
                    String mentionedNick = chatInput.getText().toString().split(" ")[0].split("@")[1];
                    // A nick found in the room map is sent as a targeted message with role "1",
                    // and the "@nick " prefix is stripped from the text.
                    if (nickToUuid.containsKey(mentionedNick)) {
                        object.put("target_uuid", nickToUuid.get(mentionedNick));
                        object.put("target_role", "1");
                        // The prefix is removed only when a space follows the nick, so "@bob"
                        // alone keeps the mention in the sent text.
                        object.put("msg", chatInput.getText().toString().replace("@" + mentionedNick + " ", ""));
                    }
                    // A mention of the nick shown in nickText targets anchorUuid with role "0";
                    // when both checks match, this one runs second and its target wins.
                    if (mentionedNick.equals(nickText.getText())) {
                        object.put("target_uuid", anchorUuid);
                        object.put("target_role", "0");
                        object.put("msg", chatInput.getText().toString().replace("@" + mentionedNick + " ", ""));
                    }
                }
            }
            if (AppConstants.getRoomSocket() != null) {
                // All spaces are removed before the length check, so a message made only of spaces
                // is refused with the empty-message notice instead of being sent.
                if (object.getString("msg").replaceAll(" ", "").length() > 0) {
                    lastSentMessage = chatInput.getText().toString();
                    AppConstants.getRoomSocket().send(object.toString());
                    emojiButton.setImageDrawable(getDrawable(com.quareno.darkforest.R.drawable.ic_mood_black_24dp));
                    emojiHidden = Boolean.TRUE;
                    emojiGrid.setVisibility(8);
                    hideKeyboard();
                    chatList.setVisibility(0);
                } else {
                    addChatMessage(getResources().getString(com.quareno.darkforest.R.string.message_empty), 100, 0, 0, 0, "", "", "");
                }
            } else {
                addChatMessage(getResources().getString(com.quareno.darkforest.R.string.room_send_fail), 100, 0, 0, 0, "", "", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs whether the send succeeded, was refused or threw, so pending mentions and
        // typed text are always discarded after one attempt.
        pendingMentions.clear();
        chatInput.setText("");
    }

    static TextView getInfoText(StreamRoomActivity activity) {
        return activity.infoText;
    }

    private void showAsk121Dialog() {
        Ask121DialogFragment dialog = new Ask121DialogFragment();
        dialog.setCancelable(false);
        dialog.setCallback(this);
        dialog.show(getFragmentManager(), "ask121DialogFragment");
    }

    private void initRoom(int mode) {
        roomMode = "" + mode;
        multiPoint = getIntent().getIntExtra("multiPoint", 0);
        privatePoint = getIntent().getIntExtra("privatePoint", 0);
        isTraced = getIntent().getBooleanExtra("trace", false);
        giftMin = getIntent().getIntExtra("giftMin", 100);
        if (isTraced) {
            traceButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.icon_watched));
        } else {
            traceButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.icon_watch));
        }
        if (getSharedPreferences("darkforest", 0).getBoolean("roomNotify", true)) {
            notifyButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.ic_volume_up_white_24dp));
            roomNotify = true;
        } else {
            notifyButton.setImageDrawable(getResources().getDrawable(com.quareno.darkforest.R.drawable.ic_volume_off_white_24dp));
            roomNotify = false;
        }
        headerPanel.setOnClickListener(createHeaderClickListener());
        traceButton.setOnClickListener(createTraceClickListener());
        setupRoomViews();
        remoteRenderer.setOnTouchListener(createDragTouchListener());
        cameraSwitch.setClickable(false);
        micSwitch.setClickable(false);
        requestPanel.setOnClickListener(createRequestPanelListener());
        pauseButton.setOnClickListener(createPauseClickListener());
        micButton.setOnClickListener(createMicClickListener());
        micPanel.setOnClickListener(createMicClickListener());
        cameraButton.setOnClickListener(createCameraClickListener());
        cameraPanel.setOnClickListener(createCameraClickListener());
        sharePanel.setOnClickListener(createShareClickListener());
        optionPanel.setOnClickListener(createOptionClickListener());
        pointPanel.setOnClickListener(createPointClickListener());
        chatList.setDivider(null);
        giftPanel.setOnClickListener(createGiftClickListener());
        callPanel.setOnClickListener(createCallClickListener());
        chatList.setOnScrollListener(createScrollListener());
        chatList.setAdapter(createChatAdapter());
        optionsButton.setOnClickListener(createOptionsClickListener());
        switchButton.setOnClickListener(createSwitchClickListener());
        emojiButton.setOnClickListener(createEmojiClickListener());
        controlsToggleButton.setOnClickListener(createControlsToggleListener());
        chatInput.addTextChangedListener(createCharCounterWatcher());
        chatInput.setOnClickListener(createInputClickListener());
        chatInput.setOnFocusChangeListener(createFocusChangeListener());
        chatInput.setOnEditorActionListener(createEditorActionListener());
        anchorNameText.setText(anchorName);
        primaryActionText.setOnClickListener(createPrimaryActionListener());
        secondaryActionText.setOnClickListener(createSecondaryActionListener());
        // SDK 26 is Android 8.0; on older versions the chat scroll area gets no tap handler.
        if (Build.VERSION.SDK_INT >= 26) {
            chatScroll.setOnTouchListener(createScreenTouchListener());
        }
        newMessageText.setOnClickListener(createJumpToLatestListener());
        initChatColor();
        settingsButton.setOnClickListener(createSettingsClickListener());
        // The message list is static and shared by every instance, so it is cleared here before
        // the new adapter shows it.
        chatMessages.clear();
        nickText.setText(getIntent().getStringExtra("nick"));
        Glide.with(this).load(getIntent().getStringExtra("avatar")).into(avatarImage);
        Glide.with(this).load(getIntent().getStringExtra("avatar")).into(avatarImageLarge);
        leaveButton.setOnClickListener(createLeaveClickListener());
        // Start and timeout callbacks are scheduled at 3s and 10s from room set-up; their handlers
        // must already exist when initRoom runs.
        startHandler.postDelayed(startRunnable, 3000L);
        addKeyboardListener(this);
        // Modes 4, 1/2, 9 and 8 each set their own controls; any other mode leaves the layout
        // defaults, and only mode 4 sets up private mode.
        if (mode == 4) {
            chatInput.setVisibility(0);
            controlsToggleButton.setVisibility(0);
            freeModeLayout.setVisibility(8);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_121));
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner11));
            requestPanel.setVisibility(8);
            cameraPanel.setVisibility(0);
            micPanel.setVisibility(0);
            pointPanel.setVisibility(8);
            setupPrivateMode();
        }
        if (mode == 1 || mode == 2) {
            chatInput.setVisibility(0);
            controlsToggleButton.setVisibility(0);
            freeModeLayout.setVisibility(8);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_12_many));
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner9));
        }
        if (mode == 9) {
            chatInput.setVisibility(0);
            controlsToggleButton.setVisibility(0);
            freeModeLayout.setVisibility(8);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_lobby));
            pointPanel.setVisibility(8);
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner12));
        }
        if (mode == 8) {
            chatInput.setVisibility(8);
            controlsToggleButton.setVisibility(8);
            freeModeLayout.setVisibility(0);
            modeText.setText(getResources().getString(com.quareno.darkforest.R.string.mode_free));
            pointPanel.setVisibility(8);
            modeText.setBackground(getDrawable(com.quareno.darkforest.R.drawable.rounded_corner12));
        }
        timeoutHandler.postDelayed(timeoutRunnable, 10000L);
        chatTogglePanel.setOnClickListener(createChatToggleListener());
        extraPanel.setOnClickListener(createExtraPanelListener());
        stopPanel.setOnClickListener(createStopClickListener());
        stopPanel.setVisibility(8);
        retryAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StreamRoomActivity.getLoadingAnimation(StreamRoomActivity.this).setVisibility(8);
                Context context = StreamRoomActivity.getAppContext();
                String streamKey = StreamRoomActivity.getStreamKey(StreamRoomActivity.this);
                StreamRoomActivity activity = StreamRoomActivity.this;
                ApiClient.sendRequest(context, streamKey, activity.anchorUuid, activity);
            }
        });
        toySeekBar.setOnBoxedPointsChangeListener(new BoxedVertical.a_2() {
            @Override
            public void a(BoxedVertical vertical, int value) {
                Log.e("qqqq", value + ": toy value");
                // Each seek bar change sends the raw level over the toy socket before any
                // vibration, so older devices still send data without vibrating.
                AppConstants.getToySocket().send("{ \"code\": \"vdata\", \"v\": " + value + " }");
                Vibrator systemService = (Vibrator) StreamRoomActivity.this.getSystemService("vibrator");
                if (Build.VERSION.SDK_INT >= 26) {
                    // Amplitude is value * 12 and must stay within 1..255, so a level of 10 gives
                    // 120; this holds only for levels from 1 to 21. The earlier vibration is
                    // cancelled so the new strength applies at once.
                    VibrationEffect effect = VibrationEffect.createOneShot(1000L, value * 12);
                    systemService.cancel();
                    systemService.vibrate(effect);
                }
            }

            @Override
            public void b(BoxedVertical vertical) {}

            @Override
            public void c(BoxedVertical vertical) {}
        });
        textToSpeech = new TextToSpeech(getAppContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // -1 is TextToSpeech.ERROR; any other status sets the Chinese voice.
                if (status != -1) {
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
     * Reads the whole stream as text and ends every line with "\n", including the last. On an
     * IOException the text read so far is returned, and the stream is closed on both the normal
     * and the failing path.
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
            // Non-IO throwables are passed on after the stream is closed.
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
        // Measures the first child of the content frame, so this must run after setContentView or
        // the child is missing.
        View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so the first layout with the keyboard closed is ignored and the first
            // open is reported.
            private boolean keyboardOpen;
            private final int baseDp;
            private final int thresholdDp;
            private final Rect visibleFrame;

            {
                baseDp = 100;
                // The threshold is the base 100dp plus 48dp, giving 148dp; a visible-height gap
                // smaller than this is treated as no keyboard.
                thresholdDp = 48 + 100;
                visibleFrame = new Rect();
            }

            @Override
            public void onGlobalLayout() {
                float threshold = thresholdDp;
                DisplayMetrics displayMetrics = contentView.getResources().getDisplayMetrics();
                boolean isOpen = true;
                // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so 148dp becomes pixels for this screen's
                // density; at density 3.0 that is 444px.
                int thresholdPx = (int) TypedValue.applyDimension(1, threshold, displayMetrics);
                contentView.getWindowVisibleDisplayFrame(visibleFrame);
                int height = contentView.getRootView().getHeight();
                Rect frame = visibleFrame;
                // Keyboard counts as open when the window's visible height is at least thresholdPx
                // less than the root view height; with 148dp at density 2.0, a 300px gap or more
                // means open, 296px or less means closed.
                if (height - (frame.bottom - frame.top) < thresholdPx) {
                    isOpen = false;
                }
                // Global layout fires on every relayout, so the listener is only told when the
                // open/closed state actually flips; without this check setChatVisible would run on
                // every frame that changes layout.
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

    private StreamChatAdapter createChatAdapter() {
        // The adapter is given the static chatMessages list itself, so messages added to that list
        // appear through this adapter.
        StreamChatAdapter adapter = new StreamChatAdapter(this, chatMessages);
        adapter.setAnchorUuid(anchorUuid);
        adapter.setActivity(this);
        return adapter;
    }
}
