package com.quareno.darkforest;

import static com.quareno.darkforest.TestBackend.server;
import static com.quareno.darkforest.TestBackend.started;
import static com.quareno.darkforest.TestBackend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.dialog.GiftAnimDialog;
import app.dialog.GiftListDialog;
import app.dialog.StreamerInfoImageDialog;

import cn.jzvd.Jzvd;

import com.quareno.darkforest.activity.ChargeWebActivity;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;
import com.quareno.darkforest.activity.StreamRoomActivity;
import com.quareno.darkforest.activity.StreamerDiaryActivity;
import com.quareno.darkforest.activity.StreamerIntroPlayer;
import com.quareno.darkforest.activity.StreamerMainActivity;
import com.quareno.darkforest.utils.JZMediaExo;
import com.quareno.darkforest.utils.MyJzvdStd;

import config.AppConstants;
import data.StreamerItem;
import darkforest.api.ApiClient;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 10: the streamer page and the screens it opens (the reviews: ReviewsTest). */
@RunWith(RobolectricTestRunner.class)
public class StreamerPageTest {
    private static int accounts;
    /** The intent the login screen started the main screen with, at the last signInNew. */
    static Intent mainIntent;

    /** The splash (the app's network checks go through it), then a new account signed in; returns its name. */
    static String signInNew() throws Exception {
        server();
        // The splash runs before sign-in so the app's network checks have already gone through it.
        Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        // Counter plus a nanoTime remainder keeps names distinct between tests and between runs
        // against the same server, e.g. "page3x48213".
        String account = "page" + (++accounts) + "x" + System.nanoTime() % 100000;
        server().addUser(account, "secret123", "Tester", account + "@example.com");
        mainIntent = TestBackend.signIn(account, "secret123");
        return account;
    }

    /** The page of one streamer as a notification or member-center link opens it, once the profile is shown. */
    static ActivityController<StreamerMainActivity> open(int id) throws Exception {
        // The id goes in as a string under the key spelt as the page reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamerMainActivity.class).putExtra("selectSteamerId", "" + id);
        return show(intent);
    }

