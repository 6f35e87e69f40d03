/*
 * Runs one chat conversation with a single partner and lets the user send text, emoji and gifts.
 * onCreate applies the stored language, picks a layout from the "festival" preference, works out
 * chatPartnerNo from intent extras, wires the list, input, emoji grid and gift button, and asks
 * ApiClient to load the conversation into chatAdapter. chatAdapter shares the messages list with
 * this screen. Sending goes through sendMessage to ApiClient.sendMessage, with the sessionKey
 * given earlier to setSessionKey. The emojiPanelOpen flag, the panel's visibility and the sticky
 * icon are kept in step by several handlers; countdownTask brings the send button back once
 * countdownSeconds runs out.
 */
package com.quareno.darkforest.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;
import com.quareno.darkforest.services.MyFirebaseMessagingService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.MessageDetailAdapter;

import data.ChatMessage2;

import app.dialog.GiftAnimDialog;
import app.dialog.GiftListDialog;
import app.dialog.AttachGiftDialog;

import darkforest.api.ApiClient;

import config.AppConstants;

public class MessageDetailActivity extends AppCompatActivity {
    /**
     * Shared with chatAdapter through its constructor and setMessages. The scroll listener indexes
     * it by firstVisibleItem, so its order must match the rows of chatList.
     */
    public List<ChatMessage2> messages = new ArrayList<ChatMessage2>();
    /**
     * The strings shown one per cell in emojiGrid through a plain ArrayAdapter; tapping a cell
     * appends that cell's text to messageInput.
     */
    static final String[] EMOJIS = { "\uD83D\uDE00"
            ,"\uD83D\uDE03"
            ,"\uD83D\uDE04"
            ,"\uD83D\uDE01"
            ,"\uD83D\uDE06"
            ,"\uD83D\uDE05"
            ,"\uD83D\uDE02"
            ,"\uD83E\uDD23"
            ,"\uD83D\uDE07"
            ,"\uD83D\uDE09"
            ,"\uD83D\uDE0A"
            ,"\uD83D\uDE42"
            ,"\uD83D\uDE43"
            ,"\uD83D\uDE0B"
            ,"\uD83D\uDE0C"
            ,"\uD83D\uDE0D"
            ,"\uD83E\uDD70"
            ,"\uD83D\uDE18"
            ,"\uD83D\uDE17"
            ,"\uD83D\uDE19"
            ,"\uD83D\uDE1A"
            ,"\uD83E\uDD2A"
            ,"\uD83D\uDE1C"
            ,"\uD83D\uDE1D"
            ,"\uD83D\uDE1B"
            ,"\uD83E\uDD11"
            ,"\uD83D\uDE0E"
            ,"\uD83E\uDD13"
            ,"\uD83E\uDDD0"
            ,"\uD83E\uDD20"
            ,"\uD83E\uDD73"
            ,"\uD83E\uDD17"
            ,"\uD83E\uDD21"
            ,"\uD83D\uDE0F"
            ,"\uD83D\uDE36"
            ,"\uD83D\uDE10"
            ,"\uD83D\uDE11"
            ,"\uD83D\uDE12"
            ,"\uD83D\uDE44"
            ,"\uD83E\uDD28"
            ,"\uD83E\uDD14"
            ,"\uD83E\uDD2B"
            ,"\uD83E\uDD2D"
            ,"\uD83E\uDD25"
            ,"\uD83D\uDE33"
            ,"\uD83D\uDE1E"
            ,"\uD83D\uDE1F"
            ,"\uD83D\uDE20"
            ,"\uD83D\uDE21"
            ,"\uD83E\uDD2C"

            ,"\uD83D\uDE14"
            ,"\uD83D\uDE15"
            ,"\uD83D\uDE41"
            ,"\uD83D\uDE2C"
            ,"\uD83E\uDD7A"
            ,"\uD83D\uDE23"
            ,"\uD83D\uDE16"
            ,"\uD83D\uDE2B"
            ,"\uD83D\uDE29"
            ,"\uD83D\uDE24"
            ,"\uD83D\uDE2E"
            ,"\uD83D\uDE31"
            ,"\uD83D\uDE28"
            ,"\uD83D\uDE30"
            ,"\uD83D\uDE2F"
            ,"\uD83D\uDE26"
            ,"\uD83D\uDE27"
            ,"\uD83D\uDE22"
            ,"\uD83D\uDE25"
            ,"\uD83D\uDE2A"
            ,"\uD83E\uDD24"
            ,"\uD83D\uDE13"
            ,"\uD83D\uDE2D"
            ,"\uD83E\uDD29"
            ,"\uD83D\uDE35"
            ,"\uD83E\uDD74"
            ,"\uD83D\uDE32"
            ,"\uD83E\uDD2F"
            ,"\uD83E\uDD10"
            ,"\uD83D\uDE37"
            ,"\uD83E\uDD15"

            ,"\uD83E\uDD12"
            ,"\uD83E\uDD2E"
            ,"\uD83E\uDD22"
            ,"\uD83E\uDD27"
            ,"\uD83E\uDD75"
            ,"\uD83E\uDD76"
            ,"\uD83D\uDE34" };

