package com.quareno.darkforest.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.text.TextUtils;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import darkforest.api.ApiClient;
import com.airbnb.lottie.LottieAnimationView;
import com.quareno.darkforest.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import config.AppConstants;
import data.GiftItem;
import data.RankEntry;
import app.dialog.RoomGiftDialog;
import app.dialog.RoomState;
import helper.RoomDialogHelper;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import listener.InviteListener;
import listener.RoomEventListener;
import media.MediaController;
import media.Payload;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamRoomActivity extends AppCompatActivity
        implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {

    public static boolean inCall;
    public static long elapsedMillis;
    public static Map nickToUuid = new HashMap();
    public static Map emojiMap = new HashMap();
    private static boolean initialized = true;
    private static int shareActive = 0;
    private static int networkStrikeCount = 0;
    public static boolean isGiftOpen = false;
    public static boolean autoScalingEnabled = false;
    private static Context appContext = null;
    private RelativeLayout bottomPanel;
    private EditText chatInput;
    private RelativeLayout guardPanel;
    private TextView countdownText;
    private TextView infoText;
    private RelativeLayout diceGamePanel;
    private TextView hintView;
    private MediaPlayer player;
    private TextView chatCountText;
    private ImageView sendButton;
    private ImageView keyboardButton;
    private FirebaseAnalytics analytics;
    private StreamRoomActivity self;
    private ImageView flashIcon;
    private String roomId;
    public String roomId2;
    private TextView chatToggleLabel;
    public String anchorName;
    private TextView bottomSubtitleText;
    public String anchorUuid;
    private LinearLayout extraLayout;
    private LinearLayout timeModeLayout;
    private Payload streamClient;
    private MediaController playerController;
    private LottieAnimationView animationView;
    private String avatarUrlText;
    private RoomDialogHelper roomDialogHelper;
    private Button closeButton;
    private RelativeLayout topPanel;
    private RelativeLayout bottomBarPanel;
    private RelativeLayout footerPanel;
    private RelativeLayout memberMicPanel;
    private boolean ended = false;
    private boolean cameraOn = false;
    private boolean isPrivateTalk = false;
    private boolean isChatVisible = true;
    private boolean videoPending = false;
    private List chatMessages2 = new ArrayList();
    private List emojiList = new ArrayList();
    private RoomState callState = new RoomState();
    public Map extras = new HashMap();
    private Boolean isKeyboardShown;
    private Boolean isWatching;
    private String chatColor;
    public boolean isCamEnabled;
    public boolean audioEnabled;
    public boolean isPrivateMode;
    private String avatarUrl;
    private String emptyText;
    public RoomGiftDialog giftDialog;
    public int countdownSeconds;
    private boolean isFinishing;
    Handler hideHandler2;
    Runnable hideRunnable;
    public Handler animHandler;
    public Runnable refreshTask;
    public Handler controlHandler;
    Runnable delayTask;
    Handler finishHandler;

    // Dispatches a message received on the room socket by its "code" field.
    public void handleSocketMessage(WebSocket socket, String text) {
        // Every branch returns after handling its code, and the codes are distinct, so at most one
        // branch runs per message. Any missing field or bad number throws and lands in the catch
        // at the end, which drops the rest of that message.
        try {
            JSONObject json = new JSONObject(text);
            Log.e("WSListener", text);

            if (json.getString("code").equals("ready")) {
                // shareActive is static, so only the first "ready" in the whole process sends
                // ViewerVerify. Every later "ready", even from a new room instance, is ignored
                // until the counter is reset elsewhere.
                if (shareActive == 0) {
                    shareActive++;
                    if (AppConstants.region.contains("mbcn")) {
                        // The token is the text between the first '=' and the next ';' of the
                        // session cookie. For "sid=abc123; Path=/" it sends "abc123". A cookie
                        // with no '=' throws ArrayIndexOutOfBounds, which the outer catch only
                        // logs, so the viewer is never verified.
                        socket.send("{\"code\":\"ViewerVerify\"," +
                                "\"PortraitStatus\":" + 1 + "," +
                                "\"room\":" + roomId2 + "," +
                                "\"token\":\"" + ApiClient.sessionCookie.split("=")[1].split(";")[0] + "\", " +
                                "\"langConvert\": 0," +
                                " \"cn\": 1 }");
                    } else {
                        // Same payload as above, but with "cn" set to 0 because the region does
                        // not contain "mbcn".
                        socket.send("{\"code\":\"ViewerVerify\"," +
                                "\"PortraitStatus\":" + 1 + "," +
                                "\"room\":" + roomId2 + "," +
                                "\"token\":\"" + ApiClient.sessionCookie.split("=")[1].split(";")[0] + "\", " +
                                "\"langConvert\": 0," +
                                " \"cn\": 0 }");
                    }
                    return;
                } else {
                    return;
                }
            }

            if (json.getString("code").equals("PuberPortrait")) {
                // The adapter rows are updated on the main looper because this callback may arrive
                // on the socket thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        updateSelectedRows(StreamRoomActivity.this);
                    }
                });
                if (roomId.equals("4")) {
                    addChatMessage(getResources().getString(R.string.room_start_private_chat), 100, 0, 0, 0, "", "", "");

                    diceGamePanel.setVisibility(View.VISIBLE);
                    // Room type "4" is a private room, so the dice panel and the dialog helper are
                    // set up as soon as the anchor's portrait arrives. roomId2 must parse as an
                    // int, because it doubles as the anchor's uuid.
                    roomDialogHelper = new RoomDialogHelper(this, AppConstants.userUuid, Integer.parseInt(roomId2));
                    roomDialogHelper.setCallback(this);

                } else if (roomId.equals("1") || roomId.equals("2")) {
                    addChatMessage(getResources().getString(R.string.room_start_multi_chat), 100, 0, 0, 0, "", "", "");

                } else if (roomId.equals("8")) {
                    addChatMessage(getResources().getString(R.string.room_start_free_chat), 100, 0, 0, 0, "", "", "");

                    // Room type "8" is a free chat and loads its own configuration. Room types
                    // other than 1, 2, 4 and 8 get no start message.
                    ApiClient.loadFreeChatConfig(getApplicationContext(), this);
                }

                return;
            }

            if (json.getString("code").equals("broadcastGift")) {

                if (isChatVisible) {
                    // A new MediaPlayer is created for each gift and replaces the previous
                    // reference in player. The sound only plays while the chat is visible.
                    player = MediaPlayer.create(getApplicationContext(), R.raw.gift_146eef15);
                    player.setLooping(false);
                    player.start();
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // VibrationEffect needs API 26 or higher. Older devices use the
                            // deprecated duration-only call, with the same 500 ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                vibrator.vibrate(500);
                            }
                        }
                    });
                }

                // isKeyboardShown is a Boolean, so it must be set before the first gift arrives or
                // unboxing it throws.
                if (isKeyboardShown) {
                    // extras maps each gift index, as a string, to its name and is filled by
                    // "GiftList". If no list has arrived yet, the lookup gives null.
                    showGiftDialog((String) extras.get(json.getString("giftIndex")));

                }
                addChatMessage(String.format(getResources().getString(R.string.room_someone_send_gift), json.getString("nick"), json.getString("GiftName"), json.getString("point")),
                        100, 0, 0, 0, "", "", "");

                return;
            }

            if (json.getString("code").equals("PuberLeave")) {
                // 1000 is the WebSocket normal-closure code.
                AppConstants.getSocket().close(1000, "主播離開聊天室");
                return;
            }

            if (json.getString("code").equals("create_room_ok")) {
                // Creating the room only leads to the join request. Readiness for the stream is
                // sent once the join is confirmed.
                joinRoom();

                return;
            }

            if (json.getString("code").equals("room_joined_ok")) {
                sendStreamReady();
                // ended is set true once the join succeeds.
                ended = true;
                addChatMessage(getResources().getString(R.string.phone_share_video), 100, 0, 0, 0, "", "", "");

                return;
            }

            if (json.getString("code").equals("vipReady")) {
                inCall = true;

                // In a free room ("8"), starting a private call restores the chat input and
                // cancels the free-mode timers.
                if (roomId.equals("8")) {
                    chatInput.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                    extraLayout.setVisibility(View.GONE);
                    hideVideoIcon();
                    cancelScheduledTask();
                    cancelTimeout();
                }

                roomDialogHelper = new RoomDialogHelper(this, AppConstants.userUuid, Integer.parseInt(roomId2));
                roomDialogHelper.setCallback(this);

                diceGamePanel.setVisibility(View.VISIBLE);
                addChatMessage(getResources().getString(R.string.room_start_private_chat), 100, 0, 0, 0, "", "", "");

                stopLabelCycle();

                scheduleStatsRefresh();
                footerPanel.setVisibility(View.GONE);
                infoText.setText(getResources().getString(R.string.mode_121));
                infoText.setBackground(getDrawable(R.drawable.rounded_corner11));

                // Private mode applies when camera or audio is on. The hidden bottom panel is
                // clicked programmatically so its click handler still runs.
                if (isCamEnabled || audioEnabled) {
                    isPrivateMode = true;
                    bottomPanel.setVisibility(View.GONE);
                    bottomPanel.performClick();
                } else {
                    isPrivateMode = false;
                    bottomPanel.setVisibility(View.VISIBLE);
                }

                // The top panel is shown, then hidden 1500 ms later. Removing pending callbacks
                // first keeps only one hide scheduled.
                topPanel.animate().alpha(1f).translationY(0f).setDuration(700);
                hideHandler2.removeCallbacks(hideRunnable);
                hideHandler2.postDelayed(hideRunnable, 1500);

                return;
            }

            if (json.getString("code").equals("GiftList")) {
                chatMessages2.clear();
                JSONArray giftArray = json.getJSONArray("gift");
                chatMessages2.addAll(GiftItem.parseList(giftArray));
                for (int i = 0; i < chatMessages2.size(); i++) {
                    // Keys are stringified indexes, so that the string "giftIndex" in
                    // broadcastGift finds them. Example: index 3 is stored under "3".
                    extras.put("" + ((GiftItem) chatMessages2.get(i)).getIndex(), ((GiftItem) chatMessages2.get(i)).getName());
                }

                // The open dialog only refreshes when the list was requested through the sysMsg
                // path and the dialog is showing.
                if (autoScalingEnabled && isGiftOpen) {
                    giftDialog.updateGifts(chatMessages2);
                }

                return;
            }

            if (json.getString("code").equals("BroadcastTalk")) {
                int sys = json.getInt("sys");
                int web = json.getInt("web");

                // The sound plays for messages aimed at this user or broadcast to everyone (target
                // -1), but only while the chat is visible.
                if (isChatVisible && json.getInt("target_uuid") == AppConstants.userUuid) {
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
                } else if (isChatVisible && json.getInt("target_uuid") == -1) {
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

                // target_uuid is compared as the string "-1" here, and as an int in the alert
                // check above.
                if (json.getString("target_uuid").equals("-1")) {
                    // The speaker label is "anchor" when the sender's uuid equals roomId2, "me"
                    // when it is the user's own uuid, and otherwise the escaped nick. Colour and
                    // message text are HTML-escaped before they are embedded.
                    addChatMessage(
                            ((Integer.parseInt(roomId2) == json.getInt("uuid")))
                                    ? String.format("<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + "</font><font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>")
                                    : (AppConstants.userUuid == json.getInt("uuid"))
                                    ? String.format("<font color=\"#ffffff\">" + getResources().getString(R.string.me) + "</font><font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>")
                                    : String.format("<font color=\"#adc1f7\">" + TextUtils.htmlEncode(json.getString("nick")) + " </font><font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"),
                            json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                    );
                    return;
                } else if (roomId2.equals(json.getString("target_uuid"))) {
                    if (json.getInt("uuid") == AppConstants.userUuid) {
                        String roomId2 = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + "</font>");
                        addChatMessage(
                                String.format("<font color=\"#ffffff\">" + getResources().getString(R.string.me) + " </font>" + roomId2 + "<font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"),
                                json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                        );
                    } else {
                        String tag = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + "</font>");
                        addChatMessage(
                                String.format("<font color=\"#adc1f7\">" + TextUtils.htmlEncode(json.getString("nick")) + " </font>" + tag + ": <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"),
                                json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                        );
                    }
                } else if (json.getInt("target_uuid") == AppConstants.userUuid) {
                    try {
                        String roomId3 = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#ffffff\">" + getResources().getString(R.string.me) + "</font>");
                        addChatMessage(
                                String.format("<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + " </font>" + roomId3 + ": <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"),
                                json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                        );
                    } catch (Exception nm) {
                        Log.e("qqqq", nm.toString());
                    }
                } else {
                    // emojiMap is keyed by Integer uuid. A target missing from the latest viewer
                    // list shows as the text "null".
                    String emojiStr = String.format(getResources().getString(R.string.chatroom_tag_to), "<font color=\"#adc1f7\">" + TextUtils.htmlEncode(String.valueOf(emojiMap.get(json.getInt("target_uuid")))) + "</font>");
                    addChatMessage(
                            String.format("<font color=\"#eba4af\">" + getResources().getString(R.string.anchor) + " </font>" + emojiStr + ": <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\">: " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"),
                            json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), chatColor, json.getString("msg")
                    );
                }

                return;
            }

            if (json.getString("code").equals("broadcastaddPuber")) {
                addChatMessage(
                        (json.getString("viewer_nick")) + " " + getResources().getString(R.string.chatroom_follow_streamer),
                        100, 0, 0, 0, "", "", ""
                );
                return;
            }

            if (json.getString("code").equals("startTimer")) {
                // isWatching is a Boolean that flips to false on the first timer, so "開始計費" is
                // added only once. It must be non-null before this message arrives.
                if (isWatching) {
                    isWatching = false;
                    addChatMessage("開始計費", 100, 0, 0, 0, "", "", "");
                }
                countdownText.setText(json.getInt("point") + "");

                return;
            }

            if (json.getString("code").equals("vipResponse")) {
                startVipAlert(socket, json);
                addChatMessage(getResources().getString(R.string.chatroom_invite_private), 100, 0, 0, 0, "", "", "");
                return;
            }

            if (json.getString("code").equals("WaterMark")) {
                anchorName = json.getString("msg");
                // The uuid is zero-padded to eight digits. For example, 1234 becomes "00001234".
                anchorUuid = new DecimalFormat("00000000").format(json.getInt("uuid"));
                return;
            }

            if (json.getString("code").equals("BroadcastNick")) {
                // initialized is static and starts true, so the camera icon and input background
                // are set only on the first BroadcastNick in the process.
                if (initialized) {
                    initialized = false;
                    // roomPrivate 1 in the launching intent starts the room with the private icon
                    // and the greyed input.
                    if (getIntent().getIntExtra("roomPrivate", 0) == 1) {
                        cameraOn = true;
                        isPrivateTalk = true;
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getCameraIcon(StreamRoomActivity.this).setImageDrawable(getDrawable(R.drawable.icon_private_on));
                                getChatInput(StreamRoomActivity.this).setBackground(getDrawable(R.drawable.circle_rectangle_off));
                            }
                        });
                    } else {
                        cameraOn = false;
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

                // Both maps are rebuilt from scratch on each broadcast, so viewers who have left
                // disappear from lookups.
                nickToUuid.clear();
                emojiMap.clear();

                for (int i = 0; i < viewersArray.length(); i++) {
                    nickToUuid.put(viewersArray.getJSONObject(i).getString("nick"), viewersArray.getJSONObject(i).getInt("uuid"));
                    emojiMap.put(viewersArray.getJSONObject(i).getInt("uuid"), viewersArray.getJSONObject(i).getString("nick"));
                    // The whole list is reparsed on each iteration with the same result. An empty
                    // list leaves emojiList as it was.
                    emojiList = RankEntry.parseList(json.getJSONArray("list"));
                }

                // Entry notices are shown only while not in private talk.
                if (!cameraOn) {
                    addChatMessage(json.getString("nick") + " " + getResources().getString(R.string.chatroom_enter)
                            , 100, json.getInt("uuid"), 0, 0, json.getString("nick"), "", "");
                }

                // The check passes if the user's nickname appears anywhere in the raw message
                // text, not only in the list.
                if (!json.toString().contains(ApiClient.nickname)) {
                    addChatMessage("連線發生錯誤", 100, 0, 0, 0, "", "", "");
                }

                // The viewer count shown is the number of list entries.
                int viewerCount = json.getJSONArray("list").length();
                hintView.setText(viewerCount + "");
                return;
            }

            if (json.getString("code").equals("refreshViewerList")) {
                int viewerCount = json.getJSONArray("list").length();
                hintView.setText(viewerCount + "");
                emojiList = RankEntry.parseList(json.getJSONArray("list"));
                // The user adapter is refreshed with the new ranks so that mute states stay in
                // sync.
                callState.userAdapter.updateUsers(emojiList);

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

            if (json.getString("code").equals("PrivateTalk")) {
                int sys = json.getInt("sys");
                int web = json.getInt("web");
                // Whispers sent by the user themselves make no sound.
                if (isChatVisible && json.getInt("uuid") != AppConstants.userUuid) {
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

                // A sender uuid equal to roomId2 means the anchor whispered to the user. Any other
                // sender is shown as the user whispering to the anchor.
                if (json.getInt("uuid") == Integer.parseInt(roomId2)) {
                    addChatMessage(
                            String.format("<font color=\"#eba4af\"> " + getResources().getString(R.string.anchor) + " </font> " + getResources().getString(R.string.room_whispering) + "<font color=\"#ffffff\"> " + getResources().getString(R.string.me) + "</font>: <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\"> " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"),
                            json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), json.getString("color"), json.getString("msg")
                    );
                    return;
                }
                addChatMessage(
                        String.format("<font color=\"#ffffff\"> " + getResources().getString(R.string.me) + " </font>" + getResources().getString(R.string.room_whispering) + "<font color=\"#eba4af\"> " + getResources().getString(R.string.anchor) + "</font>: <font color=\"" + TextUtils.htmlEncode(json.getString("color")) + "\"> " + TextUtils.htmlEncode(json.getString("msg")) + "</font>"),
                        json.getInt("role"), json.getInt("uuid"), sys, web, json.getString("nick"), json.getString("color"), json.getString("msg")
                );

                return;
            }

            if (json.getString("code").equals("OverCDTime")) {
                // Throttled input is replaced with emptyText, and the cursor is moved to its end.
                chatInput.setText(emptyText);
                chatInput.setSelection(chatInput.getText().length());

                addChatMessage(getResources().getString(R.string.chatroom_too_fast), 100, 0, 0, 0, "", "", "");

                return;
            }

            if (json.getString("code").equals("ToyNotReady")) {
                addChatMessage(json.getString("msg"), 100, 0, 0, 0, "", "", "");
                return;
            }

            if (json.getString("code").equals("sysMsg")) {
                // A system message containing this marker text triggers a gift-list request and
                // allows the gift dialog to auto-refresh.
                if (json.getString("msg").contains("藍芽")) {
                    AppConstants.getSocket().send("{\"code\": \"GiftList\"}");
                    autoScalingEnabled = true;
                }
                addChatMessage(json.getString("msg"), 100, 0, 0, 0, "", "", "");
                return;
            }

            if (json.getString("code").equals("activeMany")) {
                // In paid multi mode the periodic refresh is stopped. In free mode it is
                // rescheduled after 5000 ms. The flash icon shows only when no video is pending.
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

            if (json.getString("code").equals("withdraw")) {
                removeEntry(json.getInt("viewer_uuid"), json.getInt("sys"), json.getInt("web"));
                return;
            }

            if (json.getString("code").equals("ViewerGuard")) {
                if (json.getInt("guard") == 1) {
                    guardPanel.setVisibility(View.VISIBLE);
                } else {
                    // Losing guard status also dismisses the open room state dialog.
                    callState.dismiss();
                    guardPanel.setVisibility(View.GONE);
                }

                return;
            }

            if (json.getString("code").equals("TalkStatus")) {
                if (json.getInt("canTalk") == 1) {
                    // Rank 0 marks a viewer who may talk and 1 a muted viewer. A match needs sys,
                    // web and viewer_uuid all equal.
                    for (RankEntry item : (List<RankEntry>) emojiList) {
                        if (item.getSys() == json.getInt("sys")
                                && item.getWeb() == json.getInt("web")
                                && item.getUuid() == json.getInt("viewer_uuid")) {
                            item.setRank(0);
                        }
                    }
                } else {
                    for (RankEntry item : (List<RankEntry>) emojiList) {
                        if (item.getSys() == json.getInt("sys")
                                && item.getWeb() == json.getInt("web")
                                && item.getUuid() == json.getInt("viewer_uuid")) {
                            item.setRank(1);
                        }
                    }
                }

                callState.userAdapter.updateUsers(emojiList);

                return;
            }

            if (json.getString("code").equals("subtitle")) {
                chatToggleLabel.setText(json.getString("transcript"));
                bottomSubtitleText.setText(json.getString("transcript"));
                return;
            }

            if (json.getString("code").equals("TimeModeInit")) {
                // The timed session opens a second socket whose URL carries the room and the
                // viewer uuid from this message.
                countdownSeconds = json.getInt("time");
                chatCountText.setText(countdownSeconds + "");
                connectSocket(AppConstants.webUrl + "/?room=" + roomId2 + "&uuid=" + json.getInt("uuid"));
                timeModeLayout.setVisibility(View.VISIBLE);
                return;
            }

            if (json.getString("code").equals("game")) {
                isFinishing = true;
                animationView.setVisibility(View.VISIBLE);
                addChatMessage(json.getString("nick") + " " + getResources().getString(R.string.dice_rolling), 100, 0, 0, 0, "", "", "");

                String resultText = "" + json.getString("nick");
                // The result is the nick followed by each die, comma-separated. For example, nick
                // "amy" with points [3,5] gives "amy,3,5".
                for (int i = 0; i < json.getJSONArray("point").length(); i++) {
                    resultText = resultText + "," + json.getJSONArray("point").getInt(i);
                }

                String finalText = resultText;
                // This Handler binds to the calling thread's looper. After 6000 ms it hides the
                // animation, posts the result as type 101, and clears dice mode.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getAnimationView(StreamRoomActivity.this).setVisibility(View.GONE);
                        addChatMessage(finalText, 101, 0, 0, 0, "", "", "");
                        StreamRoomActivity.setOfflineDiceMode(StreamRoomActivity.this, false);
                    }
                }, 6000);

                return;
            }

            if (json.getString("code").equals("roomNotice")) {
                // Notices are shown only when role is nonzero and the notice is not a test, with
                // type 102.
                if (json.getInt("role") != 0 && json.getInt("isTest") == 0) {
                    String noticeText = json.getString("text");
                    addChatMessage(getResources().getString(R.string.room_broadcast) + " " + noticeText, 102, 0, 0, 0, "", "", "");
                }
                return;
            }

            if (json.getString("code").equals("envelope")) {
                // The envelope key is stored even when role 0 causes an early return.
                avatarUrlText = json.getString("key");
                if (json.getInt("role") == 0) {
                    return;
                }

                // Test envelopes appear only for the "test_user1" account saved in the
                // "darkforest" preferences.
                if (json.getInt("isTest") == 1) {
                    String account = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("account", "");
                    if (account.equals("test_user1")) {
                        showEnvelope();
                    }
                } else {
                    showEnvelope();
                }

                return;
            }

            if (json.getString("code").equals("sticker")) {
                // Stickers go in as type 103, with the sticker name as text and sys and web set to
                // 1.
                addChatMessage(json.getString("sticker_name"), 103, 0, 1, 1, "", "", "");
                return;
            }

        } catch (Exception e) {
            // Any exception in any branch is only logged, so a malformed message changes nothing
            // after the failing step.
            Log.e("qqqq", e.toString());
        }
    }

}
