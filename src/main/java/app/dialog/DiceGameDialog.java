/*
 * Offers two dice games for the stream room that shows it. Each button acts on that room and then
 * removes the dialog, and the close button only removes it. A screen-view event is sent to
 * Firebase Analytics each time the view is created. The second game's button is shown only when
 * the room's boastReady flag is set at that moment.
 */
package app.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamRoomActivity;

public class DiceGameDialog extends DialogFragment {

    private Button diceGame1Button;
    private Button diceGame2Button;
    private ImageView closeButton;
    private StreamRoomActivity streamRoomActivity;
    private FirebaseAnalytics analytics;
    /**
     * Lets the anonymous click listeners pass the fragment itself to transaction.remove, where
     * this would mean the listener.
     */
    private DiceGameDialog self = this;


    public void setStreamRoomActivity(StreamRoomActivity streamRoomActivity) {
        this.streamRoomActivity = streamRoomActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_room_dice, container);
        // The room that shows it, also when the system restores the dialog without setStreamRoomActivity.
        streamRoomActivity = (StreamRoomActivity) getActivity();

        // The event is logged on every view creation, so a dialog rebuilt after a configuration
        // change is counted again.
        analytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "骰子遊戲");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "RoomDiceFragment");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        diceGame1Button = rootView.findViewById(R.id.dice_game1);
        diceGame1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons and the visibility check use the room directly.
                streamRoomActivity.rollDice();
                // The dialog is removed only after rollDice returns, so the room acts first and
                // the sheet closes afterwards.
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(self);
                transaction.commit();
            }
        });

        diceGame2Button = rootView.findViewById(R.id.dice_game2);
        diceGame2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a dice game is already active, a chat message from a string resource is
                // posted, and no second game is started.
                if(streamRoomActivity.diceGameActive){
                    streamRoomActivity.addChatMessage(streamRoomActivity.getResources().getString(R.string.dice_game2_exe), 100,  0, 0 , 0, "", "", "");
                }else{
                    streamRoomActivity.startDiceGame2();
                }
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(self);
                transaction.commit();
            }
        });
        // Visibility is decided once, when the view is built. A later change to boastReady is not
        // reflected while the dialog stays open.
        if(streamRoomActivity.boastReady) diceGame2Button.setVisibility(View.VISIBLE);
        else diceGame2Button.setVisibility(View.GONE);
        closeButton = rootView.findViewById(R.id.close_btn);
        // Closing only removes the fragment and leaves the room untouched.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(self);
                transaction.commit();
            }
        });
        return rootView;
    }
}
