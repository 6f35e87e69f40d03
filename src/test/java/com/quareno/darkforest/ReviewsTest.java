package com.quareno.darkforest;

import static com.quareno.darkforest.StreamerPageTest.dialog;
import static com.quareno.darkforest.StreamerPageTest.ok;
import static com.quareno.darkforest.StreamerPageTest.open;
import static com.quareno.darkforest.StreamerPageTest.signInNew;
import static com.quareno.darkforest.StreamerPageTest.str;
import static com.quareno.darkforest.StreamerPageTest.text;
import static com.quareno.darkforest.TestBackend.started;
import static com.quareno.darkforest.TestBackend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import app.dialog.EvaluateDialog;

import com.quareno.darkforest.activity.StreamerEvaluateActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue 10, job 5: a streamer's reviews (StreamerEvaluateActivity, EvaluateDialog). */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {
    /**
     * Returns null when no form is shown: when no reviews are left or none are known.
     */
    static EvaluateDialog write(StreamerEvaluateActivity reviews) {
        reviews.findViewById(R.id.more_btn).performClick();
        // Idling runs the pending fragment transaction so findFragmentByTag can see the form.
        ShadowLooper.idleMainLooper();
        return (EvaluateDialog) reviews.getFragmentManager().findFragmentByTag("evaluateFragment");
    }

    @Test
    public void reviewsListWriteOneThenNoneLeft() throws Exception {
        signInNew();
        StreamerMainActivity page = open(1003).get();
        page.findViewById(R.id.action_rank_btn).performClick();
        Intent intent = started(page, StreamerEvaluateActivity.class);
        assertEquals(1003, intent.getIntExtra("no", 0));
        StreamerEvaluateActivity reviews = Robolectric.buildActivity(StreamerEvaluateActivity.class, intent).setup().get();
        ListView list = reviews.findViewById(R.id.evaluate_list);
        // Both the list and the dismissed progress dialog are awaited; the count can fill before
        // loading ends.
        until(() -> list.getAdapter().getCount() >= 2 && !reviews.progressDialog.isShowing());
        int before = list.getAdapter().getCount();
        assertEquals("Nova", text(reviews, R.id.streamer_nick));
        // Two reviews left, both spent by the "all" checkbox below.
        assertEquals("2", text(reviews, R.id.eva_remaining));

        // A score with "all my reviews": both left are used at once.
        EvaluateDialog form = write(reviews);
        ((EditText) form.getView().findViewById(R.id.eva_value_edt)).setText("9");
        ((EditText) form.getView().findViewById(R.id.eva_command_edt)).setText("Sweet songs");
        ((CheckBox) form.getView().findViewById(R.id.eva_use_all_time)).setChecked(true);
        // One submission with the box checked adds a single row and takes "remaining" from 2 to 0.
        form.getView().findViewById(R.id.eva_send_btn).performClick();
        until(() -> list.getAdapter().getCount() == before + 1 && text(reviews, R.id.eva_remaining).equals("0"));
        // A successful send removes the form.
        assertNull(reviews.getFragmentManager().findFragmentByTag("evaluateFragment"));

        // None left: an alert instead of the form.
        assertNull(write(reviews));
        ok(dialog(str(R.string.dialog_no_eva_times)));
    }

    @Test
    public void offlineNoQuotaArrivesAndTheButtonDoesNothing() throws Exception {
        signInNew();
        // A null active network means offline, so no quota comes from the server.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamerEvaluateActivity.class)
                .putExtra("no", 1003).putExtra("nick", "Nova").putExtra("evaTimes", 2);
        StreamerEvaluateActivity reviews = Robolectric.buildActivity(StreamerEvaluateActivity.class, intent).setup().get();
        // The evaTimes of 2 in the intent alone does not open the form.
        assertNull(write(reviews));
    }

    @Test
    public void scoreMustBeOneToTenAndNoReviewsShowsTheirTextUntilTheFirst() throws Exception {
        signInNew();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamerEvaluateActivity.class)
                .putExtra("no", 1006).putExtra("nick", "Yuki").putExtra("evaTimes", 2);
        StreamerEvaluateActivity reviews = Robolectric.buildActivity(StreamerEvaluateActivity.class, intent).setup().get();
        until(() -> !reviews.progressDialog.isShowing());
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.no_eva_text).getVisibility());
        assertEquals(View.GONE, reviews.findViewById(R.id.evaluate_list).getVisibility());

        EvaluateDialog form = write(reviews);
        EditText score = form.getView().findViewById(R.id.eva_value_edt);
        // Out of range, a leading zero and a non-digit are all refused by the field; "typed" names
        // the failing input.
        for (String typed : new String[]{"11", "0", "05", "x"}) {
            score.setText(typed);
            assertEquals(typed, "", score.getText().toString());
        }
        score.setText("10");
        assertEquals("10", score.getText().toString());
        // An empty score is refused with an alert, and the empty text stays in place of the list.
        score.setText("");
        form.getView().findViewById(R.id.eva_send_btn).performClick();
        ok(dialog(str(R.string.no_eva_score)));
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.no_eva_text).getVisibility());

        // the first review shows the list in place of the empty text
        score.setText("6");
        ((EditText) form.getView().findViewById(R.id.eva_command_edt)).setText("Shy at first, then charming");
        form.getView().findViewById(R.id.eva_send_btn).performClick();
        ListView list = reviews.findViewById(R.id.evaluate_list);
        // The first review swaps the empty text for the list.
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, reviews.findViewById(R.id.no_eva_text).getVisibility());
    }
}
