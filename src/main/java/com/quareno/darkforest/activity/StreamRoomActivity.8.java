package com.quareno.darkforest.activity;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import com.quareno.darkforest.R;
import com.quareno.darkforest.listener.BluetoothReceiver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;
import org.json.JSONObject;

import r.AppConstants;

import w.RoomEventListener;
import w.InviteListener;

import z.RoomDialogHelper;

public class StreamRoomActivity extends AppCompatActivity implements RoomEventListener, InviteListener, RoomDialogHelper.RoomDialogCallback {
    public Map extras = new HashMap<>();
    public static int activeCount = 0;
    private static int networkStrikeCount = 0;
    public static long lastActionTime = 0L;
    private String roomId;
   
    public boolean hasJoined;
    private BluetoothReceiver bluetoothReceiver;
    public static List pendingMessages = new ArrayList<>();

    public static int screenWidth;
    public static int screenHeight;
    public static boolean isInRoom;
    
    public boolean boastMode;
    public boolean canSpeak;
    private ListView chatList;
    private GridView emojiGrid;
    private List emojiList = new ArrayList<>();
    private TextView countLabel;
 
    private StreamRoomActivity self;
   
    private TextView followText;
   
    public boolean diceGameActive = false;
   
    
    private ImageView coverImage;
    private TextView chatToggleLabel;
    private TextView bottomSubtitleText;
    public String anchorUuid;
    public String roomTitle;


  
    public boolean audioEnabled;
    public boolean isCamEnabled;
    private TextView captionText;
   

   
    public static boolean inCall = false;
    public static AudioManager audioManager;
    public String anchorName;
    public int brightnessLevel;
    private LinearLayout inputPanel;
    
   
    private ImageView bellIcon;
    public ImageView previewImage;
    private int[] resourceIds;
    Handler toyHandler;
    Runnable toyRunnable;
    Handler uiHandler;
    Handler delayHandler;
    Runnable delayTask;

    /**
     * Only status 1 shows the envelope dialog with the returned points. Other statuses do nothing,
     * and parse errors are only logged.
     */
    public void displayEnvelopeResult(String response) {
        try {
            JSONObject resultJson = new JSONObject(response);
            int status = resultJson.getInt("status");
            if (status == 1) {
                int points = resultJson.getInt("points");
                showEnvelopeDialog(points);
            }
        } catch (Exception e) {
            Log.e("qqqq", "displayEnvelopeResult parse error");
        }
    }
    
    private final class RoomSocketListener extends WebSocketListener {
        String token;

        public void setToken(String token) {
            this.token = token;
        }

        @Override // okhttp3.WebSocketListener
        public void onOpen(WebSocket socket, Response response) {
        }

        @Override // okhttp3.WebSocketListener
        public void onMessage(final WebSocket socket, final String text) {
            // OkHttp calls the listener on its own thread, so the message is handed to the main
            // looper before it touches any views.
            new Handler(StreamRoomActivity.this.getMainLooper()).post(new Runnable() { 
                @Override // java.lang.Runnable
                public void run() {
                    StreamRoomActivity.this.handleSocketMessage(socket, text);
                }
            });
            
        }


        @Override // okhttp3.WebSocketListener
        public void onMessage(WebSocket socket, ByteString bytes) {
        }

        @Override // okhttp3.WebSocketListener
        public void onClosing(WebSocket socket, int code, String reason) {
            // The socket is closed with the normal-closure code 1000. The state and reason are
            // stored in AppConstants before the activity finishes, so code reading them after
            // finish sees this close.
            socket.close(1000, null);
            AppConstants.socketState = 2;
            AppConstants.closeReason = reason;
            StreamRoomActivity.this.finish();
        }