    private ListView chatList;
    public ImageView sendButton;
    /**
     * Used here only in onDestroy, to remove pendingRunnable.
     */
    private Handler handler = new Handler();
    public ImageView stickyButton;
    public EditText messageInput;
    public TextView talkDateView;
    public TextView usernameTitle;
    public TextView textLimitView;
    private GridView emojiGrid;
    private RelativeLayout emojiPanel;
    /**
     * True while the emoji panel is shown. Every path in this class that hides the panel also sets
     * this false and restores the mood icon, and the sticky button reads it to decide whether to
     * open or close.
     */
    private boolean emojiPanelOpen = false;
    private ImageView titleLeftArrow;
    private ImageView sendGiftOfflineButton;
    private String picUrl;
    /**
     * Decimal string of the partner's number. It is parsed with Integer.parseInt when opening gift
     * dialogs, so it must hold digits by then; it stays null when the intent carries neither
     * mess_from_type nor streamersms.
     */
    private String chatPartnerNo;
    /**
     * Null until setSessionKey is called; sendMessage passes whatever it holds at that moment to
     * ApiClient.
     */
    private String sessionKey;
    public MessageDetailAdapter chatAdapter;
    private CircleImageView streamerAvatar;
    /**
     * Static, so one value is shared by every instance of this screen; countdownTask counts it
     * down one step per second.
     */
    public static int countdownSeconds;
    /**
     * Shows the remaining countdown as text such as "5s" while the send button is replaced.
     */
    public TextView errorCountdownView;
    private Runnable pendingRunnable;
    private FirebaseAnalytics analytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the layout is inflated, so its texts follow the chosen locale too.
        applyLanguage();
        // A missing or unrecognised festival value (the default is "") falls through to the plain
        // layout, and valentine and white_day share one. Every layout here must contain the ids
        // looked up below, because those views are used without null checks.
        SharedPreferences pref=getSharedPreferences("darkforest",Context.MODE_PRIVATE);
        switch(pref.getString("festival","")){
            case "lantern":
                setContentView(R.layout.activity_message_talk_lantern);
                break;
            case "dragon_boat":
                setContentView(R.layout.activity_message_talk_dragon_boat);
                break;
            case "chinese_new_year":
                setContentView(R.layout.activity_message_talk_new_year);
                break;
            case "valentine":
            case "white_day":
                setContentView(R.layout.activity_message_talk_valentine);
                break;
            case "chinese_valentine":
                setContentView(R.layout.activity_message_talk_chinese_valentine);
                break;
            case "mid_autumn":
                setContentView(R.layout.activity_message_talk_mid_autumn);
                break;
            case "halloween":
                setContentView(R.layout.activity_message_talk_halloween);
                break;
            case "thanksgiving":
                setContentView(R.layout.activity_message_talk_thanksgiving);
                break;
            case "winter":
                setContentView(R.layout.activity_message_talk_winter);
                break;
            case "christmas":
                setContentView(R.layout.activity_message_talk_christmas);
                break;
            case "double_10":
                setContentView(R.layout.activity_message_talk_double_10);
                break;
            case "double_11":
                setContentView(R.layout.activity_message_talk_double_11);
                break;
            case "new_year":
                setContentView(R.layout.activity_message_talk_2022);
                break;
            case "easter":
                setContentView(R.layout.activity_message_talk_easter);
                break;
            case "labor":
                setContentView(R.layout.activity_message_talk_labor);
                break;
            default:
                setContentView(R.layout.activity_message_talk);
        }



