/*
 * Shows one streamer's profile page and lets the user follow them, send gifts, open their diary,
 * rate them, message them, and enter their live room. onCreate inflates a layout picked by the
 * stored festival, binds the views and asks ApiClient for the profile, passing this activity
 * along. The answer comes back through bindStreamer, which fills the page and stores the Streamer,
 * the room state in mode, and the follow flag in traced. Later actions read that state, so most of
 * them need a bound profile. Room results that arrive while this page is paused are left in
 * AppConstants.pendingDialogType and pendingDialogMessage, and onResume shows them as alerts.
 */
package com.quareno.darkforest.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;
import com.quareno.darkforest.utils.JZMediaExo;
import com.quareno.darkforest.utils.MyJzvdStd;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.adapter.StreamPicsAdapter;
import app.adapter.StreamerAdapter;

import data.DiaryEntry;
import data.Streamer;
import data.StreamerItem;

import app.dialog.GiftAnimDialog;
import app.dialog.GiftListDialog;

import darkforest.api.ApiClient;

import config.AppConstants;

/**
 * Other classes and ApiClient callbacks reach back into the page through the public show and bind
 * methods and the static accessors at the end.
 */
public class StreamerMainActivity extends AppCompatActivity {
    /**
     * Room state as a string, copied from the profile only when StreamerAdapter.bindState returns
     * true. It stays null until that happens, and it keeps the previous value if a later bind
     * returns false.
     */
    private String mode;
    /**
     * Follow state. bindStreamer sets it from the server, the trace button flips it before the
     * server call returns, and it is passed to the room as "trace".
     */
    private boolean traced;
    /**
     * ApiClient uses this dialog too. onCreate replaces it with ProgressDialog.show, and each
     * swipe refresh replaces it again, so a later dismiss only touches the newest instance.
     */
    public ProgressDialog loadingDialog;
    private FirebaseAnalytics analytics;
    private CircleImageView avatar;
    private TextView nickText;
    private TextView heightText, ageText, weightText, bloodText, zodiacText, introText, evaText, statusText, pointOneText, pointXText, goLiveText, evaRemainingText;
    private LinearLayout noPicsPanel;
    private LinearLayout introPanel;
    private Streamer streamer;
    private RecyclerView picRecycler;
    private StreamPicsAdapter picAdapter;
    /**
     * Diary entries parsed in bindStreamer. StreamerDiaryActivity receives this same list object.
     */
    private List diaries;
    /**
     * Picture URL strings. The adapter was built over this list in onCreate, and bindStreamer
     * clears it, refills it and passes it again.
     */
    private List pics;
    private ImageView traceBtn, diaryBtn, giftBtn, smsBtn, rankBtn, exitImg, rank1Img, rank2Img, rank3Img, rank4Img, rank5Img,
            deviceStatus, qualityStatus, micStatus, toyStatus, introFullscreenBtn;
    private MyJzvdStd videoPlayer;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stays empty unless the bound profile has an intro video. It is read through getIntroUrl when
     * the fullscreen button is pressed.
     */
    private String introUrl = "";

    /**
     * Lambda form of the diary button's click handler. onCreate attaches it to diaryBtn.
     */
    public View.OnClickListener diaryListener() {
        return v -> onDiaryClick(v);
    }

    public View.OnClickListener backListener() {
        return v -> {
            finish();
        };
    }