        @Override // okhttp3.WebSocketListener
        public void onFailure(WebSocket socket, Throwable throwable, Response response) {
        }
    }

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
                // Only a "TimeModeStart" message starts the toy runnable and sends the vdata frame
                // with v = 5. Any other code, or malformed JSON, is ignored without a log.
                if (new JSONObject(text).getString("code").equals("TimeModeStart")) {
                    StreamRoomActivity activity = StreamRoomActivity.this;
                    activity.toyHandler.post(activity.toyRunnable);
                    AppConstants.getToySocket().send("{ \"code\": \"vdata\", \"v\": 5 }");
                }
            } catch (Exception e) {
            }
        }
    }

    public Dialog showVipInviteDialog(final Handler parentHandler, final Runnable dismissCallback, final WebSocket webSocket, JSONObject data) {
        final Dialog dialog = new Dialog(StreamRoomActivity.this, R.style.RoomDialog);
        // The dialog cannot be dismissed with back, so it only ends through accept, reject or the
        // timeout.
        dialog.setCancelable(false);
        final Handler handler = new Handler();
        // This runnable fires when the invite times out. It declines with ans 0 and then tells the
        // user the invite was cancelled.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StreamRoomActivity.getMediaPlayer(StreamRoomActivity.this).release();
                // Each path removes the caller's dismiss callback so it cannot fire after this
                // dialog has handled the invite.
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
            // The price string is filled with brightnessLevel. If formatting fails, the cost text
            // keeps its layout default.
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
                StreamRoomActivity.getMediaPlayer(StreamRoomActivity.this).release();
                parentHandler.removeCallbacks(dismissCallback);
                // The switch states are copied before the accept is sent, so audioEnabled and
                // isCamEnabled already hold the user's choice when the response arrives.
                audioEnabled = audioSwitch.isChecked();
                isCamEnabled = camSwitch.isChecked();
                StreamRoomActivity.getScaleOverlay(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                webSocket.send("{\"code\":\"vipResponse\",\"ans\":1}");
                // Accept and reject both cancel the timeout. Without this, the decline and the
                // cancel dialog would follow 30 seconds after the user had already answered.
                handler.removeCallbacks(runnable);
                dialog.dismiss();
            }
        });
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChatMessage(getResources().getString(R.string.reject_anchor_invite_private), 100, 0, 0, 0, "", "", "");
                StreamRoomActivity.getMediaPlayer(StreamRoomActivity.this).release();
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
     * The chat list fades back to full opacity over 700 ms while the emoji grid is swapped out for
     * the input panel.
     */
    public void closeEmojiPanel() {
        chatList.animate().alpha(1.0f).setDuration(700L);
        emojiGrid.setVisibility(View.GONE);
        inputPanel.setVisibility(View.VISIBLE);
        ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(2, 1);
    }


 
    public void showPreviewImage() {
        previewImage.setVisibility(View.VISIBLE);
    }

    // Drags the view; on release it snaps to a top corner or returns to its original place
    public View.OnTouchListener createDragTouchListener() {
        return new View.OnTouchListener() {
            // dx and dy hold the offset from the finger to the view's corner at press time, so the
            // view keeps that offset while it moves instead of jumping under the finger.
            float dx;
            float dy;
            // x and y hold the last position set during a move. A press followed by a release with
            // no move still sees the values from the previous drag, or 0 on the first touch.
            float x;
            float y;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Action 0 is a press, 1 is a release and 2 is a move. Any other action
                    // returns false so the event is not consumed.
                    case 0:
                        dx = view.getX() - motionEvent.getRawX();
                        dy = view.getY() - motionEvent.getRawY();
                        return true;
                    case 1:
                        StreamRoomActivity.getChatInputPanel(StreamRoomActivity.this).setVisibility(View.VISIBLE);
                        // Release snaps by the view's centre, measured against half the screen. A
                        // centre in the top-left quarter snaps to the top-left corner; a centre in
                        // the top-right quarter snaps to the top-right corner. Any centre in the
                        // lower half returns to the original layout position.
                        if (x + view.getMeasuredWidth() / 2 >= StreamRoomActivity.screenWidth / 2 || y + view.getMeasuredHeight() / 2 >= StreamRoomActivity.screenHeight / 2) {
                            if (x + view.getMeasuredWidth() / 2 > StreamRoomActivity.screenWidth / 2 && y + view.getMeasuredHeight() / 2 < StreamRoomActivity.screenHeight / 2) {
                                // The top-right snap leaves a 30 px margin from the right edge and
                                // 60 px from the top. On a 1080 px wide screen with a 300 px view,
                                // the view lands at x = 750.
                                view.animate().x((StreamRoomActivity.screenWidth - view.getMeasuredWidth()) - 30).y(60.0f).setDuration(0L).start();
                                // The input panel follows the view and sits just below it, at the
                                // view's height plus the same 60 px top margin.
                                StreamRoomActivity.getChatInputPanel(StreamRoomActivity.this).animate()
                                        .x((StreamRoomActivity.screenWidth - view.getMeasuredWidth()) - 30)
                                        .y(view.getHeight() + 60)
                                        .setDuration(0L)
                                        .start();
                            } else {
                                // Clearing the translation returns both views to where the layout
                                // placed them. These animations are never started explicitly,
                                // unlike the snaps.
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
                    case 2:
                        view.animate().x(motionEvent.getRawX() + dx).y(motionEvent.getRawY() + dy).setDuration(0L).start();
                        // The input panel is hidden during the drag and shown again on release.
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


    public Dialog showInviteCancelDialog() {
        final Dialog dialog = new Dialog(StreamRoomActivity.this, R.style.RoomDialog);
        // This dialog is only a notice. The cancel button is hidden and the OK button also writes
        // the notice into the chat.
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


    public void toggleSubtitles(int mode) {
        // Mode 1 toggles between on and off; any other mode forces subtitles off. When turned on,
        // canSpeak decides whether the chat toggle label or the bottom subtitle text is the one
        // shown.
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
            // This label is set visible before the canSpeak check, and the branch below may hide
            // it again.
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

    public TextWatcher createCharCounterWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Clears the input once its length matches the first pending entry
                if (charSequence.length() > 0 && pendingMessages.size() > 0 && ((String) pendingMessages.get(0)).length() == charSequence.length()) {
                    StreamRoomActivity.getChatInput(StreamRoomActivity.this).setText("");
                    pendingMessages.clear();
                }
                // The counter shows the current length out of 400, for example "12/400".
                StreamRoomActivity.getStatusText2(StreamRoomActivity.this).setText(charSequence.length() + "/400");
            }
        };
    }
    /**
     * Each call adds another posting of the same delayTask. cancelScheduledTask removes every
     * pending posting of it.
     */
    public void postDelayedTask(int milliseconds) {
        delayHandler.postDelayed(delayTask, milliseconds);
    }
    
    public void cancelScheduledTask() {
        delayHandler.removeCallbacks(delayTask);
    }

}
