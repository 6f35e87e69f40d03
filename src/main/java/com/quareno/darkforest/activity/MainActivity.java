/*
 * Runs the app's main screen: a bottom bar with four tabs (a paged, searchable streamer grid; the
 * followed streamers; the message list; and a settings page), plus the toolbar showing the
 * nickname and coins. Tab handlers, search, paging and refresh all set shared state (listType,
 * pageNumber, the search text) and then ask ApiClient to fill streamerAdapter or messageAdapter,
 * usually after showing the shared progressDialog. onCreate must run first: it inflates a layout
 * chosen by the stored "festival" preference, binds every view and creates the first dialog.
 * onCreateOptionsMenu builds the coins view and starts the push-token and notification-consent
 * flow. onResume reloads the current tab and turns a pending AppConstants.errorCode into a dialog.
 */
package com.quareno.darkforest.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.ashokvarma.bottomnavigation.TextBadgeItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quareno.darkforest.R;
import com.quareno.darkforest.services.MyFirebaseMessagingService;

import app.adapter.MessageListAdapter;
import app.adapter.StreamerAdapter;
import app.dialog.AnnouncementDialog;
import darkforest.api.ApiClient;
import config.AppConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Points at the last MainActivity that ran onCreate; it is assigned there and not cleared
     * anywhere in this class.
     */
    public static MainActivity instance;



    //bottom nav
    private BottomNavigationBar bottomNavBar;

    private GridView streamerGrid;
    private RelativeLayout pageControlPanel;
    private RelativeLayout etSearchPanel;
    private EditText searchEdit;
    private ImageView clearSearchIcon;
    private RelativeLayout mypagePanel;
    private ScrollView scrollMyPage;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout messageRefreshLayout;
    private ToggleButton notifyToggle;
    private RelativeLayout notifyPanel;
    private LinearLayout languagePanel;

    private LinearLayout chargePanel;
    private RelativeLayout memberCenterPanel;
    private RelativeLayout adminMsgPanel;
    private RelativeLayout serviceMsgPanel;
    private RelativeLayout announcementPanel;

    /**
     * Built in onCreateOptionsMenu from the second menu item's action view, so it is null before
     * the menu exists.
     */
    private TextView coinsText;
    private Menu menu;
    private TextView versionText;
    public TextView annNotReadText;
    /**
     * Attached to the third bottom tab (messages); settingBadge below is attached to the fourth
     * (settings). Both are filled by updateHomeBadge and by outside callers of the public field.
     */
    private TextBadgeItem homeBadge = new TextBadgeItem();
    public TextBadgeItem settingBadge = new TextBadgeItem();

    private LinearLayout logoutPanel;
    public StreamerAdapter streamerAdapter;
    public MessageListAdapter messageAdapter;

    private ImageView pageLeftIcon;
    private ImageView pageRightIcon;
    private ImageView refreshIcon;

    /**
     * Handed to StreamerAdapter in onCreate and cleared in place before each reload, so it must
     * stay the same object that getStreamers returns.
     */
    private List streamerList = new ArrayList<>();
    private List followList = new ArrayList<>();


    /**
     * One-based page of the streamer grid. showStreamerListTab and the empty-search path reset it
     * to 1; the next and previous arrows move it, and only the previous arrow has a lower bound.
     */
    private int pageNumber = 1;
    /**
     * Which tab is current: 1 streamers, 2 followed, 3 messages, 4 settings. onResume, restoreTab,
     * searchStreamers, searchByTags and updateHomeBadge branch on it.
     */
    private int listType = 1;

    private boolean isSearchEmpty = true;

    /**
     * Static, so it is shared by every MainActivity; showMessageTab clears it and builds a new
     * adapter around it.
     */
    public static List messageList = new ArrayList<>();
    private RecyclerView messageRecycler;
    /**
     * onCreate, searchStreamers and searchByTags replace it with a newly shown dialog; the other
     * paths call show() again on the current one.
     */
    public ProgressDialog progressDialog;

    private FirebaseAnalytics analytics ;

    /**
     * Chooses a locale from the stored "language" code and writes it into the app resources. For
     * example "en" gives Locale.ENGLISH and "vi" gives vi_VN; an unknown code leaves conf.locale
     * as it was but still calls updateConfiguration.
     */
    private void applySavedLocale() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        String language = getSharedPreferences("darkforest", MODE_PRIVATE).getString("language", "tw");
        // The "tw" default is only used if the key is missing, and then this block is skipped, so
        // a device with no stored choice keeps its system locale.
        if (getSharedPreferences("darkforest", MODE_PRIVATE).contains("language")) {
            if (language.equals("cn")) {
                conf.locale = Locale.CHINA;
            }
            else if (language.equals("en")) {
                conf.locale = Locale.ENGLISH;
            }

            else if (language.equals("tw")) {
                conf.locale = Locale.TAIWAN;
            }
            else if (language.equals("vi")) {
                conf.locale = new Locale("vi", "VN");
            }
            else if (language.equals("th")) {
                conf.locale = new Locale("th", "TH");
            }
            else if (language.equals("ja")) {
                conf.locale = Locale.JAPAN;
            }
            else if (language.equals("ko")) {
                conf.locale = Locale.KOREA;
            }
            else if (language.equals("ru")) {
                conf.locale = new Locale("ru", "RU");
            }

            res.updateConfiguration(conf, dm);
        }

    }

    /**
     * Shows a message the user can only close with the positive button, because
     * setCancelable(false) blocks back and outside taps; onResume uses it for error codes.
     */
    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.login_yes, (dialog, id) -> {
                                                                               dismissDialog(dialog,id);});
     AlertDialog dialog = builder.create();
     dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Shown from initFcmToken when the user has already answered the consent question but the
     * system has notifications off; "open" jumps to this package's notification settings page.
     */
    public void showNotifyCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_notify_close).setCancelable(false).setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Confirms the logout; only the positive button calls ApiClient.logout, passing this activity
     * along with the application context.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.setting_isLogout).setCancelable(false).setPositiveButton(R.string.login_yes, (dialog, id) -> {logOut(dialog,id);})
                                                                            .setNegativeButton(R.string.login_no, (dialog, id) -> {dismissLogoutDialog(dialog,id);});
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void logOut(DialogInterface dialog, int id) {

        ApiClient.logout(getApplicationContext(), MainActivity.this);
    }

    private static void dismissLogoutDialog(DialogInterface dialog, int id){
        dialog.cancel();
    }

    /**
     * Asks once for push consent. "Cancel" stores asknotify=1 and notify=0 and reports status 0.
     * "Open" stores asknotify=1 and notify=1 only when the system already allows notifications;
     * otherwise it only opens settings, asknotify stays 0, and the next initFcmToken asks again.
     */
    public void showAskNotifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ask_use_notify).setCancelable(false).setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences darkforestPreferences = getSharedPreferences("darkforest", MODE_PRIVATE);
                if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()){
                    // commit() writes synchronously, so initFcmToken sees asknotify=1 if it runs
                    // again right after this click.
                    darkforestPreferences.edit().putInt("asknotify",1).commit();
                    darkforestPreferences.edit().putInt("notify",1).commit();
                    ApiClient.updatePushStatus(getApplicationContext(), ApiClient.fcmToken, 1, true, MainActivity.this);
                    notifyToggle.setChecked(true);
                }
                else {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);

                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences darkforestPreferences = getSharedPreferences("darkforest", MODE_PRIVATE);
                darkforestPreferences.edit().putInt("asknotify",1).commit();
                darkforestPreferences.edit().putInt("notify",0).commit();
                ApiClient.updatePushStatus(getApplicationContext(), ApiClient.fcmToken, 0, true, MainActivity.this);
                notifyToggle.setChecked(false);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only onTabSelected does any work. Before switching views it reloads user info into coinsText.
     */
    public BottomNavigationBar.OnTabSelectedListener createBottomNavListener() {
        return new BottomNavigationBar.OnTabSelectedListener(){

            @Override
            public void onTabReselected(int position) {
            }

            @Override
            public void onTabSelected(int position) {
                ApiClient.loadUserInfo(getApplicationContext(),coinsText);
                // listType is assigned after the show method runs, so anything those methods call
                // still sees the previous tab's value.
                switch (position) {
                    case 0:
                        showStreamerListTab();
                        listType = 1;
                        break;
                    case 1:
                        showFollowTab();
                        listType = 2;
                        break;
                    case 2:
                        showMessageTab();
                        listType = 3;

                        break;

                    case 3:
                        showMyPageTab();
                        listType = 4;
                        break;
                }
            }

            @Override
            public void onTabUnselected(int position) {

            }
        };
    }

    /**
     * Reloads messages through messageAdapter, which exists only after showMessageTab has run; the
     * message refresh layout is visible only on that tab.
     */
    private void onRefresh() {

        ApiClient.loadMessageList(getApplicationContext(), messageAdapter, progressDialog);

        // Stops the swipe spinner at once and leaves the progress dialog passed to ApiClient as
        // the loading indicator.
        messageRefreshLayout.setRefreshing(false);
    }

    public SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return (MainActivity.this::onRefresh);
    }


    /**
     * Runs the typed search. The streamer tab keeps the current page; every other listType asks
     * for page 1 of favourites. The search panel is hidden on tabs 3 and 4, so in practice that
     * branch serves the follow tab.
     */
    public void searchStreamers() {

        // show() is static on ProgressDialog, so this builds a new dialog even while the field is
        // null and stores it in place of the old one.
        progressDialog = progressDialog.show(this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));
        if(listType == 1){
            ApiClient.loadRoomList(MainActivity.this, streamerAdapter, pageNumber, searchEdit.getText().toString());
        }
        else{
            ApiClient.loadFavouriteRooms(MainActivity.this, streamerAdapter, 1, searchEdit.getText().toString());
        }
    }

    /**
     * Clearing the text fires the search watcher, whose empty-text branch shows progressDialog and
     * starts its own unfiltered load before this method goes on.
     */
    private void onClearSearchClick(View v) {
        searchEdit.setText("");
        clearSearchIcon.setVisibility(View.GONE);
        // Dismisses the dialog the watcher just showed. searchStreamers then replaces the field
        // with a new dialog, and any undismissed one would no longer be reachable through the
        // field.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        searchStreamers();
    }

    public View.OnClickListener createClearSearchListener() {
        return (MainActivity.this::onClearSearchClick);
    }

    /**
     * Pull-to-refresh on the streamer or follow grid: empties the shared list, then reloads the
     * same page and search text that are currently shown.
     */
    private void onSwipeRefresh() {
        streamerList.clear();
        progressDialog.show();
        if(listType == 1){
            ApiClient.loadRoomList(getApplicationContext(), streamerAdapter, pageNumber, this.searchEdit.getText().toString());
        }
        else{
            ApiClient.loadFavouriteRooms(this, streamerAdapter,1, this.searchEdit.getText().toString());
        }
        refreshLayout.setRefreshing(false);
    }

    public SwipeRefreshLayout.OnRefreshListener createSwipeRefreshListener() {
        return (MainActivity.this::onSwipeRefresh);
    }

    /**
     * There is no upper limit here; pageNumber goes up on every tap and the server's answer
     * decides what the grid shows. The panel holding this arrow is hidden by the follow, message
     * and settings tabs, so the load always uses the room list.
     */
    private View.OnClickListener createNextPageListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pageNumber = pageNumber + 1;
                streamerList.clear();
                streamerAdapter.replaceItems(streamerList);
                // The "christmas" and "dragon_boat" layouts use the black and gray arrow set, and
                // every other festival uses the white and gray set. Leaving page 1 always makes
                // the left arrow look active.
                if(getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("christmas") || getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("dragon_boat")) {
                    Drawable dark = getDrawable(R.drawable.left_arrow_black);
                    pageLeftIcon.setImageDrawable(dark);
                }
                else{
                    Drawable white = getDrawable(R.drawable.arrow_left_white);
                    pageLeftIcon.setImageDrawable(white);
                }
                progressDialog.show();
                ApiClient.loadRoomList(getApplicationContext(), streamerAdapter, pageNumber, searchEdit.getText().toString());
            }
        };
    }

    /**
     * Steps back one page while pageNumber > 1 and then repaints the left arrow, gray when it
     * lands on page 1. For example page 2 goes to page 1 with a gray arrow, and page 3 goes to
     * page 2 with an active one.
     */
    private View.OnClickListener createPreviousPageListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(pageNumber > 1){
                    pageNumber = pageNumber - 1;
                    streamerList.clear();
                    streamerAdapter.replaceItems(streamerList);
                    progressDialog.show();
                    ApiClient.loadRoomList(getApplicationContext(), streamerAdapter, pageNumber, searchEdit.getText().toString());
                    if(getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("christmas") || getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("dragon_boat")){
                        if(pageNumber == 1){
                            Drawable gray = getDrawable(R.drawable.left_arrow_gray);
                            pageLeftIcon.setImageDrawable(gray);
                        }
                        else{
                            Drawable dark = getDrawable(R.drawable.left_arrow_black);
                            pageLeftIcon.setImageDrawable(dark);
                        }
                    }
                    else{
                        if(pageNumber == 1){
                            Drawable gray = getDrawable(R.drawable.arrow_left_gray);
                            pageLeftIcon.setImageDrawable(gray);
                        }
                        else{
                            Drawable white = getDrawable(R.drawable.arrow_left_white);
                            pageLeftIcon.setImageDrawable(white);
                        }
                    }

                }else{
                    // At page 1 nothing is loaded; a short snackbar anchored to the grid tells the
                    // user there is no earlier page.
                    Snackbar.make(streamerGrid, getResources().getString(R.string.no_previous_page), Snackbar.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Opens ChargeWebActivity; the coins text in the toolbar and the charge panel on the settings
     * tab both lead there.
     */
    public void openChargeWeb(){
        Intent chargePointWebIntent = new Intent(this , ChargeWebActivity.class);
        this.startActivity(chargePointWebIntent);
    }

    private void onChargeClick(View v) {
        openChargeWeb();
    }
    public View.OnClickListener createCoinsClickListener(){
        return (v)->{
            onChargeClick(v);
        };
    }
    /**
     * Turns on FCM auto-init, fetches the instance token and keeps it in ApiClient.fcmToken for
     * later push-status calls. Then it either asks for consent or re-sends the stored choice. A
     * failed task returns quietly, leaving fcmToken as it was.
     */
    public void initFcmToken() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        Log.e("fcm", token);

                        ApiClient.fcmToken = token;
                        SharedPreferences darkforestPreferences = getSharedPreferences("darkforest", MODE_PRIVATE);
                        if (darkforestPreferences.getInt("asknotify",0) == 0) {
                            MainActivity.this.showAskNotifyDialog();
                        } else {
                            if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()){
                                showNotifyCloseDialog();
                            }
                            else{
                                // The default of 1 means a missing "notify" value re-sends push
                                // status as enabled.
                                if(darkforestPreferences.getInt("notify",1) == 1) {
                                    ApiClient.updatePushStatus(getApplicationContext(), ApiClient.fcmToken, 1, true, MainActivity.this);
                                }else{
                                    ApiClient.updatePushStatus(getApplicationContext(), ApiClient.fcmToken, 0, true, MainActivity.this);
                                }

                            }


                        }
                    }
                });
    }

    /**
     * Logs the token only; fcmToken is set in initFcmToken.
     */
    private static void logToken(InstanceIdResult instanceIdResult) {
        String newToken = instanceIdResult.getToken();
        Log.e("newToken", newToken);
    }

    private static void dismissQuitDialog(DialogInterface dialog, int id){
        dialog.cancel();
    }

    @Override
    public void onBackPressed() {
        // Ask before leaving; the positive button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_question).setCancelable(false).setPositiveButton(R.string.login_yes, (dialog, id) -> {exitApp(dialog,id);})
                                                                                       .setNegativeButton(R.string.login_no, (dialog, id) -> {dismissQuitDialog(dialog,id);});
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finishes only this activity, after the user confirms in the dialog built by onBackPressed.
     */
    private void exitApp(DialogInterface dialog, int id) {
        MainActivity.this.finish();
    }


    /**
     * The order matters: the layout must be set before findViewById, analytics must exist before
     * any tab method logs, and progressDialog must exist before the listeners that call show() on
     * it can fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String festival = getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival","");
        // valentine and white_day share one layout; any other or missing value falls back to
        // activity_main.
        switch (festival){
            case "new_year":
                setContentView(R.layout.activity_main_2022);
                break;
            case "lantern":
                setContentView(R.layout.activity_main_lantern);
                break;
            case "dragon_boat":
                setContentView(R.layout.activity_main_dragon_boat);
                break;
            case "labor":
                setContentView(R.layout.activity_main_labor);
                break;
            case "valentine":
                setContentView(R.layout.activity_main_valentine);
                break;
            case "white_day":
                setContentView(R.layout.activity_main_valentine);
                break;
            case "christmas":
                setContentView(R.layout.activity_main_christmas);
                break;
            case "halloween":
                setContentView(R.layout.activity_main_halloween);
                break;
            case "mid_autumn":
                setContentView(R.layout.activity_main_mid_autumn);
                break;
            case "double_10":
                setContentView(R.layout.activity_main_double_10);
                break;
            case "double_11":
                setContentView(R.layout.activity_main_double_11);
                break;
            case "thanksgiving":
                setContentView(R.layout.activity_main_thanksgiving);
                break;
            case "easter":
                setContentView(R.layout.activity_main_easter);
                break;
            case "chinese_valentine":
                setContentView(R.layout.activity_main_chinese_valentine);
                break;
            case "winter":
                setContentView(R.layout.activity_main_winter);
                break;
            case "chinese_new_year":
                setContentView(R.layout.activity_main_new_year);
                break;
            default:
                setContentView(R.layout.activity_main);
                break;
        }

        analytics = FirebaseAnalytics.getInstance(this);
        // Changes the resource configuration after setContentView, so text already inflated by
        // that call keeps the strings it was created with.
        applySavedLocale();
        instance = this;
        // The loading dialog stays up for the first room load, unless checkPermissions returns
        // false, in which case it is dismissed right away.
        progressDialog = progressDialog.show(this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));
        if(!PermisssionRequestActivity.getInstance().checkPermissions(this)){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        // Every festival layout chosen above must define all of these ids, because a missing one
        // leaves its field null and the calls on it below fail.
        streamerGrid = (GridView) findViewById(R.id.streamer_grid);
        messageRecycler = (RecyclerView) findViewById(R.id.message_recycle);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.productsRefreshLayout);
        messageRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.messageRefreshLayout);
        searchEdit = (EditText) findViewById(R.id.etSearch);
        clearSearchIcon = (ImageView) findViewById(R.id.clean_etsearch);
        pageLeftIcon = (ImageView) findViewById(R.id.page_control_left);
        pageRightIcon = (ImageView) findViewById(R.id.page_control_right);
        pageControlPanel = (RelativeLayout) findViewById(R.id.page_control_panel);
        etSearchPanel = (RelativeLayout) findViewById(R.id.etSearch_panel);
        refreshIcon = (ImageView) findViewById(R.id.contril_page_refresh);
        mypagePanel = (RelativeLayout) findViewById(R.id.mypage_panel);
        scrollMyPage = (ScrollView)findViewById(R.id.scroll_mypage);
        bottomNavBar = (BottomNavigationBar) findViewById(R.id.bnve);
        notifyPanel = (RelativeLayout) findViewById(R.id.mypage_notify_panel);
        languagePanel = (LinearLayout) findViewById(R.id.mypage_language_panel);
        logoutPanel = (LinearLayout) findViewById(R.id.mypage_logout_panel);
        notifyToggle = (ToggleButton) findViewById(R.id.notify_toggle);
        versionText = (TextView)findViewById(R.id.app_version);
        versionText.setText("ver:"+ApiClient.appVersion);
        memberCenterPanel = (RelativeLayout) findViewById(R.id.member_center_panel);
        chargePanel = (LinearLayout) findViewById(R.id.mypage_charge_panel);
        adminMsgPanel = (RelativeLayout) findViewById(R.id.member_admin_msg_panel);
        serviceMsgPanel = (RelativeLayout) findViewById(R.id.member_service_msg_panel);
        announcementPanel = (RelativeLayout) findViewById(R.id.member_announcement_panel);
        annNotReadText = (TextView)findViewById(R.id.ann_not_read);

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(MainActivity.this,  MainActivity::logToken);
        // The badges start at the top right showing "N"; updateHomeBadge and checkAnnouncements
        // later put in the real count or hide them.
        homeBadge.setGravity(Gravity.RIGHT);
        homeBadge.setHideOnSelect(false);
        homeBadge.setText("N");

        settingBadge.setGravity(Gravity.RIGHT);
        settingBadge.setHideOnSelect(false);
        settingBadge.setText("N");




        // The order of the items sets the tab positions 0 to 3 that the tab listener maps to
        // listType 1 to 4.
        bottomNavBar.addItem(new BottomNavigationItem(R.drawable.ic_home_white_24dp,R.string.home_home))
                .addItem(new BottomNavigationItem(R.drawable.ic_favorite_white_24dp,R.string.chatroom_follow))
                .addItem(new BottomNavigationItem(R.drawable.ic_textsms_white_24dp,R.string.home_message).setBadgeItem(homeBadge))
                .addItem(new BottomNavigationItem(R.drawable.ic_face_white_24dp,R.string.setting_setting).setBadgeItem(settingBadge))
                .initialise();

        bottomNavBar.setTabSelectedListener(createBottomNavListener());

        // The adapter gets this activity both in the constructor and through setActivity, and
        // wraps streamerList, which is why that list is cleared in place and never replaced.
        streamerAdapter = new StreamerAdapter(MainActivity.this, streamerList);
        streamerAdapter.setActivity(this);
        streamerGrid.setAdapter(streamerAdapter);
        refreshLayout.setOnRefreshListener(createSwipeRefreshListener());
        refreshIcon.setOnClickListener(createRefreshButtonListener());
        messageRefreshLayout.setOnRefreshListener(createRefreshListener());
        // Loads page 1 with the search text the layout starts with, while checkAnnouncements and
        // loadNews below run alongside it.
        ApiClient.loadRoomList(MainActivity.this, streamerAdapter, pageNumber, searchEdit.getText().toString());
        // Built here but not shown; it goes to checkAnnouncements together with this activity, and
        // setCancelable(false) stops the user from dismissing it with back or an outside tap.
        AnnouncementDialog announcementDialog = new AnnouncementDialog();
        announcementDialog.setCancelable(false);
        announcementDialog.setMainActivity(this);
        ApiClient.checkAnnouncements(this, announcementDialog, MainActivity.this);
        ApiClient.loadNews(this, streamerAdapter, MainActivity.this);

        searchEdit.addTextChangedListener(createSearchWatcher());
        clearSearchIcon.setOnClickListener(createClearSearchListener());
        pageLeftIcon.setOnClickListener(createPreviousPageListener());
        pageRightIcon.setOnClickListener(createNextPageListener());


        // A launch carrying "streameronline" must hold a JSON object whose "puber_id" is passed on
        // as selectSteamerId to StreamerMainActivity; bad JSON or a missing key is printed and
        // skipped.
        if (getIntent().hasExtra("streameronline")) {
            if(getIntent().getStringExtra("streameronline").length() > 0){
                try {
                    JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("streameronline"));
                    Intent intent = new Intent(this, StreamerMainActivity.class);
                    intent.putExtra("selectSteamerId", jsonObject.getString("puber_id"));
                    MainActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Same handling for "streamersms", except MessageDetailActivity also receives the raw JSON
        // string under the same key.
        if (getIntent().hasExtra("streamersms")) {
            if(getIntent().getStringExtra("streamersms").length() > 0){
                try {
                    JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("streamersms"));
                    Intent intent = new Intent(this, MessageDetailActivity.class);
                    intent.putExtra("selectSteamerId", jsonObject.getString("puber_id"));
                    intent.putExtra("streamersms", getIntent().getStringExtra("streamersms"));
                    MainActivity.this.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // For "streameradmin" and "streamerservice" only the presence of the extra counts; its
        // value is not read.
        if (getIntent().hasExtra("streameradmin")) {
            try {
                Intent intent = new Intent(this, AdminMessageActivity.class);
                MainActivity.this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (getIntent().hasExtra("streamerservice")) {
            try {
                Intent intent = new Intent(this, ServiceMessageActivity.class);
                MainActivity.this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any editor action runs the search, a hardware Enter once (on key down); returning true
        // consumes it.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    searchStreamers();
                }
                return true;
            }
        });
        // Turning off always works. Turning on works only when the system allows this app's
        // notifications, and otherwise the user is sent to settings and neither the preference nor
        // the toggle changes. No activity is passed to updatePushStatus on this path.
        notifyPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(notifyToggle.isChecked()){
                    getSharedPreferences("darkforest", MODE_PRIVATE).edit().putInt("notify", 0).apply();
                    ApiClient.updatePushStatus(getApplicationContext(), ApiClient.fcmToken, 0, true, null);
                    notifyToggle.setChecked(false);
                }
                else{
                    if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()){
                        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putInt("notify", 1).apply();
                        ApiClient.updatePushStatus(getApplicationContext(), ApiClient.fcmToken, 1, true, null);
                        notifyToggle.setChecked(true);
                    }
                    else{
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
                }
            }
        });

        languagePanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LanguageActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        memberCenterPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MemberCenterActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        adminMsgPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AdminMessageActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        serviceMsgPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ServiceMessageActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // Hides the unread marker first, then shows a fresh non-cancelable AnnouncementDialog
        // through the framework fragment manager.
        announcementPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                annNotReadText.setVisibility(View.GONE);
                AnnouncementDialog announcementDialog = new AnnouncementDialog();
                announcementDialog.setCancelable(false);
                announcementDialog.setMainActivity(MainActivity.this);
                announcementDialog.show(MainActivity.this.getFragmentManager(), "announcementFragment");
            }
        });


        chargePanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ChargeWebActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        logoutPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

    }

    /**
     * Also drives setup that needs the menu: coinsText is created here, and initFcmToken runs only
     * once the menu has been built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        String festival = getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival","");
        switch (festival){
            case "new_year":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_2022));
                break;
            case "lantern":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_labor));
                break;
            case "dragon_boat":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_dragon_boat));
                break;
            case "labor":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_labor));
                break;
            case "valentine":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_valentine));
                break;
            case "white_day":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_valentine));
                break;
            case "christmas":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_christmas));
                break;
            case "halloween":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_2022));
                break;
            case "mid_autumn":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_labor));
                break;
            case "double_10":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_valentine));
                break;
            case "double_11":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_double_11));
                break;
            case "thanksgiving":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_valentine));
                break;
            case "easter":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_valentine));
                break;
            case "chinese_valentine":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_labor));
                break;
            case "winter":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_labor));
                break;
            case "chinese_new_year":
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar_new_year));
                break;
            default:
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.gradient_main_toolbar));
                break;
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.darkforest_action_bar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle("");
        // menu_main must have at least two items: item 0 shows ApiClient.nickname and item 1 shows
        // the points, each through actionlayout_menu's action_text view.
        MenuItem nickName = menu.getItem(0);
        nickName.setActionView(R.layout.actionlayout_menu);
        TextView nickNameTv = (TextView)nickName.getActionView().findViewById(R.id.action_text);
        nickNameTv.setText(ApiClient.nickname);
        MenuItem points = menu.getItem(1);
        points.setActionView(R.layout.actionlayout_menu);
        // coinsText stays null until the menu is built; onResume checks for that, and loadUserInfo
        // skips a null view (it still refreshes the stored user info).
        coinsText = (TextView)points.getActionView().findViewById(R.id.action_text);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_coins);
        coinsText.setCompoundDrawablePadding(4);
        coinsText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        coinsText.setText(ApiClient.points+"");
        coinsText.setOnClickListener(createCoinsClickListener());


        // Started only after coinsText is set, so the push-consent dialogs appear after the
        // toolbar is built.
        this.initFcmToken();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs whenever the screen comes back, for example from charging or settings. It refreshes
     * coins, the left-arrow look and the current tab, then handles any pending error code.
     */
    @Override
    protected void onResume(){
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "主畫面");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        if(coinsText != null){
            coinsText.setText(ApiClient.points+"");
        }

        // Same arrow rule as the paging listeners: gray on page 1 and active otherwise, drawn from
        // the festival's arrow set.
        if(getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("christmas") || getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("dragon_boat")){
            if(pageNumber == 1){
                Drawable gray = getDrawable(R.drawable.left_arrow_gray);
                pageLeftIcon.setImageDrawable(gray);
            }
            else{
                Drawable dark = getDrawable(R.drawable.left_arrow_black);
                pageLeftIcon.setImageDrawable(dark);
            }
        }
        else{
            if(pageNumber == 1){
                Drawable gray = getDrawable(R.drawable.arrow_left_gray);
                pageLeftIcon.setImageDrawable(gray);
            }
            else{
                Drawable white = getDrawable(R.drawable.arrow_left_white);
                pageLeftIcon.setImageDrawable(white);
            }
        }

        // The streamer and follow tabs reload here only when an error code is pending; the message
        // and settings tabs are redrawn on every resume.
        if(listType == 1 && AppConstants.errorCode != 0){
            showStreamerListTab();
        }
        if(listType == 2 && AppConstants.errorCode != 0){
            showFollowTab();
        }
        if(listType == 3){
            showMessageTab();
        }
        if(listType == 4){
            showMyPageTab();
        }
        ApiClient.loadUserInfo(this, coinsText);
        ApiClient.loadUnreadCount(this, MainActivity.this);

        // Codes 5 and 8 show their own messages, while 9 and 10 share dialog_emulator. Each branch
        // clears the code first, so only the first matching code shows a dialog.
        if(AppConstants.errorCode == 5){
            AppConstants.errorCode = 0;
            showErrorDialog(getResources().getString(R.string.dialog_charge_fail));
        }
        if(AppConstants.errorCode == 8){
            AppConstants.errorCode = 0;
            showErrorDialog(getResources().getString(R.string.dialog_data_error));
        }
        if(AppConstants.errorCode == 9){
            AppConstants.errorCode = 0;
            showErrorDialog(getResources().getString(R.string.dialog_emulator));
        }
        if(AppConstants.errorCode == 10){
            AppConstants.errorCode = 0;
            showErrorDialog(getResources().getString(R.string.dialog_emulator));
        }

        // Every resume ends with no pending error, so a code the branches above do not handle is
        // dropped without a dialog.
        AppConstants.errorCode = 0;
        AppConstants.errorMessage = "";


    }

    /**
     * Redraws tabs 1, 2 and 4 for the current listType; the message tab (3) is left untouched.
     */
    public void restoreTab(){
        if (listType == 1){
            showStreamerListTab();
        }
        if (listType == 2){
            showFollowTab();
        }
        if (listType == 4){
            showMyPageTab();
        }
    }

    public void showMessageTabFromIntent() {
        showMessageTab();
    }

    /**
     * Resets to page 1, marks the left arrow as disabled, makes the grid, search and paging
     * controls visible and hides the other panels. It then reloads page 1 with the current search
     * text.
     */
    public void showStreamerListTab() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "主播列表");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        streamerList.clear();
        progressDialog.show();
        pageControlPanel.setVisibility(View.VISIBLE);
        etSearchPanel.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        messageRefreshLayout.setVisibility(View.GONE);
        scrollMyPage.setVisibility(View.GONE);
        // Shared with the messaging service; only showMessageTab sets it to true, and every other
        // tab clears it.
        MyFirebaseMessagingService.messageTabActive = false;
        pageNumber = 1;
        if(getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("christmas") || getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("dragon_boat")) {
            Drawable gray = getDrawable(R.drawable.left_arrow_gray);
            pageLeftIcon.setImageDrawable(gray);
        }
        else{
            Drawable gray = getDrawable(R.drawable.arrow_left_gray);
            pageLeftIcon.setImageDrawable(gray);
        }
        ApiClient.loadRoomList(MainActivity.this, streamerAdapter, 1, searchEdit.getText().toString());

    }



    /**
     * Like the streamer tab but without paging: the page controls are hidden and favourites always
     * load from page 1 with the current search text.
     */
    public void showFollowTab() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "關注頁面");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        streamerList.clear();
        progressDialog.show();
        pageControlPanel.setVisibility(View.GONE);
        etSearchPanel.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        messageRefreshLayout.setVisibility(View.GONE);
        scrollMyPage.setVisibility(View.GONE);
        MyFirebaseMessagingService.messageTabActive = false;
        ApiClient.loadFavouriteRooms(MainActivity.this, streamerAdapter, 1, searchEdit.getText().toString());
    }

    /**
     * Each call clears the shared static messageList and builds a new MessageListAdapter around
     * it. onRefresh uses the latest adapter, so this must run before a message pull-to-refresh.
     */
    public void showMessageTab() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "訊息頁面");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);


        refreshLayout.setVisibility(View.GONE);
        etSearchPanel.setVisibility(View.GONE);
        pageControlPanel.setVisibility(View.GONE);
        messageRefreshLayout.setVisibility(View.VISIBLE);
        scrollMyPage.setVisibility(View.GONE);
        MyFirebaseMessagingService.messageTabActive = true;
        messageList.clear();
        progressDialog.show();
        // Opening the message tab clears its badge; updateHomeBadge also keeps it hidden while
        // listType is 3.
        homeBadge.hide();

        messageAdapter = new MessageListAdapter(MainActivity.this, messageList);
        messageRecycler.setAdapter(messageAdapter);
        messageRecycler.setLayoutManager(new LinearLayoutManager(MainActivity.this));

        ApiClient.loadMessageList(this, messageAdapter, progressDialog);
    }



    /**
     * Refresh icon on the paging panel: reloads the current page of the room list with the current
     * search text.
     */
    public View.OnClickListener createRefreshButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streamerList.clear();
                progressDialog.show();
                ApiClient.loadRoomList(getApplicationContext(), streamerAdapter, pageNumber, searchEdit.getText().toString());

            }
        };
    }

    /**
     * Only switches panels and clears the settings badge; nothing is loaded, because onTabSelected
     * and onResume already call loadUserInfo.
     */
    public void showMyPageTab() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "我的頁面");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        settingBadge.hide();
        refreshLayout.setVisibility(View.GONE);
        etSearchPanel.setVisibility(View.GONE);
        pageControlPanel.setVisibility(View.GONE);
        messageRefreshLayout.setVisibility(View.GONE);
        scrollMyPage.setVisibility(View.VISIBLE);
        MyFirebaseMessagingService.messageTabActive = false;

    }

    /**
     * Shows the unread count on the message tab badge: 1 to 9 appear as digits, 10 or more as "N",
     * and 0 or less hide it. For example 3 shows "3" and 12 shows "N".
     */
    public void updateHomeBadge(int msgNum){
        if(msgNum > 0){
            if(msgNum < 10){
                homeBadge.setText(msgNum+"");
            }else{
                homeBadge.setText("N");
            }
            homeBadge.show();
        }
        else{
            homeBadge.hide();
        }

        // While the message tab is open the badge is always hidden, whatever the count.
        if(listType == 3){
            homeBadge.hide();
        }
    }

    /**
     * Sets the toggle from a server status value: 0 means off and any other value means on. The
     * stored preferences are not touched.
     */
    public void setNotifyChecked(int pushStatus){
        if(pushStatus == 0){
            notifyToggle.setChecked(false);

        }else{
            notifyToggle.setChecked(true);
        }
    }

    public void setFollowList(List list){
        this.followList = list;
    }

    /**
     * Returns a new empty list instead of null when setFollowList was given null; callers get the
     * stored object itself.
     */
    public List getFollowList(){
        if(this.followList == null){
            this.followList = new ArrayList<>();
        }
        return followList;
    }

    /**
     * Returns the same list object that the StreamerAdapter was built with, so changes made by
     * callers go to the list the grid is based on.
     */
    public List getStreamers(){
        if(this.streamerList == null){
            this.streamerList = new ArrayList<>();
        }
        return streamerList;
    }

    public TextWatcher createSearchWatcher(){
        return new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Only an empty box reloads, from page 1 with no filter (the streamer tab's page and
            // left arrow go back to page 1), so clearing the text by hand acts like the clear icon.
            // A non-empty box only shows the clear icon; searching waits for an editor action.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0){
                    isSearchEmpty = false;
                    clearSearchIcon.setVisibility(View.VISIBLE);
                }else{
                    isSearchEmpty = true;
                    clearSearchIcon.setVisibility(View.GONE);
                    progressDialog.show();
                    if(listType == 1){
                        pageNumber = 1;
                        String festival = getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "");
                        pageLeftIcon.setImageDrawable(getDrawable(festival.equals("christmas") || festival.equals("dragon_boat") ? R.drawable.left_arrow_gray : R.drawable.arrow_left_gray));
                        ApiClient.loadRoomList(getApplicationContext(), streamerAdapter, 1, "");
                    }
                    else {
                        ApiClient.loadFavouriteRooms(getApplicationContext(), streamerAdapter, 1, "");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Loads rooms filtered by tags from page 1, and sets the search box text to show the last flag
     * set: with lush=1 and video=1 the box ends up as "video". Each setText fires the search
     * watcher, which only shows the clear icon for non-empty text.
     */
    public void searchByTags(int category, int subCategory, int microphone, int lush, int video){
        progressDialog = progressDialog.show(this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));
        if(lush == 1){
            searchEdit.setText("lush");
            searchEdit.setSelection(searchEdit.getText().length());
        }
        if(microphone == 1){
            searchEdit.setText("microphone");
            searchEdit.setSelection(searchEdit.getText().length());
        }
        if(video == 1){
            searchEdit.setText("video");
            searchEdit.setSelection(searchEdit.getText().length());
        }
        // The last argument is 0 on the streamer tab and 1 on any other tab.
        if(MainActivity.this.listType == 1){

            ApiClient.loadFilteredRooms(MainActivity.this, streamerAdapter, 1, category, subCategory, microphone, lush, video, 0);
        }
        else{

            ApiClient.loadFilteredRooms(MainActivity.this, streamerAdapter, 1, category, subCategory, microphone, lush, video, 1);
        }
    }


}
