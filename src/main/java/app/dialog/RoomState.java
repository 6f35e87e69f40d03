/*
 * Shows the room's members in a dialog anchored to the bottom of the screen. The host calls
 * setActivity and setMembers before showing it, and onCreateView passes both to a MembersAdapter
 * bound to the list view. onStart then restyles the dialog window: full width, content height,
 * fade animation, transparent background and the soft keyboard kept hidden.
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
import android.widget.ListView;

import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamRoomActivity;

import app.adapter.MembersAdapter;

import java.util.List;

public class RoomState extends DialogFragment {

    private ListView memberList;
    private List members;
    public MembersAdapter adapter;
    private RoomState self = this;
    private StreamRoomActivity activity;

    public void setActivity(StreamRoomActivity activity) {
        this.activity = activity;
    }

    public void setMembers(List members) {
        this.members = members;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_members_list, container);
        memberList = view.findViewById(R.id.room_member_list);
        // The members and activity are read only here, so setters called after the view exists do
        // not reach this adapter, which stays reachable through the public field.
        adapter = new MembersAdapter(getActivity(), members, activity);
        memberList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Window settings are applied in onStart because the dialog's window exists by then.
            // When the fragment is not shown as a dialog, getDialog() returns null and nothing is
            // styled.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // The attributes are read back after setLayout, so adding the keyboard flag keeps the
            // width and height just set.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            dialog.getWindow().setAttributes(params);
        }
    }

}
