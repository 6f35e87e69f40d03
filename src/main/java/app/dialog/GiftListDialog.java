/*
 * Shows a bottom sheet listing gifts for a streamer and reports the result of sending one. The
 * caller sets the streamer id and a host activity before showing it. The view builds a GiftAdapter
 * around an empty list and asks ApiClient.loadGiftList to fill it. The adapter then calls
 * onSendSuccess or onSendFailure. Both notify whichever host is set and remove the dialog through
 * a fragment transaction.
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

import app.adapter.GiftAdapter;
import darkforest.api.ApiClient;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MessageDetailActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import java.util.ArrayList;

public class GiftListDialog extends DialogFragment {

    private GridView giftGrid;
    private int streamerId;
    /**
     * Hosts to notify after a send. Each is null-checked on its own, so zero, one or both may be
     * set.
     */
    private StreamerMainActivity streamerMainActivity;
    private MessageDetailActivity messageDetailActivity;

    public void setMessageDetailActivity(MessageDetailActivity messageDetailActivity) {
        this.messageDetailActivity = messageDetailActivity;
    }

    /**
     * Public so that callers can reach it; it stays null until onCreateView runs.
     */
    public GiftAdapter adapter;
    private GiftListDialog self = this;


    public void setStreamerId(int streamerId) {
        this.streamerId = streamerId;
    }

    public void setStreamerMainActivity(StreamerMainActivity streamerMainActivity) {
        this.streamerMainActivity = streamerMainActivity;
    }

    /**
     * Routes the error to the host's confirmation dialog, then removes the fragment. getActivity()
     * must still be attached here, or the removal throws.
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
     * Same flow as onSendFailure but routes to the host's notice or prompt instead of a
     * confirmation.
     */
    public void onSendSuccess(String name){
        if(streamerMainActivity != null) streamerMainActivity.showGiftNotice(name);
        if(messageDetailActivity != null) messageDetailActivity.showGiftPrompt(name);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(self);
        transaction.commit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Made transparent before inflating; onStart repeats this once the window is laid out.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View rootView = inflater.inflate(R.layout.fragment_gift_list, container);
        giftGrid = rootView.findViewById(R.id.gifts_grid);
        // streamerId must be set before the view is created, as the adapter receives it here; the
        // list starts empty and is filled when loadGiftList responds.
        adapter = new GiftAdapter(getActivity(), new ArrayList(), streamerId, self);

        giftGrid.setAdapter(adapter);
        ApiClient.loadGiftList(getActivity(), adapter);
        return rootView;
    }


    /**
     * Places the window at the bottom, full width and wrapping its content, and keeps the soft
     * keyboard hidden. Nothing is done when the fragment is not shown as a dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is embedded rather than shown as a dialog.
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
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            dialog.getWindow().setAttributes(params);
        }
    }



}
