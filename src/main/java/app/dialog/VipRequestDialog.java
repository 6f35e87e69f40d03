/*
 * Confirms a VIP request inside a stream room. It shows a price taken from the room activity. On
 * confirm it sends a vipRequire message over the shared web socket, posts an invitation notice to
 * the chat, and copies the audio and camera switch states into the room activity before removing
 * itself. Close removes the dialog without sending anything.
 */
package app.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamRoomActivity;

import config.AppConstants;

public class VipRequestDialog extends DialogFragment {

    private VipRequestDialog self = this;

    private StreamRoomActivity roomActivity;

    private ImageView closeBtn;

    private Button confirmBtn;

    private SwitchCompat audioSwitch;

    private SwitchCompat camSwitch;

    private TextView priceText;

    public void setRoomActivity(StreamRoomActivity roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a StreamRoomActivity, because the cast below throws ClassCastException
        // otherwise. The transparent background lets the layout's own shape show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The room that shows it, also when the system restores the dialog without setRoomActivity.
        roomActivity = (StreamRoomActivity) getActivity();
        View mainView = inflater.inflate(R.layout.fragment_ask121_dialog,container);
        closeBtn = mainView.findViewById(R.id.close_btn);
        camSwitch = mainView.findViewById(R.id.room_member_cam);
        audioSwitch = mainView.findViewById(R.id.room_member_audio);
        priceText = mainView.findViewById(R.id.text_vip_cost);
        // Fills the price string from roomActivity.brightnessLevel.
        priceText.setText(String.format(getResources().getString(R.string.phone_price), roomActivity.brightnessLevel+""));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });

        confirmBtn = mainView.findViewById(R.id.ask121_confirm);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message carries only its code; neither the price nor the switch states are
                // sent.
                AppConstants.getWebSocket().send("{\"code\":\"vipRequire\"}");
                roomActivity.addChatMessage(getResources().getString(R.string.chatroom_have_invite), 100, 0, 0, 0, "", "", "");
                // The switch states reach the activity only on confirm; closing instead leaves the
                // activity's earlier audioEnabled and isCamEnabled values unchanged.
                roomActivity.audioEnabled = audioSwitch.isChecked();
                roomActivity.isCamEnabled = camSwitch.isChecked();
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        return mainView;
    }
}