    static ActivityController<StreamerMainActivity> show(Intent intent) throws Exception {
        ActivityController<StreamerMainActivity> page = Robolectric.buildActivity(StreamerMainActivity.class, intent).setup();
        // The profile loads asynchronously; a non-empty nick means it is bound.
        until(() -> text(page.get(), R.id.streamer_nick).length() > 0);
        return page;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Waits for a shown dialog with this message and returns it. */
    static Dialog dialog(String message) throws Exception {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // There may be no dialog yet, or the latest one may already be dismissed; both keep
            // waiting.
            TextView view = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
            return view != null && view.getText().toString().equals(message);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the alert's positive button. */
    static void ok(Dialog alert) {
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted, such as dismissal and the next screen.
        ShadowLooper.idleMainLooper();
    }

    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The list item (grid cell, strip photo) showing this text. */
    static View child(ViewGroup list, String text) {
        // Only direct children are searched, so an item that is not laid out is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // Fails at the lookup rather than returning null to a later click.
        throw new AssertionError(text + " not in the list");
    }

    private static boolean has(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // Depth-first through nested groups; a match needs the whole text to be equal.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void profileFromTheListShowsTheStreamerAndRefreshes() throws Exception {
        signInNew();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        GridView grid = main.findViewById(R.id.streamer_grid);
        until(() -> TestBackend.texts(main).contains("Luna"));
        child(grid, "Luna").performClick();
        Intent intent = started(main, StreamerMainActivity.class);
        // The selectSteamer extra is an index into the main screen's streamer list.
        assertEquals("Luna", ((StreamerItem) main.getStreamers().get(intent.getIntExtra("selectSteamer", -1))).getNick());
        StreamerMainActivity page = show(intent).get();

        int[] ids = {R.id.streamer_nick, R.id.streamer_age, R.id.streamer_tall, R.id.streamer_weight, R.id.streamer_blood,
                R.id.streamer_constellations, R.id.streamer_intro, R.id.streamer_eva, R.id.streamer_status};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            shown[i] = text(page, ids[i]);
        }
        // The blood type is shown with a trailing space; the rating shows score and count.
        assertEquals(Arrays.asList("Luna", "24y", "165cm", "48kg", "A ", "Aries", "Evening chats and songs.", "8.0(2)",
                str(R.string.Home_multi_wait)), Arrays.asList(shown));
        // 8.0 of 10: four stars of five.
        assertEquals(R.drawable.ic_flaticon1579573416_svg_empty, image(page.findViewById(R.id.rank5)));
        // Only the fifth star is empty.
        assertFalse(R.drawable.ic_flaticon1579573416_svg_empty == image(page.findViewById(R.id.rank4)));
        for (int badge : new int[]{R.id.quality_status, R.id.mic_status, R.id.toy_status, R.id.device_status}) {
            assertEquals(View.VISIBLE, page.findViewById(badge).getVisibility());
        }
        assertEquals(R.drawable.icon_hd_128, image(page.findViewById(R.id.quality_status)));

        // Pull to refresh shows the room state the server has now.
        server().setRoomState(1001, 0);
        try {
            SwipeRefreshLayout refresh = page.findViewById(R.id.refresh_swipe);
            // SwipeRefreshLayout has no public call that fires its listener, so the field is read
            // to run a pull's refresh.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            until(() -> text(page, R.id.streamer_status).equals(str(R.string.home_rest)));
        } finally {
            // Restores 1001 as live for the other tests sharing the server.
            server().setRoomState(1001, 1);
        }
    }

    @Test
    public void refusedProfileShowsItsDialogAndClosesThePage() throws Exception {
        signInNew();
        // 999 is an id the server refuses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamerMainActivity.class).putExtra("selectSteamerId", "999");
        StreamerMainActivity page = Robolectric.buildActivity(StreamerMainActivity.class, intent).setup().get();
        Dialog refused = dialog("This streamer does not exist");
        ok(refused);
        assertTrue(page.isFinishing());
    }

    /** Offline no profile is bound: going live and following do nothing. */
    @Test
    public void offlinePageIgnoresGoLiveAndFollow() throws Exception {
        String account = signInNew();
        // No active network: the profile is never fetched.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamerMainActivity.class).putExtra("selectSteamerId", "1002");
        StreamerMainActivity page = Robolectric.buildActivity(StreamerMainActivity.class, intent).setup().get();
        page.findViewById(R.id.streamer_go_stream).performClick();
        page.findViewById(R.id.action_trace_btn).performClick();
        // Nothing is bound, so the nick stays empty.
        assertEquals("", text(page, R.id.streamer_nick));
        assertFalse(server().follows(account, 1002));
    }

    @Test
    public void followAndUnfollowFollowTheServer() throws Exception {
        String account = signInNew();
        StreamerMainActivity page = open(1002).get();
        View trace = page.findViewById(R.id.action_trace_btn);
        assertEquals(R.drawable.ic_flaticon1579573134_svg_like, image(trace));
        trace.performClick();
        until(() -> image(trace) == R.drawable.ic_flaticon1579573134_svg_red);
        assertTrue(server().follows(account, 1002));
        trace.performClick();
        until(() -> image(trace) == R.drawable.ic_flaticon1579573134_svg_like);
        assertFalse(server().follows(account, 1002));
    }

    @Test
    public void photoOpensTheFullScreenPagerAtThatPhotoAndBackClosesIt() throws Exception {
        signInNew();
        StreamerMainActivity page = open(1001).get();
        RecyclerView strip = page.findViewById(R.id.streamer_pics_recycler);
        // Streamer 1001 has three photos.
        until(() -> strip.getChildCount() == 3);
        strip.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        StreamerInfoImageDialog photos = (StreamerInfoImageDialog) page.getFragmentManager().findFragmentByTag("imageFragment");
        ViewPager pager = photos.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens at the tapped photo, index 1.
        assertEquals(1, pager.getCurrentItem());
        photos.getView().findViewById(R.id.streamer_info_life_image_goback).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(page.getFragmentManager().findFragmentByTag("imageFragment"));
    }

    @Test
    public void diaryListsTheEntries() throws Exception {
        signInNew();
        StreamerMainActivity page = open(1001).get();
        page.findViewById(R.id.action_diary_btn).performClick();
        StreamerDiaryActivity diary = Robolectric.buildActivity(StreamerDiaryActivity.class, started(page, StreamerDiaryActivity.class)).setup().get();
        until(() -> TestBackend.texts(diary).containsAll(Arrays.asList("Luna", "A rainy day", "Stayed in and sang.", "New song")));
        assertEquals(View.GONE, diary.findViewById(R.id.no_diary_text).getVisibility());
    }

    /** Iris (1004): no photos, no diary, no messages, offline. */
    @Test
    public void streamerWithoutPhotosDiaryOrMessages() throws Exception {
        signInNew();
        StreamerMainActivity page = open(1004).get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.streamer_pics_no_data).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.streamer_pics_recycler).getVisibility());

        page.findViewById(R.id.action_sms_btn).performClick();
        assertEquals(str(R.string.disable_sms_to_streamer), ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.action_diary_btn).performClick();
        StreamerDiaryActivity diary = Robolectric.buildActivity(StreamerDiaryActivity.class, started(page, StreamerDiaryActivity.class)).setup().get();
        assertEquals(View.VISIBLE, diary.findViewById(R.id.no_diary_text).getVisibility());
        assertEquals(View.GONE, diary.findViewById(R.id.diary_recycle).getVisibility());
    }

    @Test
    public void introVideoPlaysMutedTogglesGoesFullScreenAndIsReleasedOnPause() throws Exception {
        signInNew();
        String url = server().baseUrl() + "/files/intro_1001.mp4";
        // Ten seconds long with no preparing delay; rendering starts at 100 ms.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 0);
        media.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Registered before the page opens, because the player takes its source when the page
        // starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), media);
        ActivityController<StreamerMainActivity> controller = open(1001);
        StreamerMainActivity page = controller.get();
        MyJzvdStd video = page.findViewById(R.id.jz_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(url, video.jzDataSource.getCurrentUrl());
        // The surface arrives as the window's renderer would hand it over.
        video.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        until(() -> video.state == Jzvd.STATE_PLAYING);
        // Reads the player's private field by name; renaming that field breaks this test.
        Field engine = JZMediaExo.class.getDeclaredField("mediaPlayer");
        engine.setAccessible(true);
        ShadowMediaPlayer sound = shadowOf((MediaPlayer) engine.get(video.mediaInterface));
        // Plays muted; the volume button toggles the sound and its icon.
        until(() -> sound.getLeftVolume() == 0f);
        assertEquals(R.drawable.ic_baseline_volume_off_24, image(video.fullscreenButton));
        // On this player fullscreenButton is the sound toggle; full screen is
        // intro_video_full_screen.
        video.fullscreenButton.performClick();
        until(() -> sound.getLeftVolume() == 1f);
        assertEquals(R.drawable.ic_volume_up_white_24dp, image(video.fullscreenButton));
        video.fullscreenButton.performClick();
        until(() -> sound.getLeftVolume() == 0f);
        assertEquals(R.drawable.ic_baseline_volume_off_24, image(video.fullscreenButton));

        page.findViewById(R.id.intro_video_full_screen).performClick();
        Intent full = started(page, StreamerIntroPlayer.class);
        controller.pause();
        // Pausing the page puts the inline player back to its idle state.
        assertEquals(Jzvd.STATE_NORMAL, video.state);
        StreamerIntroPlayer player = Robolectric.buildActivity(StreamerIntroPlayer.class, full).setup().get();
        MyJzvdStd fullVideo = player.findViewById(R.id.jz_video);
        assertEquals(url, fullVideo.jzDataSource.getCurrentUrl());
        // The full-screen player has the same URL and stays preparing, since no surface has been
        // handed to it.
        assertEquals(Jzvd.STATE_PREPARING, fullVideo.state);
    }

    @Test
    public void giftGoesOutPointsGoDownAndTheAnimationShows() throws Exception {
        String account = signInNew();
        // 30 points, less the 10-point Rose, leaves 20.
        server().creditPoints(account, 30);
        StreamerMainActivity page = open(1002).get();
        GiftListDialog gifts = openGifts(page);
        child(gifts.getView().findViewById(R.id.gifts_grid), "10").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.send_to_anchor) + "Rose(10p)", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
        ((TextView) confirm.findViewById(R.id.attach_text)).setText("For you");
        confirm.findViewById(R.id.dialog_button_ok).performClick();
        until(() -> page.getFragmentManager().findFragmentByTag("giftFragment") instanceof GiftAnimDialog);
        assertEquals(20, server().points(account));
        // The client-side point count follows the server's.
        assertEquals(20, ApiClient.points);
        assertTrue(server().messages(account, 1002).contains("member: *-Gift-Msg-10*For you"));
    }

    @Test
    public void giftWithoutEnoughPointsOffersToBuyPoints() throws Exception {
        String account = signInNew();
        StreamerMainActivity page = open(1002).get();
        GiftListDialog gifts = openGifts(page);
        child(gifts.getView().findViewById(R.id.gifts_grid), "10").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        Dialog offer = dialog("Not enough points");
        // The refused gift takes no points.
        assertEquals(0, server().points(account));
        ok(offer);
        started(page, ChargeWebActivity.class);
    }

    static GiftListDialog openGifts(StreamerMainActivity page) throws Exception {
        page.findViewById(R.id.action_gift_btn).performClick();
        ShadowLooper.idleMainLooper();
        GiftListDialog gifts = (GiftListDialog) page.getFragmentManager().findFragmentByTag("giftFragment");
        GridView grid = gifts.getView().findViewById(R.id.gifts_grid);
        // Waits for all six gifts and at least one laid-out cell before a cell is clicked.
        until(() -> gifts.adapter.getCount() == 6 && grid.getChildCount() > 0);
        return gifts;
    }

    @Test
    public void enterTheRoomAtTheModesPriceStartsTheRoomWithItsExtras() throws Exception {
        String account = signInNew();
        server().creditPoints(account, 100);
        StreamerMainActivity page = open(1001).get();
        page.findViewById(R.id.streamer_go_stream).performClick();
        // The hint names the mode and its price, 30 points for this room.
        Dialog enter = dialog(str(R.string.enter_room_hint, str(R.string.room_start_multi_chat), "30"));
        ok(enter);
        Intent room = started(page, StreamRoomActivity.class);
        assertEquals("1001", room.getStringExtra("streamerId"));
        assertEquals("1", room.getStringExtra("mode"));
        assertEquals("Luna", room.getStringExtra("nick"));
        assertEquals(server().baseUrl() + "/files/avatar_1001.png", room.getStringExtra("avatar"));
        // Multi price 30, private price 120, roomPrivate 0, minimum gift 10.
        assertEquals(Arrays.asList(30, 120, 0, 10), Arrays.asList(room.getIntExtra("multiPoint", -1),
                room.getIntExtra("privatePoint", -1), room.getIntExtra("roomPrivate", -1), room.getIntExtra("giftMin", -1)));
        // This account does not follow 1001.
        assertFalse(room.getBooleanExtra("trace", true));
        // Entering points the live-room socket at the test server.
        assertEquals("ws://localhost:" + server().port() + "/liveroom", AppConstants.liveRoomUrl);
    }

    @Test
    public void enterTheRoomRefusedWhenOfflineBusyOrTooDear() throws Exception {
        String account = signInNew();
        server().creditPoints(account, 100);
        // Offline, in a private show, and a 150-point room against 100 points held.
        String[][] cases = {{"1004", "The streamer is resting"}, {"1005", "The streamer is in a private show"},
                {"1002", "Not enough points: this room needs 150"}};
        for (String[] c : cases) {
            StreamerMainActivity page = open(Integer.parseInt(c[0])).get();
            page.findViewById(R.id.streamer_go_stream).performClick();
            ok(dialog(c[1]));
            // A refusal starts no room.
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }
}
