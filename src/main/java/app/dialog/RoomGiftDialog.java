/*
 * Shows a bottom sheet of gifts for a stream room. The caller supplies the full gift list and the
 * room before showing it. The view builds a filtered copy of the list, but it uses that copy only
 * while StreamRoomActivity.inCall is set. Otherwise the full list is shown. Destroying the dialog
 * clears the room's static isGiftOpen flag.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;

import app.adapter.StreamGiftAdapter;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamRoomActivity;
import data.GiftItem;

import java.util.ArrayList;
import java.util.List;

public class RoomGiftDialog extends DialogFragment {

    /**
     * Must be set before onCreateView, because the filter loop reads its size and would throw on
     * null.
     */
    private List gifts;
    private List filteredGifts;
    private GridView giftGrid;
    /**
     * Public so that callers can reach it; it is null until onCreateView runs.
     */
    public StreamGiftAdapter adapter;
    private RoomGiftDialog self = this;
    private StreamRoomActivity streamRoomActivity;


    public void setGifts(List gifts) {
        this.gifts = gifts;
    }

    public void setStreamRoomActivity(StreamRoomActivity streamRoomActivity) {
        this.streamRoomActivity = streamRoomActivity;
    }

    /**
     * Hands the new list to the adapter as given, without the filtering done at creation. It can
     * only be called after the view exists, since adapter is null before that.
     */
    public void updateGifts(List gifts){
        adapter.setGifts(gifts);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift_list, container);
        giftGrid = rootView.findViewById(R.id.gifts_grid);
        filteredGifts = new ArrayList();
        // Gifts below 900000 are always listed, the others only when they qualify
        for(int i=0; i < gifts.size(); i++){
            if(((GiftItem)gifts.get(i)).getGiftId() < 900000){
                filteredGifts.add(gifts.get(i));
            }else{
                // A gift whose minimum is at least the room's countdownValue is listed. Otherwise
                // it is listed only when its status is 1. For example, with a countdown of 30, a
                // minimum of 50 is kept, while a minimum of 20 is kept only with status 1.
                if( ((GiftItem)gifts.get(i)).getMinValue() >= streamRoomActivity.countdownValue){
                    filteredGifts.add(gifts.get(i));
                }
                else if(((GiftItem)gifts.get(i)).getStatus() == 1){
                    filteredGifts.add(gifts.get(i));
                }
            }
        }
        // inCall is a static flag read once here, so the choice between the two lists is fixed for
        // this view.
        if(StreamRoomActivity.inCall) adapter = new StreamGiftAdapter(getActivity(), filteredGifts, streamRoomActivity, self);
        else adapter = new StreamGiftAdapter(getActivity(), gifts, streamRoomActivity, self);
        giftGrid.setAdapter(adapter);
        return rootView;
    }


    /**
     * Resets the room's static flag whenever the fragment is destroyed, whatever way it was
     * closed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        StreamRoomActivity.isGiftOpen = false;
    }


    /**
     * Places the window at the bottom, full width and wrapping its content, with a transparent
     * background, and keeps the soft keyboard hidden.
     */
    @Override
    public void onStart() {
        super.onStart();
        // There is no window to style when the fragment is not shown as a dialog.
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
