package com.quareno.darkforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.firebase.messaging.RemoteMessage;
import com.quareno.darkforest.activity.ChargeWebActivity;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.MessageDetailActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;
import com.quareno.darkforest.services.MyFirebaseMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.AttachGiftDialog;
import app.dialog.GiftAnimDialog;
import config.AppConstants;
import darkforest.api.ApiClient;
import server.BackendServer;

/** Issue 11: private conversations, sending, the message quota with gifts, notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** A new account signed in through the login screen; returns the main screen it opens. */
    static MainActivity signIn(String account) throws Exception {
        // Every call adds a new account to the shared server; the password here must match the one
        // passed to TestBackend.signIn below.
        BackendServer server = TestBackend.server();
        // The permission screen is built only when no instance exists yet, so later sign-ins in
        // the same run reuse it.
        if (PermisssionRequestActivity.getInstance() == null) {
            Robolectric.buildActivity(PermisssionRequestActivity.class).setup();
        }
        server.addUser(account, "pw123456", "Nick " + account, account + "@example.com");
        return Robolectric.buildActivity(MainActivity.class, TestBackend.signIn(account, "pw123456")).setup().get();
    }

    /** The conversation screen as a streamer page opens it, once its history (code 1601) has arrived. */
    static ActivityController<MessageDetailActivity> open(Intent intent) throws Exception {
        ActivityController<MessageDetailActivity> controller = Robolectric.buildActivity(MessageDetailActivity.class, intent);
        // The list is captured before setup so the wait below compares identity: the arrival of
        // the history replaces the list, which counts even when the history is empty.
        final MessageDetailActivity chat = controller.get();
        final List first = chat.messages;
        controller.setup();
        TestBackend.until(() -> chat.messages != first);
        return controller;
    }

    static Intent toStreamer(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra("mess_from_type", "member").putExtra("mess_to_no", id).putExtra("nick", "S" + id);
    }

    static void send(MessageDetailActivity chat, String text) {
        chat.messageInput.setText(text);
        chat.sendButton.performClick();
    }

    /** The texts of the conversation's rows as shown ("L: " the streamer's side, "R: " the member's). */
    static String rows(MessageDetailActivity chat) {
        ListView list = chat.findViewById(R.id.message_listview);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds a fresh row for each index, so the text is read from the
            // adapter whatever the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            // The side is read from which panel is visible, not from the data.
            boolean right = row.findViewById(R.id.message_detail_right_panel).getVisibility() == View.VISIBLE;
            rows.append(right ? "R: " : "L: ").append(((TextView) row.findViewById(right ? R.id.message_detail_right_text
                    : R.id.message_detail_left_text)).getText()).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void conversationOpensFromTheMessagesTab() throws Exception {
        final MainActivity main = signIn("m11talk");
        // The markup is expected to be stripped: the row and the copied text both read "Hello from
        // Luna".
        TestBackend.server().streamerMessage(1001, "m11talk", "Hello from <b>Luna</b>");
        ((BottomNavigationBar) main.findViewById(R.id.bnve)).selectTab(2);
        final RecyclerView inbox = main.findViewById(R.id.message_recycle);
        TestBackend.until(() -> inbox.getChildCount() > 0);
        inbox.getChildAt(0).performClick();
        Intent intent = TestBackend.started(main, MessageDetailActivity.class);

        MessageDetailActivity chat = open(intent).get();
        assertEquals("Luna", chat.usernameTitle.getText().toString());
        assertEquals("L: Hello from Luna\n", rows(chat));
        final ListView list = chat.findViewById(R.id.message_listview);
        // The long click and the date header need rows laid out, not only adapter data.
        TestBackend.until(() -> list.getChildCount() > 0);
        assertEquals("Today", chat.talkDateView.getText().toString());

        list.getChildAt(0).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello from Luna", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendMessageFromTheStreamerPage() throws Exception {
        MainActivity main = signIn("m11send");
        final StreamerMainActivity page = Robolectric.buildActivity(StreamerMainActivity.class,
                new Intent(main, StreamerMainActivity.class).putExtra("selectSteamerId", "1002")).setup().get();
        // The button is clicked repeatedly until an activity starts, because the page may not be
        // ready before its data arrives.
        TestBackend.until(() -> {
            page.findViewById(R.id.action_sms_btn).performClick();
            return shadowOf(page).peekNextStartedActivity() != null;
        });
        Intent talk = TestBackend.started(page, MessageDetailActivity.class);
        assertEquals("Mira", talk.getStringExtra("nick"));
        assertEquals(1002, talk.getIntExtra("mess_to_no", 0));
        assertFalse(talk.getStringExtra("messageCode").isEmpty());
        final MessageDetailActivity chat = open(talk).get();
        assertEquals("", rows(chat));

        chat.stickyButton.performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.emoji_panel).getVisibility());
        GridView emojis = chat.findViewById(R.id.emoji_grid);
        emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
        chat.messageInput.append("hi");
        // The emoji is one surrogate pair, two UTF-16 chars, so with "hi" the counter reads 4, not
        // 3.
        assertEquals("\uD83D\uDE00hi", chat.messageInput.getText().toString());
        assertEquals("4/200", chat.textLimitView.getText().toString());

        chat.sendButton.performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.emoji_panel).getVisibility());
        TestBackend.until(() -> rows(chat).equals("R: \uD83D\uDE00hi\n"));
        assertEquals("[member: \uD83D\uDE00hi]", TestBackend.server().messages("m11send", 1002).toString());
        assertEquals("", chat.messageInput.getText().toString());

        // Whitespace-only text is refused with an alert, and the server still holds just the one
        // message.
        send(chat, " \n ");
        assertEquals("Please fill in every field.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, TestBackend.server().messages("m11send", 1002).size());
    }

    /**
     * Past the free messages the server refuses with "second": the gift list opens with the message
     * kept; without points the charge offer comes, with points gift and message go through together.
     */
    @Test
    public void usedUpQuotaSendsTheMessageWithAGift() throws Exception {
        signIn("m11gift");
        final BackendServer server = TestBackend.server();
        final MessageDetailActivity chat = open(toStreamer(1003)).get();
        // Three free messages, each awaited before the next so sends never overlap; the expected
        // rows are computed before sending.
        for (int i = 1; i <= 3; i++) {
            send(chat, "free " + i);
            final String shown = rows(chat) + "R: free " + i + "\n";
            TestBackend.until(() -> rows(chat).equals(shown));
        }
        // The fourth message is past the free quota.
        send(chat, "one more");
        AttachGiftDialog gifts = attachDialog(chat);
        assertEquals("one more", chat.messageInput.getText().toString());
        assertTrue(((TextView) gifts.getView().findViewById(R.id.gift_box_title_text)).getText().toString()
                .matches("Your free messages are used up; they renew in \\d+ seconds\\..*"));
        Dialog confirm = pickFirstGift(gifts);
        assertEquals("one more", ((EditText) confirm.findViewById(R.id.attach_text)).getText().toString());
        confirm.findViewById(R.id.dialog_button_ok).performClick();

        TestBackend.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not enough points", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.started(chat, ChargeWebActivity.class);

        // 25 points credited minus Rose's 10 leaves 15, which the wait below checks.
        server.creditPoints("m11gift", 25);
        chat.sendButton.performClick();
        pickFirstGift(attachDialog(chat)).findViewById(R.id.dialog_button_ok).performClick();
        TestBackend.until(() -> server.points("m11gift") == 15 && rows(chat).endsWith("R: one more\n"));
        // Index 3 is the fourth stored message, after the three free ones; the gift price is
        // prefixed to the text.
        assertEquals("member: *-Gift-Msg-10*one more", server.messages("m11gift", 1003).get(3));
        // The gift animation takes the same "giftFragment" tag the gift list used.
        TestBackend.until(() -> chat.getFragmentManager().findFragmentByTag("giftFragment") instanceof GiftAnimDialog);
    }

    static AttachGiftDialog attachDialog(final MessageDetailActivity chat) throws Exception {
        // The gift list arrives asynchronously, so the dialog alone is not enough; its adapter
        // must be filled too.
        TestBackend.until(() -> chat.getFragmentManager().findFragmentByTag("giftFragment") instanceof AttachGiftDialog
                && ((AttachGiftDialog) chat.getFragmentManager().findFragmentByTag("giftFragment")).adapter.getCount() > 0);
        return (AttachGiftDialog) chat.getFragmentManager().findFragmentByTag("giftFragment");
    }

    /** Taps the first gift the message gift list (code 39 formessage=1) shows: Rose, 10 points. */
    static Dialog pickFirstGift(AttachGiftDialog gifts) {
        GridView grid = gifts.getView().findViewById(R.id.gifts_grid);
        // The message gift list has exactly three entries.
        assertEquals(3, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Send to the streamer: Rose(10p)", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
        return confirm;
    }

    @Test
    public void openingClearsThePartnersNotificationsAndClosesWithoutLogin() throws Exception {
        MainActivity main = signIn("m11note");
        TestBackend.server().streamerMessage(1005, "m11note", "Are you there?");
        String payload = "{\"no\":\"1005\",\"puber_id\":\"1005\"}";
        Map<String, String> data = new HashMap<>();
        data.put("title", "Sora");
        data.put("body", "Are you there?");
        data.put("streamersms", payload);
        // Receiving the push posts one notification and records its id under the partner's number
        // "1005".
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        // A copy of the main intent with the push payload stands for opening the app from the
        // notification; the main screen then starts the conversation.
        ActivityController<MainActivity> fromPush = Robolectric.buildActivity(MainActivity.class,
                new Intent(main.getIntent()).putExtra("streamersms", payload)).setup();
        ActivityController<MessageDetailActivity> controller = open(TestBackend.started(fromPush.get(), MessageDetailActivity.class));
        final MessageDetailActivity chat = controller.get();
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(MyFirebaseMessagingService.pendingNotificationIds.containsKey("1005"));
        TestBackend.until(() -> chat.usernameTitle.getText().toString().equals("Sora"));
        assertEquals("L: Are you there?\n", rows(chat));

        // loginState is static and shared by all tests, so it is reset in finally even when the
        // assertion fails.
        AppConstants.loginState = 1;
        try {
            // Resuming with loginState 1 finishes the screen.
            controller.pause().resume();
            assertTrue(chat.isFinishing());
        } finally {
            AppConstants.loginState = 0;
        }
    }

    @Test
    public void historyRefusedWithoutSessionClosesTheScreen() throws Exception {
        signIn("m11gone");
        // With the cookie cleared the history request is refused, which brings the log-in alert.
        ApiClient.sessionCookie = "";
        final MessageDetailActivity chat = Robolectric.buildActivity(MessageDetailActivity.class, toStreamer(1001)).setup().get();
        TestBackend.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please log in again", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the alert's button is pressed.
        TestBackend.until(chat::isFinishing);
    }
}
