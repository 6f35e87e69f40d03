package com.quareno.darkforest.activity;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.quareno.darkforest.R;
import com.quareno.darkforest.listener.PhoneCallReceiver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import darkforest.api.ApiClient;

import callback.InviteListener;
import callback.RoomEventListener;

import app.adapter.StreamChatAdapter;

import common.AppConstants;

import media.MediaController;
import media.Payload;

import data.ChatMessage;
import data.GiftItem;

import rtc.RoomDialogHelper;

import app.dialog.RoomGiftDialog;

public class StreamRoomActivity
        extends AppCompatActivity
        implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {

    public static int screenHeight;
    public static boolean isDefaultLayout = true;
    public static boolean inCall;
    public static int frameCount;
    public static List chatMessages = new ArrayList<ChatMessage>();
    public static int activeCount = 0;
    public static long lastActionTime = 0L;
    private ListView chatList;
    private EditText chatInput;
    private ScrollView chatScroll;
    private TextView infoText;
    private TextView countdownText;
    private TextView countText;
    private TextView hintView;
    private TextView countLabel;
    private ImageView watchButton;
    private ImageView avatarView;
    private PhoneCallReceiver phoneReceiver;
    private StreamRoomActivity self;
    private String anchorUuid;
    private LinearLayout emojiPanel;
    public String roomId2;
    private LinearLayout inputPanel;
    public String anchorName;
    public String roomId;
    private Payload streamClient;
    private MediaController playerController;
    public ImageView previewImage;
    private SurfaceViewRenderer localRenderer;
    public int brightnessLevel;
    private RoomDialogHelper chatClient;
    public int cameraLevel;
    private RelativeLayout topPanel;
    private RelativeLayout callPanel;
    private boolean ended = false;
    private boolean cameraOn2 = true;
    private boolean isActive2 = true;
    private Boolean isEmojiShown;
    private Boolean traceFlag;
    private String chatColor;
    public boolean isCamEnabled;
    public boolean audioEnabled;
    public boolean isPrivateMode;
    public RoomGiftDialog chatDialog;
    public boolean chatEnabled;
    public boolean hasJoined;
    public boolean diceGameActive;
    public boolean boastReady;
    public boolean boastMode;
    private int[] counters;
    Handler hideHandler2;
    Runnable hideRunnable;
    public Handler animHandler;
    public Runnable refreshTask;
    public Handler controlHandler;
    public Runnable controlTask;
    Runnable pendingTask;
    Handler pendingHandler;

    public void closeConnection() {
        WebSocket socket = AppConstants.getWebSocket();
        socket.close(1000, "離開聊天室");
    }

    public void hideVideoIcon() {
        this.previewImage.setVisibility(8);
    }

    public void hideKeyboard() {
        ((InputMethodManager)getSystemService("input_method")).hideSoftInputFromWindow(this.chatInput.getWindowToken(), 0);
        // isEmojiShown is unboxed and must be non-null; the input panel is hidden only when it is
        // visible (0 is VISIBLE, 8 is GONE).
        if ((isEmojiShown) && (this.inputPanel.getVisibility() == 0)) {
            this.inputPanel.setVisibility(8);
        }
        StreamChatAdapter adapter = (StreamChatAdapter)this.chatList.getAdapter();
        handleStreamMessage(adapter);
    }

    public void joinRoom() {
        WebSocket socket = AppConstants.getWebSocket();
        socket.send("{\"code\":\"room_join\"}");
    }

    public void sendStreamReady() {
        WebSocket socket = AppConstants.getWebSocket();
        socket.send("{\"code\":\"MemberStreamReady\"}");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // audioEnabled and isCamEnabled are applied after MemberStreamReady is sent, and
                // the camera state is reported to the server as resume or pause.
                if (audioEnabled) {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(true);
                    getPlayerController(StreamRoomActivity.this).getClient().enableAudio();
                    getVolumeIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn));
                } else {
                    getCameraSwitch(StreamRoomActivity.this).setChecked(false);
                    getPlayerController(StreamRoomActivity.this).getClient().disableAudio();
                    getVolumeIcon(StreamRoomActivity.this).setImageDrawable(getResources().getDrawable(R.drawable.icon_volumn_off));
                }

                if (isCamEnabled) {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(true);
                    getPlayerController(StreamRoomActivity.this).getClient().enableVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send("{\"code\": \"MemberStreamResume\"}");
                } else {
                    getSpeakerSwitch(StreamRoomActivity.this).setChecked(false);
                    getPlayerController(StreamRoomActivity.this).getClient().disableVideo();
                    getChatInputPanel(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    getLocalRenderer(StreamRoomActivity.this).setVisibility(View.INVISIBLE);
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send("{\"code\": \"MemberStreamPause\"}");
                }
            }
        });
    }

    /**
     * Socket callbacks for the room; failure, binary and open events are ignored.
     */
    private final class RoomSocketListener extends WebSocketListener {
        String token;

        public void setToken(String token) {
            this.token = token;
        }

        /**
         * When the server begins closing, the close is answered with normal code 1000, the close
         * state and reason are recorded in AppConstants for the next screen, and the activity
         * ends.
         */
        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            AppConstants.closeState = 2;
            AppConstants.closeReason = reason;
            StreamRoomActivity.this.finish();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
        }

        @Override
        public void onMessage(WebSocket socket, final String message) {
            // OkHttp delivers messages on its own thread; they are posted to the main looper so
            // onSocketMessage may touch views.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSocketMessage(socket, message);
                }
            });
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
        }
    }

    public void onCloseRequested() {
        final Dialog dialog = new Dialog(this, R.style.RoomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_room_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.textView1);
        // traceFlag is a Boolean and is unboxed here, so it must be set before this dialog opens
        // or a NullPointerException is thrown.
        if (this.traceFlag) {
            textView.setText(getResources().getString(R.string.cancel_follow_anchor_quest));
        } else {
            textView.setText(getResources().getString(R.string.follow_anchor_quest));
        }
        Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button button2 = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The OK button sends the opposite of the current follow state: 0 unfollows, 1
                // follows. roomId2 must be numeric or parseInt throws.
                if (getTraceFlag(StreamRoomActivity.this)) {
                    ApiClient.toggleFavorite(getApplicationContext(), Integer.parseInt(roomId2), 0, getWatchButton(StreamRoomActivity.this), StreamRoomActivity.this);
                } else {
                    ApiClient.toggleFavorite(getApplicationContext(), Integer.parseInt(roomId2), 1, getWatchButton(StreamRoomActivity.this), StreamRoomActivity.this);
                }

                dialog.cancel();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Called with the follow result; status 0 means unfollowed, any other value means followed.
     */
    public void toggleFollow(int status) {
        if (status == 0) {
            traceFlag = Boolean.FALSE;
            addChatMessage(getResources().getString(R.string.cancel_follow_anchor), 100, 0, 0, 0, "", "", "");
        } else {
            traceFlag = Boolean.TRUE;
            addChatMessage(getResources().getString(R.string.follow_anchor), 100, 0, 0, 0, "", "", "");
        }
        // The top panel slides back into view, and the hide task is rescheduled 1500 ms out, so
        // repeated calls do not stack hides.
        this.topPanel
                .animate()
                .alpha(1.0f)
                .translationY(0)
                .setDuration(700);
        hideHandler2.removeCallbacks(hideRunnable);
        hideHandler2.postDelayed(hideRunnable, 1500);
    }

    @Override
    public void onRoomReady() {
        // Starts the periodic tasks: the refresh task after 5 s and the control task after 1.5 s.
        animHandler.postDelayed(refreshTask, 5000);
        controlHandler.postDelayed(controlTask, 1500);
    }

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
        Button button2 = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // canTalk 1 sends a request restoring the viewer's chat and 0 sends a mute; the
                // dialog closes before the send either way.
                if (canTalk == 1) {
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send(("{ \"code\": \"TalkStatus\", \"viewer_uuid\": " + viewerUuid + ", \"sys\": " + sys + ", \"web\":" + web + ", \"canTalk\":1 }"));
                } else {
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send(("{ \"code\": \"TalkStatus\", \"viewer_uuid\": " + viewerUuid + ", \"sys\": " + sys + ", \"web\":" + web + ", \"canTalk\":0 }"));
                }
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    public void showLeaveDialog() {
        final Dialog dialog = new Dialog(this, R.style.RoomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.fragment_room_dialog);

        TextView textView = (TextView) dialog.findViewById(R.id.textView1);

        textView.setText(getResources().getString(R.string.chatroom_isLeave));

        Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
        Button button2 = (Button) dialog.findViewById(R.id.dialog_button_cancel);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only on the matching host is the stream stopped and the socket closed before
                // leaving; finishing then follows from the server's close handshake in onClosing.
                // Other hosts finish right away.
                if (AppConstants.serverUrl.contains("stream-host.example")) {
                    WebSocket socket = AppConstants.getWebSocket();
                    socket.send("{\"code\":\"stopMemberStream\",\"RoomName\":2}");
                    closeConnection();
                } else {
                    finish();
                }
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    public void showGiftDialog(GiftItem gift, final int price, final RoomGiftDialog giftDialog) {
        // Gifts are offered only while inCall; otherwise a one-button notice replaces the confirm
        // dialog.
        if (inCall) {
            // Cooldown gate: price is taken as seconds, so a price of 30 blocks another gift until
            // 30000 ms have passed since lastActionTime, the time of the last confirmed gift.
            if ((new Date().getTime() - lastActionTime) > (price * 1000)) { // price回傳秒數
                final Dialog dialog = new Dialog(this, R.style.RoomDialog);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.fragment_room_dialog);
                TextView textView = (TextView) dialog.findViewById(R.id.textView1);
                textView.setText(String.format(this.getResources().getString(R.string.home_gift), gift.getName(), "" + gift.getPrice()));
                Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
                Button button2 = (Button) dialog.findViewById(R.id.dialog_button_cancel);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        WebSocket socket = AppConstants.getWebSocket();
                        socket.send("{\"code\":\"SendGift\",\"giftIndex\":" + gift.getIndex() + ", \"count\": " + 1 + "}");
                        giftDialog.dismiss();

                        // activeCount and lastActionTime are static, so the cooldown carries
                        // across instances of this activity in the same process.
                        activeCount = price; // price回傳秒數
                        // The cooldown clock starts only on confirm, so cancelling the dialog
                        // leaves the previous window in force.
                        lastActionTime = new Date().getTime(); // 時間記錄

                        dialog.dismiss();
                    }
                });

                button2.setOnClickListener(new View.OnClickListener() {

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
            Button button2 = (Button) dialog.findViewById(R.id.dialog_button_cancel);
            button2.setVisibility(View.GONE);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onDataChannelMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            Log.e("WebRtcClient dcm", json.toString());
            // This handler runs off the UI thread, so view changes go through runOnUiThread; a
            // message without "code" throws and only logs the parse failure.
            if (json.getString("code").equals("boast_init")) {
                boastMode = false;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        addChatMessage(getResources().getString(R.string.dice_game2_start), 100, 0, 0, 0, "", "", "");
                        int count = 0;
                        String output = getResources().getString(R.string.dice_game2_point);
                        // Rolls five dice, each 1 to 6, into counters, which must already hold at
                        // least five slots; the text is the label followed by ",n" per die, e.g.
                        // label,3,6,1,1,5.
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
                // boastMode marks a catch this client started itself; its own echoed boast_catch
                // is dropped once and the flag resets, so the next catch from another player is
                // processed.
                if (boastMode) { // 自己 mode 不接收
                    boastMode = false;
                    return;
                } else {
                    // For a catch from someone else, the flag is set, both hands are shown, the
                    // overlay is closed, and this client's dice are sent back over the data
                    // channel.
                    boastMode = true; // 其他人需要被設定此 mode 成立
                    addChatMessage(String.format(getResources().getString(R.string.dice_game2_who_catch), json.getString("catcher")), 100, 0, 0, 0, "", "", "");
                    String output = getResources().getString(R.string.dice_game2_point);
                    for (int count = 0; count < 5; count++) {
                        output = output + "," + counters[count];
                    }
                    addChatMessage("" + output, 101, 0, 0, 0, "", "", "");
                    output = getResources().getString(R.string.dice_game2_other_point);
                    // myNumber must hold at least five integers; a shorter array throws
                    // JSONException and the rest of the catch handling is skipped.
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
                    // The reply reuses code boast_catch with this client's counters, and the peer
                    // receiving it treats it by the same boastMode rule.
                    chatClient.sendMessage("{\"code\": \"boast_catch\", \"catcher\": \"" + json.getString("catcher") + "\", \"myNumber\": " + Arrays.toString(counters) + "}");
                    addChatMessage(getResources().getString(R.string.dice_game2_end), 100, 0, 0, 0, "", "", "");
                }
            }
        } catch (JSONException e) {
            Log.e("gggg", "data channel json parse fail");
        }

    }

    public void stopStream() {
        if (streamClient != null) {
            streamClient.stop();
        }
    }

    @Override
    public void pauseStream() {
        // The player is paused only after the session has ended.
        if (ended) {
            playerController.pause();
        }
    }

    /**
     * Safe to call from any thread since all work is posted to the UI thread. Type 100 is used for
     * system notices and 101 for dice results in this class.
     */
    public void addChatMessage(final String message, final int type, final int u, final int v_sys, final int v_web, final String username, final String avatarUrl, final String emgStatus) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StreamChatAdapter adapter = (StreamChatAdapter) getUserList(StreamRoomActivity.this).getAdapter();
                adapter.setInput(getChatInput(StreamRoomActivity.this));
                Date now = new Date();

                // chatMessages is static and only grows here, so messages persist across instances
                // of the activity and the full list is handed to the adapter each time.
                chatMessages.add(new ChatMessage(message, now.getTime(), type, username, u, v_sys, v_web, avatarUrl, emgStatus));

                adapter.setItems(chatMessages);
                // Auto-scroll only when the user is within three rows of the bottom; otherwise the
                // indicator view is shown so reading position is not disrupted.
                if (getUserList(StreamRoomActivity.this).getLastVisiblePosition() >= getUserList(StreamRoomActivity.this).getAdapter().getCount() - 3) {
                    handleStreamEvent(StreamRoomActivity.this, (StreamChatAdapter) getUserList(StreamRoomActivity.this).getAdapter());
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

    public int dpToPx(int dp) {
        // Uses system display density, e.g. 10 dp at density 2.75 becomes 27 px, truncated.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void setChatVisible(boolean hidden) {
        int offset = 500;
        if (!hidden) {
            if (!isEmojiShown) {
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


    @Override
    public void onStreamStarted(int streamIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boastReady = true;
            }
        });
    }

    @Override
    public void restartPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boastReady = false;
            }
        });
        // Each restart builds a new RoomDialogHelper and reconnects, replacing the previous
        // chatClient; boastReady stays false until onStreamStarted runs.
        chatClient = new RoomDialogHelper(this, AppConstants.connectionInfo, Integer.parseInt(roomId2));
        chatClient.connect(this);

    }
}
