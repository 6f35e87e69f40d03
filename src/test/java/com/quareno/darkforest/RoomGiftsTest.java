package com.quareno.darkforest;

import static com.quareno.darkforest.TestBackend.server;
import static com.quareno.darkforest.TestBackend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.VipRequestDialog;

import com.quareno.darkforest.activity.StreamRoomActivity;

import org.junit.Test;

/** The stream room's paid parts: gifts, the one-to-one request, the paid group show and the free time. */
public class RoomGiftsTest extends RoomTestBase {
    /** The room has the gift list the server sends on entry. */
    private GridView giftPanel() throws Exception {
        click(R.id.img_giftttt);
        GridView gifts = fragment("roomGiftFragment").getView().findViewById(R.id.gifts_grid);
        // The gift list comes from the server on entry and may not be there yet.
        until(() -> gifts.getAdapter().getCount() > 0);
        return gifts;
    }

    @Test
    public void giftWithACountCostsItsPointsAndPlaysForTheRoom() throws Exception {
        Peer luna = streamer(1001, 1);
        // Entered with 500 points.
        StreamRoomActivity activity = enter(1001, 500);
        GridView gifts = giftPanel();
        // The server's room gift list has six entries; index 4 is the toy gift used below.
        assertEquals(6, gifts.getAdapter().getCount());
        tapItem(gifts, 1);
        View value = fragment("giftValueFragment").getView();
        assertEquals("Kiss", ((TextView) value.findViewById(R.id.gift_name)).getText().toString());
        // Picker row 2 is a count of 3; three Kisses make 150, and 500 - 150 leaves 350.
        tapItem((ListView) value.findViewById(R.id.gifts_value_picker), 2);
        assertEquals("150", ((TextView) value.findViewById(R.id.gift_total_price)).getText().toString());
        value.findViewById(R.id.gift_confirm).performClick();
        assertEquals(3, luna.next("broadcastGift", "GiftName", "Kiss").getInt("count"));
        untilChat(string(R.string.room_someone_send_gift, account, "Kiss", "150"));
        fragment("giftFragment");
        // Sending a gift also vibrates the device.
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        until(() -> text(R.id.text_pointttttt).equals("350"));
        assertEquals(350, server().points(account));

        // A toy gift needs a one-to-one show.
        tapItem(giftPanel(), 4);
        // Outside a one-to-one show the toy gift is refused and nothing is charged.
        tap(dialogSaying(string(R.string.room_toy_not_support)), R.id.dialog_button_ok);
        assertEquals(350, server().points(account));
    }

    @Test
    public void oneToOneRequestWaitsThenIsDeclinedOrStartsAndAllowsToyGifts() throws Exception {
        Peer luna = streamer(1001, 1);
        enter(1001, 500);
        click(R.id.rl_invite);
        View ask = fragment("ask121DialogFragment").getView();
        assertEquals(string(R.string.phone_price, "120"), ((TextView) ask.findViewById(R.id.text_vip_cost)).getText().toString());
        ask.findViewById(R.id.ask121_confirm).performClick();
        untilChat(string(R.string.chatroom_waiting_reply));
        luna.next("vipRequire", "uuid", myNo);
        // The streamer declines, so no points are taken.
        luna.send("RejectVIP", "uuid", myNo);
        untilChat(string(R.string.chatroom_reject));

        click(R.id.rl_invite);
        fragment("ask121DialogFragment").getView().findViewById(R.id.ask121_confirm).performClick();
        luna.next("vipRequire", "uuid", myNo);
        luna.send("vipReady", "uuid", myNo);
        untilChat(string(R.string.room_start_private_chat));
        assertEquals(string(R.string.mode_121), text(R.id.room_status));
        // The one-to-one price of 120 is charged on start: 500 - 120 = 380.
        until(() -> text(R.id.text_pointttttt).equals("380"));

        // In the show a toy gift costs its price once, then waits out its seconds.
        tapItem(giftPanel(), 4);
        // Buzz is charged once, 20 points, taking 380 to 360.
        tap(dialogSaying(string(R.string.home_gift, "Buzz", "20")), R.id.dialog_button_ok);
        luna.next("broadcastGift", "GiftName", "Buzz");
        // A second tap while the toy still runs is refused without charge.
        tapItem(giftPanel(), 4);
        untilChat(string(R.string.room_toy_still_work));
        assertEquals(360, server().points(account));

        // Restored by the system after a configuration change, the dialog is made without setRoomActivity.
        new VipRequestDialog().show(room.get().getFragmentManager(), "restored121");
        assertEquals(string(R.string.phone_price, "120"), ((TextView) fragment("restored121").getView().findViewById(R.id.text_vip_cost)).getText().toString());
    }

    @Test
    public void aFreeRoomPastItsFreeTimeTurnsIntoAPaidGroupShow() throws Exception {
        // Zero free seconds makes the free time run out right on entry.
        server().setFreeChatSeconds(0);
        Peer nova = streamer(1003, 8);
        StreamRoomActivity activity = enter(1003, 500);
        untilChat(string(R.string.free_chat_outtime));
        assertTrue(shown(R.id.blurry));
        click(R.id.start_pay_btn);
        tap(dialogSaying(string(R.string.start_pay_text)), R.id.dialog_button_ok);
        assertEquals(1, nova.next("activeMany", "uuid", myNo).getInt("isPay"));
        untilChat(string(R.string.start_pay));
        // Starting the paid group show took 20 of the 500 points.
        assertEquals(480, server().points(account));
        // Fifteen seconds on, the paid room stays open.
        idle(15);
        assertFalse(activity.isFinishing());
        assertEquals(string(R.string.mode_12_many), text(R.id.room_status));
    }

    @Test
    public void aFreeRoomPastItsFreeTimeClosesAndThePageSaysTheShowEnded() throws Exception {
        server().setFreeChatSeconds(0);
        streamer(1003, 8);
        // With 0 points the room cannot switch to paid and closes about 10 seconds after the free
        // time ends.
        StreamRoomActivity activity = enter(1003, 0);
        untilChat(string(R.string.free_chat_outtime));
        idle(10);
        until(activity::isFinishing);
        assertEquals(string(R.string.dialog_chat_over), pageAlert());
    }
}