    /**
     * Re-requests the profile after a gift animation. It uses the same id or list index that
     * opened the page, and the reply arrives in bindStreamer.
     */
    public void reloadStreamer(GiftAnimDialog dialog){

        // The gift dialog is closed first so the loading dialog is not hidden behind it.
        dialog.dismiss();

        // When offline, the loading dialog is dismissed right away, but the profile request below
        // is still made.
        loadingDialog.show();
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(getApplicationContext())) {
            if (loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
        // Selection rule: an explicit "selectSteamerId" string is parsed as the id. Otherwise the
        // "selectSteamer" index points into the follow list when it is in range, and into the full
        // streamer list when it is not. With 3 followed streamers, index 1 reads followList.get(1)
        // and index 5 reads getStreamers().get(5).
        if (getIntent().hasExtra("selectSteamerId")) {
            int id = Integer.parseInt(getIntent().getStringExtra("selectSteamerId"));
            ApiClient.loadStreamerProfile(this, id, StreamerMainActivity.this);
        } else {
            // Checking size > index here is the same as the ">= size" test used in onCreate, only
            // inverted.
            if (MainActivity.instance.getFollowList().size() > getIntent().getIntExtra("selectSteamer", 0)){
                ApiClient.loadStreamerProfile(this, ((StreamerItem) MainActivity.instance.getFollowList().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
            }
            else {
                ApiClient.loadStreamerProfile(this, ((StreamerItem) MainActivity.instance.getStreamers().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
            }
        }
    }

    /**
     * Needs a bound streamer, because it reads the nick.
     */
    private void onDiaryClick(View v){
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
            return;
        }

        // The diary list and nick are handed over through static fields on StreamerDiaryActivity,
        // so they must be set before startActivity.
        Intent i = new Intent(getApplicationContext(), StreamerDiaryActivity.class);
        StreamerDiaryActivity.diaries = diaries;
        StreamerDiaryActivity.streamerNick = streamer.getNick();
        startActivity(i);

    }

    /**
     * Callback for a loaded profile. It may run many times: once on the first load, and again
     * after each swipe refresh and each gift reload. It overwrites the fields on each run, and it
     * ends by closing the loading dialog and the refresh spinner.
     */
    public void bindStreamer(Streamer streamer) {
        this.streamer = streamer;

        // Clearing first keeps a refresh from adding a second copy of each picture and diary
        // entry.
        diaries.clear();
        pics.clear();
        // These process-wide endpoints come from this streamer's host, so later room and proxy
        // connections point to the server of whichever profile was bound last.
        AppConstants.proxyUrl = AppConstants.socketScheme + streamer.getHost() + "/proxy";
        AppConstants.liveRoomUrl = AppConstants.socketScheme + streamer.getHost() + "/liveroom";
        // The prefix is the host's first dot-separated label, so "abc.host" gives "abc". If the
        // split throws, the prefix becomes empty.
        try{
            AppConstants.serverPrefix = streamer.getHost().split("\\.")[0];
        }catch (Exception ex){
            AppConstants.serverPrefix = "";
        }
        // The remaining-ratings badge appears only for a positive count. A count of 3 shows "3",
        // and 0 hides the badge.
        if (streamer.getEvaTimes() > 0){
            evaRemainingText.setVisibility(View.VISIBLE);
            evaRemainingText.setText("" + streamer.getEvaTimes());
        }
        else{
            evaRemainingText.setVisibility(View.GONE);
        }

        // The server's follow state overrides any local flip made by the trace button before this
        // refresh.
        traced = streamer.isTraced();
        if (traced) {
            traceBtn.setImageResource(R.drawable.ic_flaticon1579573134_svg_red);
        } else {
            traceBtn.setImageResource(R.drawable.ic_flaticon1579573134_svg_like);
        }

        // Each optional detail is hidden when it is empty or zero. The number fields get a unit
        // suffix, so height 165 shows "165cm".
        if (streamer.getBlood().length() > 0) {
            bloodText.setText(streamer.getBlood() + " ");
        } else {
            bloodText.setVisibility(View.GONE);
        }
        if (streamer.getHeight() > 0) {
            heightText.setText(streamer.getHeight() + "cm");
        } else {
            heightText.setVisibility(View.GONE);
        }
        if (streamer.getWeight() > 0) {
            weightText.setText(streamer.getWeight() + "kg");
        } else {
            weightText.setVisibility(View.GONE);
        }
        if (streamer.getAge() > 0) {
            ageText.setText(streamer.getAge() + "y");
        } else {
            ageText.setVisibility(View.GONE);
        }
        if (streamer.getZodiac().length() > 0) {
            zodiacText.setText(getZodiacName(streamer.getZodiac()));
        } else {
            zodiacText.setVisibility(View.GONE);
        }
        // An intro replaces the intro panel with scrollable text. With no intro, both views keep
        // their current visibility.
        if (streamer.getIntro().length() > 0) {
            introPanel.setVisibility(View.GONE);
            introText.setVisibility(View.VISIBLE);
            introText.setText(streamer.getIntro());
            introText.setMovementMethod(new ScrollingMovementMethod());
        }
        // Pictures arrive as a JSON array of strings. An entry that cannot be read as a string is
        // skipped, so the list can be shorter than the array.
        if (streamer.getPics().length() > 0){
            noPicsPanel.setVisibility(View.GONE);
            picRecycler.setVisibility(View.VISIBLE);
            // The loop reads getPics() on each pass, so it walks the array the profile returns for
            // each call.
            for (int i = 0; i < streamer.getPics().length(); i ++){
                try{
                    pics.add(streamer.getPics().getString(i));
                }
                catch (Exception ignored){}
            }
            picAdapter.setPics(pics);
        }
        else{
            noPicsPanel.setVisibility(View.VISIBLE);
            picRecycler.setVisibility(View.GONE);
        }
        // Each diary object needs "subj", "cont", "time" and "mood". An object missing any of them
        // throws inside the try and is dropped without a trace.
        if (streamer.getDiaries().length() > 0){
            for (int i = 0; i < streamer.getDiaries().length(); i ++){
                try{
                    diaries.add(
                            new DiaryEntry(
                                    streamer.getDiaries().getJSONObject(i).getString("subj"),
                                    streamer.getDiaries().getJSONObject(i).getString("cont"),
                                    streamer.getDiaries().getJSONObject(i).getString("time"),
                                    streamer.getDiaries().getJSONObject(i).getString("mood")
                            )
                    );
                }
                catch (Exception ignored){}
            }
        }
        // A screen-view event is logged on every bind, so each refresh or gift reload logs another
        // view. The name is a fixed prefix followed by the nick with its HTML converted to text.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "主播資訊頁-" + Html.fromHtml(streamer.getNick()));
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "主播資訊頁-" + Html.fromHtml(streamer.getNick()));
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        nickText.setText(Html.fromHtml(streamer.getNick()));
        Glide.with(this)
                .load(streamer.getAvatarUrl())
                .into(avatar);

        // The rating is shown next to its count, for example "4.5(12)".
        evaText.setText(streamer.getRating() + "(" + streamer.getRatingCount() + ")");
        // Both prices are labelled with localized strings and read the same point fields that the
        // enter-room hint uses.
        pointOneText.setText(getResources().getString(R.string.setting_private) + ":" + streamer.getPrivatePoint());
        pointXText.setText(getResources().getString(R.string.setting_many) + ":" + streamer.getMultiPoint());
        // Five stars each cover two rating points and are emptied from the top down. A rating of
        // 7.0 empties star 5 only, 3.5 empties stars 5, 4 and 3, and 0 empties all five. A refresh
        // fills them all again first.
        for (ImageView star : new ImageView[]{rank1Img, rank2Img, rank3Img, rank4Img, rank5Img}) {
            star.setImageResource(R.drawable.ic_star_full);
        }
        if (streamer.getRating() <= 8.0){
            rank5Img.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
        }
        if (streamer.getRating() <= 6.0){
            rank4Img.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
        }
        if (streamer.getRating() <= 4.0){
            rank3Img.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
        }
        if (streamer.getRating() <= 2.0){
            rank2Img.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
        }
        if (streamer.getRating() <= 0.0){
            rank1Img.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
        }
        // bindState draws the room status into statusText. Only when it returns true is the state
        // number stored as the mode string that the room dialogs switch on.
        if (StreamerAdapter.bindState(statusText, streamer.getRoomState())) {
            mode = "" + streamer.getRoomState();
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        // With messaging allowed, the button opens the message screen. Otherwise it shows a toast
        // explaining that messaging is off. The listener is set again on every bind, so a refresh
        // can switch between the two.
        if (streamer.isSmsEnabled()) {
            smsBtn.setOnClickListener(messageListener());
        }
        else{
            smsBtn.setOnClickListener(smsListener());
        }

        if (streamer.getDeviceStatus() == 1){
            deviceStatus.setVisibility(View.VISIBLE);
        }
        else{
            deviceStatus.setVisibility(View.GONE);
        }

        // For these nine festival themes the quality badge uses the black icon set. Every other
        // festival value, and no festival at all, uses the 128 set. Quality 2 shows HD, 1 shows
        // HQ, and any other value hides the badge.
        if (!getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("christmas") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("valentine") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("white_day") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("dragon_boat") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("easter") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("double_10") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("double_11") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("thanksgiving") &&
                !getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "").equals("mid_autumn")) {
            if (streamer.getQuality() == 2) {
                qualityStatus.setVisibility(View.VISIBLE);
                qualityStatus.setImageResource(R.drawable.icon_hd_128);
            } else if (streamer.getQuality() == 1) {
                qualityStatus.setVisibility(View.VISIBLE);
                qualityStatus.setImageResource(R.drawable.icon_hq_128);
            } else {
                qualityStatus.setVisibility(View.GONE);
            }
        }
        else{
            if (streamer.getQuality() == 2) {
                qualityStatus.setVisibility(View.VISIBLE);
                qualityStatus.setImageResource(R.drawable.icon_hd_black);
            } else if (streamer.getQuality() == 1) {
                qualityStatus.setVisibility(View.VISIBLE);
                qualityStatus.setImageResource(R.drawable.icon_hq_black);
            } else {
                qualityStatus.setVisibility(View.GONE);
            }
        }

        if (streamer.getMicStatus() == 1){
            micStatus.setVisibility(View.VISIBLE);
        }
        else{
            micStatus.setVisibility(View.GONE);
        }
        // The toy indicator appears only when the toy type is 0 and its status is 1. Any other toy
        // type hides it whatever its status.
        if(streamer.getToyType() == 0){
            if (streamer.getToyStatus() == 1){
                toyStatus.setVisibility(View.VISIBLE);
            }
            else{
                toyStatus.setVisibility(View.GONE);
            }
        }
        else{
            toyStatus.setVisibility(View.GONE);
        }
        // A non-empty intro video URL is stored for the fullscreen player, loaded through the
        // ExoPlayer-backed media class, and started at once.
        if (streamer.getIntroVideoUrl().length() > 0){
            introUrl = streamer.getIntroVideoUrl();
            videoPlayer.setUp(introUrl, "Intro"
                    , 0, JZMediaExo.class);

            // The player's own fullscreen button is reused to show a volume-off icon. Fullscreen
            // is offered through introFullscreenBtn instead.
            videoPlayer.fullscreenButton.setImageResource(R.drawable.ic_baseline_volume_off_24);
            videoPlayer.titleTextView.setVisibility(View.GONE);
            videoPlayer.startVideo();
            videoPlayer.setVisibility(View.VISIBLE);
            introFullscreenBtn.setVisibility(View.VISIBLE);
        }
        else{
            videoPlayer.setVisibility(View.GONE);
            introFullscreenBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Turns an English sign name into its localized string. The match is exact and case-sensitive,
     * and any other value returns "", which leaves the zodiac view visible but blank.
     */
    public String getZodiacName(String symbol) {
        String name = "";
        switch (symbol) {
            case "Aries":
                name = getResources().getString(R.string.streamer_zodiac_sign_aries);
                break;
            case "Taurus":
                name = getResources().getString(R.string.streamer_zodiac_sign_taurus);
                break;
            case "Gemini":
                name = getResources().getString(R.string.streamer_zodiac_sign_gemini);
                break;
            case "Cancer":
                name = getResources().getString(R.string.streamer_zodiac_sign_cancer);
                break;
            case "Leo":
                name = getResources().getString(R.string.streamer_zodiac_sign_leo);
                break;
            case "Virgo":
                name = getResources().getString(R.string.streamer_zodiac_sign_virgo);
                break;
            case "Libra":
                name = getResources().getString(R.string.streamer_zodiac_sign_libra);
                break;
            case "Scorpio":
                name = getResources().getString(R.string.streamer_zodiac_sign_scorpio);
                break;
            case "Sagittarius":
                name = getResources().getString(R.string.streamer_zodiac_sign_sagittarius);
                break;
            case "Capricorn":
                name = getResources().getString(R.string.streamer_zodiac_sign_capricorn);
                break;
            case "Aquarius":
                name = getResources().getString(R.string.streamer_zodiac_sign_aquarius);
                break;
            case "Pisces":
                name = getResources().getString(R.string.streamer_zodiac_sign_pisces);
                break;

        }
        return name;
    }

    /**
     * Opens the rating screen with the streamer's id, nick and remaining rating count. It needs a
     * bound streamer.
     */
    public View.OnClickListener evaluateListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
                    return;
                }

                // "evaTimes" passes the same remaining count shown in the badge.
                Intent intent = new Intent(getApplicationContext(), StreamerEvaluateActivity.class);
                intent.putExtra("no", getStreamer(StreamerMainActivity.this).getId());
                intent.putExtra("nick", getStreamer(StreamerMainActivity.this).getNick());
                intent.putExtra("evaTimes", getStreamer(StreamerMainActivity.this).getEvaTimes());
                startActivity(intent);
            }
        };
    }

    /**
     * Opens the gift list for the bound streamer. The dialog keeps a reference to this activity so
     * it can call back into it, for example through showGiftDialog.
     */
    public View.OnClickListener giftListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Uses the framework FragmentManager, so GiftListDialog must be a platform
                // DialogFragment rather than an androidx one.
                GiftListDialog dialog = new GiftListDialog();
                dialog.setStreamerId(getStreamer(StreamerMainActivity.this).getId());
                dialog.setStreamerMainActivity(StreamerMainActivity.this);
                dialog.setCancelable(true);
                dialog.show(getFragmentManager(), "giftFragment");
            }
        };
    }

    /**
     * Plays a gift animation from the given URL. The dialog cannot be dismissed by the user, and
     * it receives this activity, whose reloadStreamer closes the dialog and reloads the profile.
     */
    public void showGiftDialog(String url){
        GiftAnimDialog dialog = new GiftAnimDialog();
        dialog.setCancelable(false);
        dialog.setAnimationUrl(url);
        dialog.setStreamerMainActivity(this);
        dialog.show(getFragmentManager(), "giftFragment");
    }

    /**
     * msg is the sent gift's name, not an animation URL, so the bundled animation plays.
     */
    public void showGiftNotice(String msg) {
        showGiftDialog("");
    }

    /**
     * A refused gift (not enough points): the server's message with an offer to buy points.
     */
    public void showGiftConfirm(String alertMess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StreamerMainActivity.this);
        builder.setMessage(alertMess)
                .setCancelable(false)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(StreamerMainActivity.this, ChargeWebActivity.class));
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Closes the loading dialog before showing the message. A plain alert over a spinner would
     * leave the spinner running behind it.
     */
    public void showMessage(String msg) {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(StreamerMainActivity.this);
        builder.setMessage(msg)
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
     * Same alert as showMessage but leaves the loading dialog alone.
     */
    public void showInfoDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StreamerMainActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onPhoneClick(View v){
        // Nothing to refresh before a profile is bound (offline, or the first load failed).
        if (streamer == null) {
            return;
        }
        loadingDialog.show();
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(getApplicationContext())) {
            if (loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
        ApiClient.refreshStreamerProfile(this, streamer.getId(), StreamerMainActivity.this);
    }

    /**
     * Needs a bound streamer. The message code decides whether a conversation can be opened. When
     * it is empty, a toast is shown instead of opening the message screen.
     */
    public View.OnClickListener messageListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The message screen gets the code, avatar, nick and id, with the sender type
                // fixed to "member".
                if (getStreamer(StreamerMainActivity.this).getMessageCode().length() > 0) {
                    Intent intent = new Intent(getApplicationContext(), MessageDetailActivity.class);
                    intent.putExtra("messageCode", getStreamer(StreamerMainActivity.this).getMessageCode());
                    intent.putExtra("pic", getStreamer(StreamerMainActivity.this).getAvatarUrl());
                    intent.putExtra("nick", getStreamer(StreamerMainActivity.this).getNick());
                    intent.putExtra("mess_from_type", "member");
                    intent.putExtra("mess_to_no", getStreamer(StreamerMainActivity.this).getId());
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_sms_code), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Fallback for the sms button when the streamer has messaging off. The view argument is unused
     * and exists only to fit the lambda in smsListener.
     */
    private void showSmsDisabledToast(View v) {
        Toast.makeText(StreamerMainActivity.this, getResources().getString(R.string.disable_sms_to_streamer), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing until a profile is bound. Otherwise it flips the local flag and sends the new
     * state, 1 to follow and 0 to unfollow. The icon is not changed here and is left to
     * updateTraceIcon.
     */
    public View.OnClickListener traceListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (streamer == null) {
                    return;
                }
                // The flag changes before the request completes, so a second tap sends the
                // opposite value even if the first request has not finished.
                if (traced) {
                    traced = false;
                    ApiClient.setFavorite(getApplicationContext(), getStreamer(StreamerMainActivity.this).getId(), 0, StreamerMainActivity.this);
                } else {
                    traced = true;
                    ApiClient.setFavorite(getApplicationContext(), getStreamer(StreamerMainActivity.this).getId(), 1, StreamerMainActivity.this);
                }
            }
        };
    }

    /**
     * Closes the page once the user confirms. The pending room message is cleared so onResume does
     * not show it again.
     */
    public void showLeaveDialog(final String message) {
        if (loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        // Only the message is cleared here. pendingDialogType is left for onResume to reset.
        AppConstants.pendingDialogMessage = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(StreamerMainActivity.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> onExitConfirmed(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Cancelling before finish closes the dialog's window, so it is not left attached to a
     * finishing activity.
     */
    private void onExitConfirmed(DialogInterface dialog, int id){
        dialog.cancel();
        finish();
    }

    /**
     * Returned to bindStreamer when messaging is disabled.
     */
    public View.OnClickListener smsListener() {
        return v -> showSmsDisabledToast(v);
    }

    /**
     * Sets the follow icon from a numeric state: 1 shows the followed icon and any other value
     * shows the not-followed icon, the same pair bindStreamer uses.
     */
    public void updateTraceIcon(int trace) {
        if (trace == 1) {
            traceBtn.setImageResource(R.drawable.ic_flaticon1579573134_svg_red);
        } else {
            traceBtn.setImageResource(R.drawable.ic_flaticon1579573134_svg_like);
        }
    }

    /**
     * The go-live text uses this listener. It refreshes the profile, not the room directly.
     */
    public View.OnClickListener phoneListener() {
        return v -> onPhoneClick(v);
    }

    /**
     * Mode "0" gets the offline text and "6" the busy text. Any other mode shows an alert with an
     * empty message.
     */
    public void showRoomUnavailable() {
        String msg = "";
        switch (mode) {
            case "0":
                msg = getResources().getString(R.string.chatroom_streamer_offline);
                break;
            case "6":
                msg = getResources().getString(R.string.home_busy);
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(StreamerMainActivity.this);
        builder.setMessage(msg)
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
     * Asks for confirmation before entering the room and shows the price for the current mode.
     * Modes "1" and "2" use the multi-chat label and multi point price, "4" uses the private label
     * and private point price, and "8" and "9" are free with "0". Any other mode goes to
     * showRoomUnavailable instead.
     */
    public void showEnterRoomDialog() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        String msg = "";
        // mode is a string, so a bindState that never returned true leaves nothing here to match.
        switch (mode) {
            case "1":
                msg = String.format(getResources().getString(R.string.enter_room_hint), getResources().getString(R.string.room_start_multi_chat), getStreamer(StreamerMainActivity.this).getMultiPoint() + "");
                break;
            case "2":
                msg = String.format(getResources().getString(R.string.enter_room_hint), getResources().getString(R.string.room_start_multi_chat), getStreamer(StreamerMainActivity.this).getMultiPoint() + "");
                break;
            case "4":
                msg = String.format(getResources().getString(R.string.enter_room_hint), getResources().getString(R.string.chatroom_private), getStreamer(StreamerMainActivity.this).getPrivatePoint() + "");
                break;
            case "8":
                msg = String.format(getResources().getString(R.string.enter_room_hint), getResources().getString(R.string.room_start_free_chat), "0");
                break;
            case "9":
                msg = String.format(getResources().getString(R.string.enter_room_hint), getResources().getString(R.string.room_start_free_chat), "0");
                break;
            default:
                showRoomUnavailable();
                return;
        }
        // The confirm handler repeats the mode check because mode is read again when the user
        // taps, after any bind that happened while the dialog was open.
        AlertDialog.Builder builder = new AlertDialog.Builder(StreamerMainActivity.this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getApplicationContext(), StreamRoomActivity.class);
                        intent.putExtra("streamerId", getStreamer(StreamerMainActivity.this).getId() + "");
                        intent.putExtra("mode", getMode(StreamerMainActivity.this));

                        intent.putExtra("nick", getStreamer(StreamerMainActivity.this).getNick());
                        intent.putExtra("avatar", getStreamer(StreamerMainActivity.this).getAvatarUrl());
                        intent.putExtra("multiPoint", getStreamer(StreamerMainActivity.this).getMultiPoint());
                        intent.putExtra("privatePoint", getStreamer(StreamerMainActivity.this).getPrivatePoint());
                        intent.putExtra("roomPrivate", getStreamer(StreamerMainActivity.this).getRoomPrivate());
                        intent.putExtra("giftMin", getStreamer(StreamerMainActivity.this).getGiftMin());
                        intent.putExtra("trace", isTraced(StreamerMainActivity.this));
                        // Same five enterable modes as the switch above.
                        if (mode.equals("9") || mode.equals("8") || mode.equals("4") || mode.equals("2") || mode.equals("1")) {
                            startActivity(intent);
                        } else {
                            showRoomUnavailable();
                        }
                    }
                })
                .setNegativeButton(R.string.login_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // The block list is requested each time this dialog is built, before the user has chosen.
        ApiClient.loadBlockList(this.getApplicationContext());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Needs a bound streamer for its id. The status reply goes back to this activity through
     * ApiClient.
     */
    public void loadStreamStatus() {
        loadingDialog.show();
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(getApplicationContext())) {
            if (loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
        // The request is sent even when the offline check above has already dismissed the loading
        // dialog.
        ApiClient.loadStreamStatus(this, streamer.getId(), StreamerMainActivity.this);
    }

    /**
     * The whole screen is built here, and the first profile request is sent from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored festival picks the layout. "white_day" reuses the valentine layout, and any
        // unknown value falls back to the default. The code below uses every view it looks up
        // directly, so each layout variant needs all of these IDs.
        switch (getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "")) {
            case "chinese_new_year":
                setContentView(R.layout.activity_streamer_main_new_year);
                break;
            case "thanksgiving":
                setContentView(R.layout.activity_streamer_main_thanksgiving);
                break;
            case "valentine":
                setContentView(R.layout.activity_streamer_main_valentine);
                break;
            case "white_day":
                setContentView(R.layout.activity_streamer_main_valentine);
                break;
            case "dragon_boat":
                setContentView(R.layout.activity_streamer_main_dragon_boat);
                break;
            case "chinese_valentine":
                setContentView(R.layout.activity_streamer_main_chinese_valentine);
                break;
            case "christmas":
                setContentView(R.layout.activity_streamer_main_christmas);
                break;
            case "lantern":
                setContentView(R.layout.activity_streamer_main_lantern);
                break;
            case "easter":
                setContentView(R.layout.activity_streamer_main_easter);
                break;
            case "halloween":
                setContentView(R.layout.activity_streamer_main_halloween);
                break;
            case "mid_autumn":
                setContentView(R.layout.activity_streamer_main_mid_autumn);
                break;
            case "winter":
                setContentView(R.layout.activity_streamer_main_winter);
                break;
            case "double_10":
                setContentView(R.layout.activity_streamer_main_double_10);
                break;
            case "double_11":
                setContentView(R.layout.activity_streamer_main_double_11);
                break;
            case "labor":
                setContentView(R.layout.activity_streamer_main_labor);
                break;
            case "new_year":
                setContentView(R.layout.activity_streamer_main_2022);
                break;
            default:
                setContentView(R.layout.activity_streamer_main);
        }

        // The locale is applied after inflation. It affects the strings this activity loads from
        // resources afterwards.
        applyLocale();

        refreshLayout = findViewById(R.id.refresh_swipe);
        // ProgressDialog.show creates and shows its own dialog, and that is the instance kept in
        // the field.
        loadingDialog = new ProgressDialog(this);
        loadingDialog = ProgressDialog.show(this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(this)) {
            if (loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
        // Both lists must exist before any bind, since bindStreamer clears them first.
        diaries = new ArrayList();

        noPicsPanel = findViewById(R.id.streamer_pics_no_data);
        picRecycler = findViewById(R.id.streamer_pics_recycler);
        pics = new ArrayList();
        // Pictures scroll horizontally in a single row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

        exitImg = findViewById(R.id.exit_page_img);
        avatar = findViewById(R.id.streamer_avatar);
        nickText = findViewById(R.id.streamer_nick);
        ageText = findViewById(R.id.streamer_age);
        heightText = findViewById(R.id.streamer_tall);
        weightText = findViewById(R.id.streamer_weight);
        bloodText = findViewById(R.id.streamer_blood);
        zodiacText = findViewById(R.id.streamer_constellations);
        introText = findViewById(R.id.streamer_intro);
        statusText = findViewById(R.id.streamer_status);
        evaText = findViewById(R.id.streamer_eva);
        pointOneText = findViewById(R.id.point_one);
        pointXText = findViewById(R.id.point_x);
        traceBtn = findViewById(R.id.action_trace_btn);
        diaryBtn = findViewById(R.id.action_diary_btn);
        introPanel = findViewById(R.id.streamer_intro_panel);
        giftBtn = findViewById(R.id.action_gift_btn);
        smsBtn = findViewById(R.id.action_sms_btn);
        rankBtn = findViewById(R.id.action_rank_btn);
        goLiveText = findViewById(R.id.streamer_go_stream);
        evaRemainingText = findViewById(R.id.main_eva_remaining);

        deviceStatus = findViewById(R.id.device_status);
        qualityStatus = findViewById(R.id.quality_status);
        micStatus = findViewById(R.id.mic_status);
        toyStatus = findViewById(R.id.toy_status);

        // The adapter holds the same pics list that bindStreamer refills and passes back through
        // setPics.
        picAdapter = new StreamPicsAdapter(this, pics);
        picRecycler.setLayoutManager(layoutManager);
        picRecycler.setAdapter(picAdapter);

        rank1Img = findViewById(R.id.rank1);
        rank2Img = findViewById(R.id.rank2);
        rank3Img = findViewById(R.id.rank3);
        rank4Img = findViewById(R.id.rank4);
        rank5Img = findViewById(R.id.rank5);

        // The intro player and its fullscreen button stay hidden until a bound profile has an
        // intro URL.
        videoPlayer = findViewById(R.id.jz_video);
        videoPlayer.setVisibility(View.GONE);

        introFullscreenBtn = findViewById(R.id.intro_video_full_screen);
        introFullscreenBtn.setVisibility(View.GONE);
        // The URL is passed to StreamerIntroPlayer through a static field, so it has to be set
        // before that activity starts.
        introFullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StreamerIntroPlayer.introUrl = getIntroUrl(StreamerMainActivity.this);
                Intent i = new Intent(StreamerMainActivity.this, StreamerIntroPlayer.class);
                startActivity(i);
            }
        });

        // A swipe replaces the loading dialog and requests the profile again. bindStreamer then
        // stops the refresh spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingDialog = new ProgressDialog(StreamerMainActivity.this);
                loadingDialog = ProgressDialog.show(StreamerMainActivity.this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));
                if (getIntent().hasExtra("selectSteamerId")) {
                    int id = Integer.parseInt(getIntent().getStringExtra("selectSteamerId"));
                    ApiClient.loadStreamerProfile(StreamerMainActivity.this, id, StreamerMainActivity.this);
                } else {
                    // Same selection rule as onCreate. An empty follow list always sends the index
                    // to the full streamer list.
                    if (MainActivity.instance.getFollowList().size() > 0){
                        if (getIntent().getIntExtra("selectSteamer", 0) >= MainActivity.instance.getFollowList().size()){
                            ApiClient.loadStreamerProfile(getApplicationContext(), ((StreamerItem) MainActivity.instance.getStreamers().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
                        }
                        else {
                            ApiClient.loadStreamerProfile(getApplicationContext(), ((StreamerItem) MainActivity.instance.getFollowList().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
                        }
                    }
                    else{
                        ApiClient.loadStreamerProfile(StreamerMainActivity.this, ((StreamerItem) MainActivity.instance.getStreamers().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
                    }
                }
            }
        });

        // These listeners are attached before any profile arrives. The trace listener checks for
        // that case itself; the gift, rating and diary listeners read the streamer without
        // checking.
        exitImg.setOnClickListener(backListener());
        goLiveText.setOnClickListener(phoneListener());
        giftBtn.setOnClickListener(giftListener());
        traceBtn.setOnClickListener(traceListener());
        rankBtn.setOnClickListener(evaluateListener());
        diaryBtn.setOnClickListener(diaryListener());

        // An explicit id is used without needing the main screen. The index path depends on
        // MainActivity.instance and its lists.
        if (getIntent().hasExtra("selectSteamerId")) {
            int id = Integer.parseInt(getIntent().getStringExtra("selectSteamerId"));
            ApiClient.loadStreamerProfile(this, id, StreamerMainActivity.this);
        } else {
            // Without the main screen's lists there is no way to resolve the selected index, so
            // the page closes, with its loading dialog.
            if (MainActivity.instance == null){
                loadingDialog.dismiss();
                finish();
                return;
            }

            if (MainActivity.instance.getFollowList() == null){
                loadingDialog.dismiss();
                finish();
                return;
            }

            // With 2 followed streamers, index 0 or 1 reads the follow list and index 2 or more
            // reads the streamer list at that same index. The index is not shifted down by the
            // follow list's size.
            if (MainActivity.instance.getFollowList().size() > 0) {
                if (getIntent().getIntExtra("selectSteamer", 0) >= MainActivity.instance.getFollowList().size()) {
                    ApiClient.loadStreamerProfile(this, ((StreamerItem) MainActivity.instance.getStreamers().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
                } else {
                    ApiClient.loadStreamerProfile(this, ((StreamerItem) MainActivity.instance.getFollowList().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
                }
            } else {
                ApiClient.loadStreamerProfile(this, ((StreamerItem) MainActivity.instance.getStreamers().get(getIntent().getIntExtra("selectSteamer", 0))).getId(), StreamerMainActivity.this);
            }
        }
    }

    /**
     * Stops every Jzvd player, including the intro video, while the page is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Jzvd.releaseAllVideos();
    }

    /**
     * Restarts the intro video and then shows any room result left pending while this page was in
     * the background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Before the first bind there is no streamer, so no video can be restarted.
        if (streamer != null){
            if (streamer.getIntroVideoUrl().length() > 0){
                videoPlayer.startVideo();
            }
        }

        // Types 1, 5, 7, 8, 9 and 10 show fixed resource strings, and 2, 3, 4, 6 and 11 show the
        // stored message. Each matching branch resets the type to 0 first, so at most one alert
        // appears per resume.
        if (AppConstants.pendingDialogType == 1) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(getResources().getString(R.string.dialog_chat_over));
        }
        if (AppConstants.pendingDialogType == 2) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(AppConstants.pendingDialogMessage);
        }
        if (AppConstants.pendingDialogType == 3) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(AppConstants.pendingDialogMessage);
        }
        if (AppConstants.pendingDialogType == 4) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(AppConstants.pendingDialogMessage);
        }
        if (AppConstants.pendingDialogType == 5) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(getResources().getString(R.string.dialog_charge_fail));
        }
        if (AppConstants.pendingDialogType == 6) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(AppConstants.pendingDialogMessage);
        }
        if (AppConstants.pendingDialogType == 7) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(getResources().getString(R.string.dialog_streamer_no_response));
        }

        if (AppConstants.pendingDialogType == 8) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(getResources().getString(R.string.dialog_data_error));
        }

        if (AppConstants.pendingDialogType == 9) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(getResources().getString(R.string.dialog_emulator));
        }

        if (AppConstants.pendingDialogType == 10) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(getResources().getString(R.string.dialog_emulator));
        }
        if (AppConstants.pendingDialogType == 11) {
            AppConstants.pendingDialogType = 0;
            showRoomAlert(AppConstants.pendingDialogMessage);
        }
        // Both pending values are cleared on every resume, including types that no branch handles,
        // so an unhandled type is dropped rather than kept for later.
        AppConstants.pendingDialogType = 0;
        AppConstants.pendingDialogMessage = "";
    }

    /**
     * Maps the saved language code to a Locale and pushes it into the shared Resources
     * configuration.
     */
    private void applyLocale() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        String getLanguage = getSharedPreferences("darkforest", MODE_PRIVATE).getString("language", "tw");
        // Nothing changes until a language has been saved. A saved code outside the list leaves
        // the locale unchanged, though the configuration is still updated.
        if (getSharedPreferences("darkforest", MODE_PRIVATE).contains("language")) {
            if (getLanguage.equals("cn")) {
                conf.locale = Locale.CHINA;
            } else if (getLanguage.equals("en")) {
                conf.locale = Locale.ENGLISH;
            } else if (getLanguage.equals("tw")) {
                conf.locale = Locale.TAIWAN;
            } else if (getLanguage.equals("vi")) {
                conf.locale = new Locale("vi", "VN");
            } else if (getLanguage.equals("th")) {
                conf.locale = new Locale("th", "TH");
            } else if (getLanguage.equals("ja")) {
                conf.locale = Locale.JAPAN;
            } else if (getLanguage.equals("ko")) {
                conf.locale = Locale.KOREA;
            } else if (getLanguage.equals("ru")) {
                conf.locale = new Locale("ru", "RU");
            }
            // updateConfiguration changes the app's Resources object, so later getString calls in
            // this activity return text for the chosen locale.
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * Shows one room result with a single OK button. The stored message is cleared here, but the
     * caller has already passed it in as an argument.
     */
    public void showRoomAlert(final String message) {
        AppConstants.pendingDialogMessage = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(StreamerMainActivity.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> dismissDialog(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private static void dismissDialog(DialogInterface dialog, int id){
        dialog.cancel();
    }

    /**
     * Package-level accessors that let the anonymous listeners and other classes in this package
     * read and set the page's state. getMode can return null and getStreamer can return null
     * before the first bind.
     */
    static boolean isTraced(StreamerMainActivity main) {
        return main.traced;
    }

    static void setTraced(final StreamerMainActivity main, boolean traced) {
        main.traced = traced;
    }

    /**
     * The value is the string form of the room state that bindStreamer saved, and it is passed to
     * StreamRoomActivity as "mode".
     */
    static String getMode(final StreamerMainActivity main) {
        return main.mode;
    }

    static Streamer getStreamer(final StreamerMainActivity main) {
        return main.streamer;
    }

    static String getIntroUrl(final StreamerMainActivity main) {
        return main.introUrl;
    }
}
