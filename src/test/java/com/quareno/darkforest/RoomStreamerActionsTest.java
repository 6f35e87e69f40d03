package com.quareno.darkforest;

import static com.quareno.darkforest.TestBackend.server;
import static com.quareno.darkforest.TestBackend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quareno.darkforest.activity.StreamRoomActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The stream room with the streamer acting: its invite, follow and subtitles, dice, red envelopes, the toy timer, a guard's moderation. */
public class RoomStreamerActionsTest extends RoomTestBase {
    @Test
    public void streamerInviteExpiresAfterThirtySecondsOrIsAccepted() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        // The streamer invites this viewer to a one-to-one show.
        luna.send("vipResponse", "uuid", myNo);
        untilChat(string(R.string.chatroom_invite_private));
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.phone_price, "120"), ((TextView) invite.findViewById(R.id.text_vip_cost)).getText().toString());
        // Left unanswered for 30 seconds, the invite answers 0 by itself and closes.
        idle(30);
        assertEquals(0, luna.next("vipResponse", "uuid", myNo).getInt("ans"));
        assertFalse(invite.isShowing());
        tap(dialogSaying(string(R.string.romm_streamer_invite_cancel)), R.id.dialog_button_ok);

        luna.send("vipResponse", "uuid", myNo);
        // Waits for a new invite dialog, not the expired one, which is still the latest until
        // then.
        until(() -> ShadowDialog.getLatestDialog() != invite && ShadowDialog.getLatestDialog().findViewById(R.id.ask121_confirm) != null);
        tap(ShadowDialog.getLatestDialog(), R.id.ask121_confirm);
        luna.next("vipResponse", "ans", 1);
        untilChat(string(R.string.room_start_private_chat));
        // Accepting costs the 120 price: 500 - 120 = 380.
        assertEquals(380, server().points(account));
    }

    @Test
    public void followFromTheRoomAndSubtitlesOnAndOff() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        click(R.id.action_trace_btn);
        tap(dialogSaying(string(R.string.follow_anchor_quest)), R.id.dialog_button_ok);
        untilChat(string(R.string.follow_anchor));
        // The follow is also announced to the whole room.
        untilChat(account + " " + string(R.string.chatroom_follow_streamer));
        assertTrue(server().follows(account, 1001));
        click(R.id.action_trace_btn);
        tap(dialogSaying(string(R.string.cancel_follow_anchor_quest)), R.id.dialog_button_ok);
        untilChat(string(R.string.cancel_follow_anchor));
        assertFalse(server().follows(account, 1001));

        click(R.id.rl_streamer_subtitle);
        // While subtitles are on, the button offers to close them.
        until(() -> text(R.id.room_subtitle_text).equals(string(R.string.close_subtitles)));
        luna.send("subtitle", "transcript", "Good evening");
        until(() -> text(R.id.subtitle).equals("Good evening"));
        assertTrue(shown(R.id.subtitle));
        click(R.id.rl_streamer_subtitle);
        until(() -> text(R.id.room_subtitle_text).equals(string(R.string.open_subtitles)));
        assertFalse(shown(R.id.subtitle));
    }

    @Test
    public void diceGameRollsForTheWholeRoom() throws Exception {
        Peer mira = streamer(1002, 4);
        enter(1002, 500);
        // This streamer's room starts in the private-chat mode on entry.
        untilChat(string(R.string.room_start_private_chat));
        click(R.id.rl_dice_game);
        fragment("roomDiceFragment").getView().findViewById(R.id.dice_game1).performClick();
        // The streamer side receives the three rolled values, checked in the chat below.
        JSONArray dice = mira.next("game", "nick", account).getJSONArray("point");
        untilChat(account + " " + string(R.string.dice_rolling));
        assertTrue(shown(R.id.dice_rolling));
        // The result shows only after the rolling animation's seconds.
        idle(6);
        untilChat(account + "," + dice.getInt(0) + "," + dice.getInt(1) + "," + dice.getInt(2));
        assertFalse(shown(R.id.dice_rolling));
    }

    @Test
    public void redEnvelopeTappedGivesItsShareOrNothing() throws Exception {
        Peer luna = streamer(1001, 1);
        View envelope = enter(1001, 500).findViewById(R.id.red_envelope);
        // One share of 100 points: winning takes 500 to 600.
        luna.send("envelope", "points", 100, "shares", 1);
        untilChat(string(R.string.envelope_appear));
        assertTrue(shown(R.id.red_envelope));
        envelope.performClick();
        tap(dialogSaying(string(R.string.envelope_win, "100")), R.id.dialog_button_ok);
        assertFalse(shown(R.id.red_envelope));
        assertEquals(600, server().points(account));

        // An empty envelope gives nothing; the balance stays at 600.
        luna.send("envelope", "points", 0, "shares", 1);
        until(() -> shown(R.id.red_envelope));
        envelope.performClick();
        dialogSaying(string(R.string.envelope_lose));
        assertEquals(600, server().points(account));
    }

    @Test
    public void toyTimerCountsDownAndTheBarDrivesTheToy() throws Exception {
        Peer luna = streamer(1001, 1);
        StreamRoomActivity activity = enter(1001, 500);
        // A 30-second toy session; the panel counts down from 30 and hides once it runs out.
        luna.send("TimeModeInit", "uuid", myNo, "time", 30);
        luna.next("ToyConnected", "uuid", myNo);
        luna.next("vdata", "v", 5);
        assertTrue(shown(R.id.toy_timer_panel));
        until(() -> Integer.parseInt(text(R.id.toy_timer_text)) < 30);

        View bar = activity.findViewById(R.id.toy_timer_seek_bar);
        // The bar needs a laid-out height before a touch at half of it means anything.
        until(() -> bar.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 0, 0));
        // After the touch the level sent to the toy is 20, up from the initial 5.
        luna.next("vdata", "v", 20);
        idle(30);
        assertFalse(shown(R.id.toy_timer_panel));
    }

    @Test
    public void aGuardMutesAndWithdrawsAViewer() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        // The nick carries this viewer's number so accounts differ between runs.
        String bob = "bob" + myNo;
        Peer bobs = viewer(1001, bob);
        bobs.send("talk", "msg", "spam spam");
        untilChat("spam spam");
        // The member list button appears only once the streamer makes this viewer a guard.
        assertFalse(shown(R.id.rl_members));
        luna.send("ViewerGuard", "uuid", myNo, "guard", 1);
        until(() -> shown(R.id.rl_members));

        click(R.id.rl_members);
        ListView members = fragment("roomMemberFragment").getView().findViewById(R.id.room_member_list);
        memberButton(members, bob, R.id.member_mute).performClick();
        tap(dialogSaying(string(R.string.room_mute_user, bob)), R.id.dialog_button_ok);
        int bobNo = server().userNo(bob);
        // Muting sends canTalk 0 for the muted viewer.
        assertEquals(0, luna.next("TalkStatus", "viewer_uuid", bobNo).getInt("canTalk"));
        until(() -> ((TextView) memberButton(members, bob, R.id.member_mute)).getText().toString().equals(string(R.string.room_member_unmute)));
        // Wall-clock wait, not looper time; the "muted" reply to the next message is expected only
        // after it.
        Thread.sleep(2100);
        bobs.send("talk", "msg", "still here");
        bobs.next("sysMsg", "msg", "You have been muted");

        memberButton(members, bob, R.id.member_withdraw).performClick();
        tap(dialogSaying(string(R.string.recycle_somebody_message, bob)), R.id.dialog_button_ok);
        luna.next("withdraw", "viewer_uuid", bobNo);
        // Withdrawing a viewer also removes that viewer's lines from the chat.
        until(() -> chat().stream().noneMatch(l -> l.contains("spam spam")));
    }

    /**
     * Rows are rebuilt on each call, so a button read after the list changes reflects the current
     * state.
     */
    private static View memberButton(ListView members, String nick, int button) {
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View row = members.getAdapter().getView(i, null, members);
            if (((TextView) row.findViewById(R.id.member_nick)).getText().toString().equals(nick)) {
                return row.findViewById(button);
            }
        }
        throw new AssertionError("no member " + nick);
    }
}