        // Kept for the screen-view event logged in onResume.
        analytics = FirebaseAnalytics.getInstance(this);

        // Registers this screen with the messaging service; onDestroy clears it again while it
        // still names this screen, so the service never holds a finished activity through it.
        MyFirebaseMessagingService.currentActivity = this;

        Intent intent = getIntent();
        picUrl = intent.getStringExtra("pic");


        // With the type "model" the partner is the sender, so mess_from_no is used; any other type
        // uses mess_to_no. A missing int extra gives "0".
        if(intent.hasExtra("mess_from_type")){
            if(intent.getStringExtra("mess_from_type").equals("model")){
                chatPartnerNo = "" + (intent.getIntExtra("mess_from_no", 0));
            }else{
                chatPartnerNo = "" + (intent.getIntExtra("mess_to_no", 0));
            }

        }


        this.emojiPanel = findViewById(R.id.emoji_panel);

        this.usernameTitle = findViewById(R.id.message_talk_title_username);
        this.usernameTitle.setText(intent.getStringExtra("nick"));
        this.streamerAvatar = findViewById(R.id.streamer_avatar);
        // A streamersms extra takes precedence: its JSON "no" field replaces chatPartnerNo, and
        // ApiClient loads the title and avatar. Otherwise the avatar comes from picUrl through
        // Glide. A JSON error is only logged, which leaves the nick title and any earlier
        // chatPartnerNo in place.
        if(intent.hasExtra("streamersms")){
            try {
                JSONObject streamerSMS = new JSONObject(intent.getStringExtra("streamersms"));
                chatPartnerNo = streamerSMS.getString("no");
                ApiClient.loadChatHeader(this,usernameTitle,streamerAvatar, Integer.parseInt(chatPartnerNo),MessageDetailActivity.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Glide
                    .with(this)
                    .load(picUrl)
                    .into(this.streamerAvatar);
        }

        this.chatList = (ListView) findViewById(R.id.message_listview);
        this.sendButton = findViewById(R.id.message_talk_send);
        this.stickyButton = findViewById(R.id.message_talk_sticky);
        this.messageInput = (EditText) findViewById(R.id.message_talk_edit_text);
        this.emojiGrid = findViewById(R.id.emoji_grid);
        this.textLimitView = findViewById(R.id.textLimit);
        this.errorCountdownView = findViewById(R.id.message_err_down_count);
        this.sendGiftOfflineButton = findViewById(R.id.send_gift_offline);
        // Hidden at start; when it is tapped, it opens the gift list through showGiftDialog.
        this.sendGiftOfflineButton.setVisibility(View.GONE);
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.emoji_grid_style, EMOJIS);

        this.emojiGrid.setAdapter(arrayAdapter);

        this.emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView v = (TextView)view;
                // The text is always appended at the end, wherever the cursor was, and the cursor
                // is then moved to the end.
                messageInput.setText(messageInput.getText().toString() + v.getText());
                messageInput.setSelection(messageInput.length());
            }
        });

        this.talkDateView = findViewById(R.id.talk_date);

        // The date label fades out 2 s after the last scroll-state change. removeCallbacks
        // restarts the delay, so a new scroll keeps the label up for another 2 s.
        Handler mHandler = new Handler(getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                talkDateView.animate().alpha(0f).translationY(-12f).setDuration(200);
            }
        };

        this.chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the day of the top visible message. Dates longer than 2 characters are
                // treated as timestamps: a value shaped like yyyy-MM-ddTHH:mm:ss becomes
                // yyyy-MM-dd 00:00:01, so the label depends only on the day. Shorter values are
                // shown as they are.
                if(messages.size() != 0){
                    talkDateView.animate().alpha(1f).translationY(0f).setDuration(200);
                    if(messages.get(firstVisibleItem).getDate().length() > 2){
                        String messageDate = messages.get(firstVisibleItem).getDate().replaceAll("T", " ");
                        String[] dateMessageArray = messageDate.split(" ");
                        String formatDateTime = dateMessageArray[0] + " 00:00:01";
                        talkDateView.setText(callFormatMessageTime(MessageDetailActivity.this, formatDateTime));
                    }else{
                        talkDateView.setText(messages.get(firstVisibleItem).getDate());
                    }
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 2000);
            }
        });
        // The label starts hidden and only appears once the list scrolls.
        talkDateView.animate().alpha(0f).translationY(-12f).setDuration(200);

        // The adapter receives the same messages list, picUrl and this activity. The selection
        // then jumps to the last row; with an empty list it is set to -1.
        chatAdapter = new MessageDetailAdapter(this, messages, this.chatList, this.picUrl, this);
        this.chatList.setAdapter(chatAdapter);
        chatAdapter.setMessages(messages);
        this.chatList.setSelection(chatAdapter.getCount() - 1);
        titleLeftArrow = findViewById(R.id.message_talk_title_left_arrow);
        titleLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        // Opening the screen does not pop up the keyboard.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );


        // Hands chatAdapter and chatPartnerNo to ApiClient, which loads the conversation for this
        // partner.
        ApiClient.loadMessages(this, chatAdapter, chatPartnerNo,this);


        this.sendButton.setOnClickListener(createSendClickListener());

        // Tapping the input closes the emoji panel. Because the view is set GONE right after the
        // animation starts, the panel disappears at once.
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickyButton.setImageResource(R.drawable.ic_baseline_mood_24);

                emojiPanel.animate().alpha(0f).translationY(emojiPanel.getHeight()).setDuration(700);
                emojiPanel.setVisibility(View.GONE);

                emojiPanelOpen = false;
            }
        });

        // Shows the input's current length over 200; for example, 15 characters gives "15/200".
        // The counter is updated on every change, including the clearing done by sendMessage and
        // refreshMessages.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textLimitView.setText(s.length() + "/200");
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Toggles the panel. Closing it calls toggleKeyboard to bring the keyboard back, opening
        // it hides the keyboard first, and the icon switches between the mood and text-format
        // drawables.
        this.stickyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(emojiPanelOpen){
                    emojiPanel.animate().alpha(0f).translationY(emojiPanel.getHeight()).setDuration(700);
                    stickyButton.setImageResource(R.drawable.ic_baseline_mood_24);
                    emojiPanel.setVisibility(View.GONE);

                    toggleKeyboard();

                    emojiPanelOpen = false;
                }else{
                    emojiPanel.animate().alpha(1f).translationY(0).setDuration(700);
                    hideKeyboard();
                    emojiPanel.setVisibility(View.VISIBLE);
                    stickyButton.setImageResource(R.drawable.ic_baseline_text_format_pink_24);

                    emojiPanelOpen = true;
                }
            }
        });

        sendGiftOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGiftDialog();
            }
        });

        // Cancels every notification id queued under this partner's number, then drops the entry
        // so later screens do not cancel them again. The key must match chatPartnerNo exactly as a
        // string.
        if (MyFirebaseMessagingService.pendingNotificationIds.containsKey(chatPartnerNo)) {
            for (int i = 0; i < MyFirebaseMessagingService.pendingNotificationIds.get(chatPartnerNo).size(); i++) {
                MyFirebaseMessagingService.notificationManager.cancel(MyFirebaseMessagingService.pendingNotificationIds.get(chatPartnerNo).get(i));
            }
            MyFirebaseMessagingService.pendingNotificationIds.remove(chatPartnerNo);
        }
    }

    /**
     * Acts only when a "language" preference exists, so the "tw" default is never used on its own.
     * An unrecognised code leaves configuration.locale unchanged, but the configuration is still
     * applied.
     */
    private void applyLanguage() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        String language = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("language", "tw");

        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("language")) {
            if (language.equals("cn")) {
                configuration.locale = Locale.CHINA;
            } else if (language.equals("en")) {
                configuration.locale = Locale.ENGLISH;
            } else if (language.equals("tw")) {
                configuration.locale = Locale.TAIWAN;
            } else if (language.equals("vi")) {
                configuration.locale = new Locale("vi", "VN");
            } else if (language.equals("th")) {
                configuration.locale = new Locale("th", "TH");
            } else if (language.equals("ja")) {
                configuration.locale = Locale.JAPAN;
            } else if (language.equals("ko")) {
                configuration.locale = Locale.KOREA;
            } else if (language.equals("ru")) {
                configuration.locale = new Locale("ru", "RU");
            }

            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" string into a day label. Null or empty input returns "". A
     * parse failure leaves date null, and setTime then throws inside the try, which yields "no
     * time".
     */
    private String formatMessageTime(String dateTime){
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String temp = "";
        Date date = null;
        if(dateTime != null){
            if(!"".equals(dateTime)){
                try {
                    date = formatter.parse(dateTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // zero is today at 00:00:00 (milliseconds not cleared), and yesterday is the same
                // time one day earlier. A time of 00:00:01 from the scroll listener on today's
                // date is after zero and gets the today label; a date two days back falls to the
                // else branch as "yyyy-MM-dd" plus the weekday. Since the weekday label starts
                // with a space, two spaces separate the two parts.
                try {
                    Calendar cal = Calendar.getInstance();
                    //Today
                    Calendar zero = Calendar.getInstance();//get the current date
                    zero.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                    zero.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                    zero.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH));
                    zero.set(Calendar.HOUR_OF_DAY, 0);
                    zero.set(Calendar.MINUTE, 0);
                    zero.set(Calendar.SECOND, 0);

                    //Yesterday
                    Calendar yesterday = Calendar.getInstance();
                    yesterday.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                    yesterday.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                    // On the 1st of a month this sets day 0, which the lenient Calendar rolls back
                    // to the last day of the previous month.
                    yesterday.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH) - 1);
                    yesterday.set(Calendar.HOUR_OF_DAY, 0);
                    yesterday.set(Calendar.MINUTE, 0);
                    yesterday.set(Calendar.SECOND, 0);

                    //Setting the parsed date (a null date ends up as "no time")
                    cal.setTime(date);
                    if(cal.after(zero)){
                        temp = getResources().getString(R.string.calendar_today);
                    }else if(cal.before(zero) && cal.after(yesterday)){
                        temp = getResources().getString(R.string.calendar_yesterday);
                    }else{
                        String[] dateArr = dateTime.split(" ");
                        String day = dateArr[0];
                        String weekDay = getWeekdayLabel(dateTime);
                        temp = day + " " + weekDay;
                    }

                }catch (Exception e){
                    temp="no time";
                }
            }
        }

        return temp;
    }

    /**
     * Static entry point taking the instance; the scroll listener calls it with
     * MessageDetailActivity.this.
     */
    static String callFormatMessageTime(MessageDetailActivity ins, String dateTime){
        return ins.formatMessageTime(dateTime);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (1 = Sunday through 7 = Saturday) to the matching string resource
     * and returns it with a leading space. A parse failure leaves date null, and setTime then
     * throws out of this method.
     */
    public String getWeekdayLabel(String dateTime){
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String labelCode = c.get(Calendar.DAY_OF_WEEK)+"";
        String label = "";
        switch (labelCode){
            case "1":
                label = getResources().getString(R.string.calendar_sunday);
                break;
            case "2":
                label = getResources().getString(R.string.calendar_monday);
                break;
            case "3":
                label = getResources().getString(R.string.calendar_tuesday);
                break;
            case "4":
                label = getResources().getString(R.string.calendar_wednesday);
                break;
            case "5":
                label = getResources().getString(R.string.calendar_thursday);
                break;
            case "6":
                label = getResources().getString(R.string.calendar_friday);
                break;
            case "7":
                label = getResources().getString(R.string.calendar_saturday);
                break;
        }

        return " " + label;
    }

    /**
     * Unlike the input's click handler, this also hides the keyboard.
     */
    public void hideEmojiPanel(){
        emojiPanel.animate().alpha(0f).translationY(emojiPanel.getHeight()).setDuration(700);
        stickyButton.setImageResource(R.drawable.ic_baseline_mood_24);
        emojiPanel.setVisibility(View.GONE);


        hideKeyboard();
        emojiPanelOpen = false;
    }

    /**
     * Uses the input's window token, so it works whichever view has focus in this window.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /**
     * Opens the gift list for the current partner. Integer.parseInt throws if chatPartnerNo is
     * null or not numeric.
     */
    public void showGiftDialog(){
        GiftListDialog giftListDialog = new GiftListDialog();
        giftListDialog.setStreamerId(Integer.parseInt(chatPartnerNo));
        giftListDialog.setMessageDetailActivity(this);
        giftListDialog.setCancelable(true);
        FragmentManager fragmentManager = getFragmentManager();
        giftListDialog.show(fragmentManager,"giftFragment");
    }

    /**
     * The Add button opens the charge page, and Close just cancels. The dialog is built and shown
     * in runOnUiThread, so this may be called from a background thread; the one-element array lets
     * the Runnable store the dialog in a captured final variable.
     */
    public void showConfirmDialog(String alertMess){
        AlertDialog.Builder builder = new AlertDialog.Builder(MessageDetailActivity.this);

        builder.setMessage(alertMess)
                .setCancelable(false)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openChargePage();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog[] alert = {null};
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert[0] = builder.create();
                alert[0].show();
            }
        });
    }

    /**
     * message is the sent gift's name, not an animation URL, so the bundled animation plays.
     */
    public void showGiftPrompt(String message){
        showGiftFragment("");
    }

    /**
     * Input that is empty after removing all whitespace, such as "  \n", shows the empty-message
     * alert instead. Otherwise the keyboard and emoji panel close, the text goes to ApiClient with
     * sessionKey, and the adapter is reset to the same list. The input is then cleared and the
     * list scrolls to the last row; this method itself adds nothing to messages.
     */
    public void sendMessage(String message){
        if(message.replaceAll("\\s+", "").length() > 0){
            hideKeyboard();

            stickyButton.setImageResource(R.drawable.ic_baseline_mood_24);
            //hide emoji panel
            emojiPanel.animate().alpha(0f).translationY(emojiPanel.getHeight()).setDuration(700);
            emojiPanel.setVisibility(View.GONE);

            emojiPanelOpen = false;

            ApiClient.sendMessage(
                    getApplicationContext(),
                    chatPartnerNo,
                    message,
                    MessageDetailActivity.this,
                    sessionKey);

            chatAdapter.setMessages(messages);
            messageInput.setText("");
            chatList.setSelection(chatAdapter.getCount() - 1);

        }else{
            showEmptyMessageAlert();
        }
    }


    /**
     * Builds a fresh listener that sends the input's current text; countdownTask uses it too, to
     * reattach the send button.
     */
    public View.OnClickListener createSendClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(messageInput.getText().toString());
            }
        };
    }

    /**
     * The key is read by each later sendMessage call.
     */
    public void setSessionKey(String sessionKey){
        this.sessionKey = sessionKey;
    }

    /**
     * Updates the partner avatar and redraws; no message is added.
     */
    public void updatePartnerAvatar(String avatarUri){
        chatAdapter.setAvatarUrl(avatarUri);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * The dialog cannot be cancelled by the user and is closed through dismissGiftFragment. Every
     * dialog this screen shows uses the "giftFragment" tag.
     */
    public void showGiftFragment(String animationUrls){
        GiftAnimDialog f = new GiftAnimDialog();
        f.setCancelable(false);
        f.setAnimationUrl(animationUrls);
        f.setMessageDetailActivity(this);
        FragmentManager fragmentManager = getFragmentManager();
        f.show(fragmentManager,"giftFragment");
    }



    /**
     * These static accessors expose private fields to callers that hold an instance.
     * setEmojiPanelOpen changes only the flag, not the panel or icon, so callers must keep those
     * in step themselves.
     */
    static RelativeLayout getEmojiPanel(MessageDetailActivity ins){
        return ins.emojiPanel;
    }


    static ListView getChatList(MessageDetailActivity ins){
        return ins.chatList;
    }

    public static boolean isEmojiPanelOpen(MessageDetailActivity ins){
        return ins.emojiPanelOpen;
    }

    static void setEmojiPanelOpen(MessageDetailActivity ins, boolean val){
        ins.emojiPanelOpen = val;
    }

    /**
     * Toggles rather than shows: if the keyboard is already visible, this call hides it.
     */
    public void toggleKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Clears the input, asks ApiClient to reload the conversation into chatAdapter, then queues a
     * jump to the adapter's last row on the UI thread.
     */
    public void refreshMessages(){
        messageInput.setText("");
        ApiClient.loadMessages(this, chatAdapter, chatPartnerNo, this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatList.setSelection(chatAdapter.getCount() - 1);
            }
        });

    }

    /**
     * Puts the message in the input with the cursor at the end, then opens the attach-gift dialog.
     * value becomes its limit and message its text; key is not passed on.
     */
    public void prefillGiftMessage(int value, String key, String message){
        messageInput.setText(message);
        messageInput.setSelection(messageInput.length());
        showGiftSendDialog(value,message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer chat screen may have registered itself since; only this one is cleared.
        if (MyFirebaseMessagingService.currentActivity == this) {
            MyFirebaseMessagingService.currentActivity = null;
        }
        // pendingRunnable is never assigned in this class, so this removes nothing. The send-error
        // countdown stops with the screen.
        handler.removeCallbacks(pendingRunnable);
        countdownHandler.removeCallbacks(countdownTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs a screen view whose name is built from the partner's nick extra.
        Bundle screenBundle = new Bundle();
        screenBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "訊息-" + getIntent().getStringExtra("nick"));
        screenBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MessageDetailActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenBundle);

        // Hides the emoji panel instantly on each return to the screen, its flag and icon with it.
        emojiPanel.animate().alpha(0f).translationY(emojiPanel.getHeight()).setDuration(0);
        emojiPanel.setVisibility(View.GONE);
        stickyButton.setImageResource(R.drawable.ic_baseline_mood_24);
        emojiPanelOpen = false;

        // Any non-zero login state closes the chat when the screen resumes.
        if(AppConstants.loginState != 0){
            finish();
        }
    }

    /**
     * The alert cannot be dismissed by tapping outside; its single button just closes it.
     */
    public void showEmptyMessageAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.setting_not_empty)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The screen finishes only after the user confirms the alert, which cannot be cancelled
     * otherwise.
     */
    public void showErrorAndFinish(String errMessage){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show gift attach dialog
     */
    public void showGiftSendDialog(int value, String key){
        // The partner number is parsed here, so chatPartnerNo must be numeric. value is passed as
        // the dialog's limit and key as its message.
        AttachGiftDialog giftDialog = new AttachGiftDialog();
        giftDialog.setPartnerNo(Integer.parseInt(chatPartnerNo));
        giftDialog.setLimit(value);
        giftDialog.setMessage(key);
        giftDialog.setMessageDetailActivity(this);
        giftDialog.setCancelable(true);
        FragmentManager fragmentManager = getFragmentManager();
        giftDialog.show(fragmentManager,"giftFragment");
    }

    /**
     * Opens ChargeWebActivity; the confirm dialog's Add button calls this.
     */
    public void openChargePage(){
        Intent intent = new Intent(MessageDetailActivity.this, ChargeWebActivity.class);
        startActivity(intent);
    }

    //countdown
    Handler countdownHandler = new Handler();
    /**
     * Once posted to countdownHandler, each run subtracts one. While the value stays above zero,
     * it reposts itself for one second later and shows the remainder. At zero or below it shows
     * the send button again, reattaches a fresh send listener and hides the countdown. For
     * example, starting from 3 it shows "2s", then "1s", then restores the button.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownSeconds -= 1;
            if(countdownSeconds > 0){
                countdownHandler.postDelayed(countdownTask, 1000);
                errorCountdownView.setText(countdownSeconds + "s");
            }else{
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setOnClickListener(createSendClickListener());
                errorCountdownView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Closes an animation dialog opened by showGiftFragment; that dialog is not cancelable, so
     * this call is the way to close it.
     */
    public void dismissGiftFragment(GiftAnimDialog giftAnimDialog){
        giftAnimDialog.dismiss();
    }

    /**
     * Shows the "copied" string as a long toast.
     */
    public void showCopiedToast(){
        Toast.makeText(this, getResources().getString(R.string.copied),Toast.LENGTH_LONG).show();
    }

}
