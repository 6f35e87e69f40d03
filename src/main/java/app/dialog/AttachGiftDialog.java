/*
 * Shows a bottom sheet of gifts that can be attached to a message and reports the result of
 * sending one. Before it is shown, the caller sets the partner number, message and limit, plus a
 * host activity. The view fills its title from the limit, builds a GiftGridAdapter around an empty
 * list and asks ApiClient.loadMessageGifts to fill it. The adapter calls back onSendSuccess or
 * onSendFailure. Either one notifies whichever host is set and then removes the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import app.adapter.GiftGridAdapter;
import darkforest.api.ApiClient;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MessageDetailActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import java.util.ArrayList;

/**
 * Bottom sheet for attaching a gift to a message, titled with the message limit and listing gifts
 * that can carry the kept message.
 */
public class AttachGiftDialog extends DialogFragment {

    /**
     * The partner, message and limit fields are plain values copied in by the setters; they are
     * read once, in onCreateView.
     */
    private GridView giftGrid;
    private int partnerNo;
    private String message;
    private int limit;

    private TextView limitText;

    /**
     * Hosts to notify after a send. Each is checked for null on its own, so zero, one or both can
     * be set.
     */
    private StreamerMainActivity streamerMainActivity;
    private MessageDetailActivity messageDetailActivity;

    public void setMessageDetailActivity(MessageDetailActivity messageDetailActivity) {
        this.messageDetailActivity = messageDetailActivity;
    }

    /**
     * Public so callers can reach the adapter that ApiClient fills; it is null until onCreateView
     * runs.
     */
    public GiftGridAdapter adapter;
    /**
     * Kept so that code inside callbacks can pass the fragment itself to fragment transactions.
     */
    private AttachGiftDialog self = this;


    public void setMessage(String message) {
        this.message = message;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPartnerNo(int partnerNo) {
        this.partnerNo = partnerNo;
    }



    /**
     * Called with an error text when sending fails. The error goes to the host's confirmation
     * dialog, and then the fragment is removed. getActivity() must still return the activity at
     * this point, or the removal throws.
     */
    public void onSendFailure(String err){
        if(streamerMainActivity != null) streamerMainActivity.showGiftConfirm(err);
        if(messageDetailActivity != null) messageDetailActivity.showConfirmDialog(err);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(self);
        transaction.commit();
    }

    /**
     * On success the host shows the gift name, and the message screen also reloads its messages.
     * The dialog is then removed in the same way as after a failure.
     */
    public void onSendSuccess(String name){
        if(streamerMainActivity != null) streamerMainActivity.showGiftNotice(name);
        if(messageDetailActivity != null){
            messageDetailActivity.showGiftPrompt(name);
            messageDetailActivity.refreshMessages();
        }
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(self);
        transaction.commit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window background is made transparent before inflating; onStart sets it again once
        // the window is laid out.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.fragment_attach_gift_list, container);
        limitText = rootView.findViewById(R.id.gift_box_title_text);

        // The limit is turned into a string by concatenation and passed as the first format
        // argument. For example, a limit of 50 is passed as "50".
        limitText.setText(String.format(getResources().getString(R.string.message_limit_content), "" +limit));
        giftGrid = rootView.findViewById(R.id.gifts_grid);
        // partnerNo, message and limit must be set before the view is created because they are read
        // only here.
        adapter = new GiftGridAdapter(getActivity(), new ArrayList(), partnerNo, self, message);

        giftGrid.setAdapter(adapter);
        // The adapter starts empty and is handed to the loader to fill.
        ApiClient.loadMessageGifts(getActivity(), adapter);
        return rootView;
    }


    /**
     * When the fragment is shown as a dialog, the window is pinned to the bottom edge at full
     * width, and its height wraps the content.
     */
    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog; there is no window to
        // style then.
        if (getDialog() == null) {
            return;
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Keeps the soft keyboard hidden while the sheet is open.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            dialog.getWindow().setAttributes(params);
        }
    }



}
