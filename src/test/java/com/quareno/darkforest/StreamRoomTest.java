package com.quareno.darkforest;

import static com.quareno.darkforest.TestBackend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quareno.darkforest.activity.StreamRoomActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import config.AppConstants;

/** The stream room: entering, chat, mentions and whispers, colour and emoji, sounds, volume and layout, leaving. */
public class StreamRoomTest extends RoomTestBase {
    @Test
    public void entersFromTheStreamerPageAndShowsTheRoom() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        // The first thing the streamer receives from us is ViewerEnter, with the account name as
        // its nick.
        assertEquals(account, luna.next("ViewerEnter").getString("nick"));
        assertEquals("Luna", text(R.id.room_nick));
        assertEquals(string(R.string.mode_12_many), text(R.id.room_status));
        // We are the only watcher, so the count is 1.
        assertEquals("1", text(R.id.room_watcher));
        untilChat(string(R.string.room_start_multi_chat));
        // The watermark asks for the streamer's name and number, then alternates between them.
        idle(10);
        // The streamer's number is shown zero-padded to eight digits, so 1001 reads "00001001".
        until(() -> text(R.id.watermark).equals("00001001"));
        // A few seconds later the watermark has switched back from the number to the name.
        idle(3);
        assertEquals("Luna", text(R.id.watermark));
    }

    @Test
    public void chatLinesGoOutAndComeBackWithSenderAndColour() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        say("hello all");
        // Picks out our own line by its uuid; the colour it carries is the one the chat row must
        // render.
        JSONObject line = luna.next("BroadcastTalk", "uuid", myNo);
        assertEquals("hello all", line.getString("msg"));
        untilChat("Me: hello all");
        // The row content is markup that carries the sent colour as a color attribute.
        assertTrue(content("Me: hello all").contains("color=\"" + line.getString("color") + "\""));
        say("again");
        // A second line straight after the first is turned back with the too-fast notice instead
        // of being sent.
        untilChat(string(R.string.chatroom_too_fast));

        Peer bob = viewer(1001, "bob" + myNo);
        // The percent sign has to come through unchanged in the rendered line.
        bob.send("talk", "msg", "hi from bob, 100% sure", "color", "#00FF00");
        untilChat("bob" + myNo + " : hi from bob, 100% sure");
        assertTrue(content("hi from bob").contains("#00FF00"));
        // A row that drew a system line, drawn again for a chat line, has the chat's text colour.
        ListView list = room.get().findViewById(R.id.chat_text_list);
        // Building the row with no view to reuse gives the view as a system line left it.
        View used = list.getAdapter().getView(chatIndex(string(R.string.chatroom_too_fast)), null, list);
        // Passing that view in as the one to reuse is the case where a system line's styling could
        // leak into a chat line.
        TextView bobLine = list.getAdapter().getView(chatIndex("hi from bob"), used, list).findViewById(R.id.content);
        assertEquals(0xFF212121, bobLine.getCurrentTextColor());
        luna.send("talk", "msg", "welcome");
        untilChat("Streamer: welcome");
        // Text-to-speech reads the message alone, without the "Streamer: " prefix.
        row("Streamer: welcome").findViewById(R.id.text_to_speech).performClick();
        assertEquals("welcome", shadowOf(room.get().textToSpeech).getLastSpokenText());
    }

    @Test
    public void streamerNoticesStickersAndNewFollowersShowInTheChat() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        luna.send("sysMsg", "msg", "Be nice");
        luna.send("roomNotice", "text", "Test notice", "isTest", 1);
        luna.send("roomNotice", "text", "Show at nine");
        luna.send("sticker", "sticker_name", "wave");
        // "wave" was sent last, so once it is shown the earlier notices have been handled too.
        untilChat("wave");
        assertTrue(chat().contains("Be nice"));
        assertTrue(chat().contains(string(R.string.room_broadcast) + " Show at nine"));
        // A notice flagged isTest never reaches the chat.
        assertTrue(chat().stream().noneMatch(l -> l.contains("Test notice")));
        assertEquals(View.VISIBLE, row("wave").findViewById(R.id.stick_image).getVisibility());

        viewer(1001, "bob" + myNo).http("code=9&ml=1001&favorites=1");
        // A follow made by another viewer over HTTP appears as a chat line with that viewer's
        // name.
        untilChat("bob" + myNo + " " + string(R.string.chatroom_follow_streamer));
    }

    @Test
    public void mentionFromAStreamerLineAndWhispersReachOnlyTheStreamer() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        luna.send("talk", "msg", "who is here?");
        untilChat("Streamer: who is here?");
        // The click on a streamer line is made only after anchorUuid is set, so the mention can be
        // addressed to the streamer.
        until(() -> room.get().anchorUuid != null);
        row("Streamer: who is here?").findViewById(R.id.content).performClick();
        // The mention ends with a space so the typed text follows it.
        assertEquals("@Luna ", text(R.id.stream_chatroom_text));
        say(text(R.id.stream_chatroom_text) + "me!");
        // The "@Luna " prefix leaves the message text and becomes target_uuid 1001.
        assertEquals(1001, luna.next("BroadcastTalk", "msg", "me!").getInt("target_uuid"));
        untilChat("Me to Streamer: me!");

        // Waits over two seconds after the last line so the whisper is not turned back as too
        // fast.
        Thread.sleep(2100);
        click(R.id.img_whisper);
        say("just for you");
        luna.next("PrivateTalk", "msg", "just for you");
        untilChat("Me " + string(R.string.room_whispering) + " Streamer: just for you");
        // A whisper addressed to our number shows as from the streamer to us.
        luna.send("PrivateTalk", "msg", "thanks", "target_uuid", myNo);
        untilChat("Streamer " + string(R.string.room_whispering) + " Me: thanks");
    }

    @Test
    public void aPrivateOnlyRoomKeepsTheChatAWhisper() throws Exception {
        Peer mira = streamer(1002, 4);
        enter(1002, 500);
        untilChat(string(R.string.room_start_private_chat));
        until(() -> room.get().anchorUuid != null);
        click(R.id.img_whisper);
        // In a private-only room the whisper button only shows a notice, and the next line still
        // goes out as a PrivateTalk.
        untilChat(string(R.string.room_chat_private_only));
        say("only you");
        mira.next("PrivateTalk", "msg", "only you");
    }

    @Test
    public void colourSheetAndEmojiGridShapeTheNextLine() throws Exception {
        Peer luna = streamer(1001, 1);
        StreamRoomActivity activity = enter(1001, 500);
        click(R.id.rl_chat_color);
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("ColorSheet") != null);
        ViewGroup swatches = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("ColorSheet").getView();
        swatches.getChildAt(1).performClick();
        // Each swatch's content description is the colour value sent with the next line.
        String colour = swatches.getChildAt(1).getContentDescription().toString();

        click(R.id.room_emoji_btn);
        GridView emojis = activity.findViewById(R.id.room_emoji_grid);
        assertEquals(View.VISIBLE, emojis.getVisibility());
        tapItem(emojis, 0);
        // Cells 0 and 5 append their emoji to the input in tap order.
        tapItem(emojis, 5);
        say(text(R.id.stream_chatroom_text));
        assertEquals(colour, luna.next("BroadcastTalk", "msg", "\uD83D\uDE00\uD83D\uDE05").getString("color"));
    }

    @Test
    public void notificationSoundsFollowTheRoomNotifySwitch() throws Exception {
        Peer luna = streamer(1001, 1);
        StreamRoomActivity activity = enter(1001, 500);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        luna.send("talk", "msg", "ding");
        untilChat("Streamer: ding");
        until(() -> shadowOf(vibrator).isVibrating());
        // Stopped by hand so the later check only sees a vibration started by the next line.
        vibrator.cancel();
        click(R.id.rl_notify_mute);
        // The switch is stored under roomNotify in the "darkforest" preferences, which counts as
        // on when unset.
        assertFalse(activity.getSharedPreferences("darkforest", 0).getBoolean("roomNotify", true));
        luna.send("talk", "msg", "quiet");
        untilChat("Streamer: quiet");
        // Runs pending main-thread work so any vibration the line would start has started.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void speakerButtonAndSystemVolumeSetTheStreamerSound() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Music volume is above zero before entering, so the speaker starts unmuted.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        streamer(1001, 1);
        ImageView speaker = enter(1001, 500).findViewById(R.id.room_audio);
        // The room follows the system volume once the streamer's video is up (Janus).
        untilChat(string(R.string.auto_scaling));
        idle(1);
        click(R.id.rl_streamer_mute);
        assertEquals(R.drawable.ic_volume_off_white_24dp, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        click(R.id.rl_streamer_mute);
        assertEquals(R.drawable.ic_volume_up_white_24dp, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The room picks up volume changes through an observer on system settings, so the test
        // posts that change itself.
        room.get().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_volume_off_white_24dp, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        room.get().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_volume_up_white_24dp, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void chatPanelFullScreenAndRotationRearrangeTheRoom() throws Exception {
        streamer(1001, 1);
        StreamRoomActivity activity = enter(1001, 500);
        click(R.id.rl_streamer_chat);
        // Hiding the chat panel also changes the button label to show_chat.
        assertFalse(shown(R.id.chat_text_area));
        assertEquals(string(R.string.show_chat), text(R.id.room_chat_text));
        click(R.id.rl_streamer_chat);
        assertTrue(shown(R.id.chat_text_area));

        View video = activity.findViewById(R.id.remoteview);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        click(R.id.rl_streamer_scale);
        // Full screen leaves 100 px: on an 800 px screen the video is 700 px high.
        assertEquals(screen.y - 100, video.getLayoutParams().height);
        click(R.id.rl_streamer_scale);
        // The default is 40 % of the screen, truncated: 800 px gives 320, 801 gives 320.
        assertEquals((int) (screen.y * 0.4), video.getLayoutParams().height);

        // Counts the scaling notices so far; rotation must add at least one more.
        int notices = Collections.frequency(chat(), string(R.string.auto_scaling));
        room.configurationChange(turned(Configuration.ORIENTATION_LANDSCAPE));
        assertFalse(StreamRoomActivity.isDefaultLayout);
        // The local preview is 220 dp wide in landscape and 150 dp in portrait.
        assertEquals(activity.dpToPx(220), activity.findViewById(R.id.localview).getLayoutParams().width);
        until(() -> Collections.frequency(chat(), string(R.string.auto_scaling)) > notices);
        room.configurationChange(turned(Configuration.ORIENTATION_PORTRAIT));
        assertTrue(StreamRoomActivity.isDefaultLayout);
        assertEquals(activity.dpToPx(150), activity.findViewById(R.id.localview).getLayoutParams().width);
    }

    private Configuration turned(int orientation) {
        // Copies the current configuration so only the orientation differs.
        Configuration turned = new Configuration(room.get().getResources().getConfiguration());
        turned.orientation = orientation;
        return turned;
    }

    @Test
    public void backOrTheCloseButtonAsksThenLeavesAndTellsTheStreamer() throws Exception {
        Peer luna = streamer(1001, 1);
        StreamRoomActivity activity = enter(1001, 500);
        activity.onBackPressed();
        tap(dialogSaying(string(R.string.chatroom_isLeave)), R.id.dialog_button_cancel);
        // Cancel keeps the room open; only OK leaves.
        assertFalse(activity.isFinishing());
        click(R.id.room_close_btn);
        tap(dialogSaying(string(R.string.chatroom_isLeave)), R.id.dialog_button_ok);
        assertEquals(2, luna.next("stopMemberStream").getInt("RoomName"));
        // Leaving also tells the streamer, with our uuid, that this viewer left.
        luna.next("ViewerLeave", "uuid", myNo);
        until(activity::isFinishing);
    }

    @Test
    public void theStreamerLeavingClosesTheRoomAndThePageSaysWhy() throws Exception {
        Peer luna = streamer(1001, 1);
        StreamRoomActivity activity = enter(1001, 500);
        luna.send("PuberLeave");
        until(activity::isFinishing);
        // The page shows the reason only after the room has finished.
        assertEquals("主播離開聊天室", pageAlert());
        assertEquals(0, AppConstants.pendingDialogType); // shown once
    }
}
