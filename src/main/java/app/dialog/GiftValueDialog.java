/*
 * Lets a viewer pick how many of one gift to send, from 1 to 10, on a wheel picker. It shows the
 * unit price and the running total. On confirm it either sends a SendGift message over the shared
 * web socket or, while the room countdown is non-zero, posts a chat notice instead. Either way it
 * then closes both the gift panel and itself. Call setGift before the view is created, and
 * setGiftPanel and setRoomActivity before confirm is pressed.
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

import com.aigestudio.wheelpicker.WheelPicker;
import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamRoomActivity;

import data.GiftItem;
import config.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class GiftValueDialog extends DialogFragment {

    private ImageView closeBtn;

    private GiftValueDialog self = this;

    private ImageView giftIcon;

    private TextView giftPrice;

    private TextView giftName;

    private TextView giftValue;

    private TextView giftTotalPrice;

    private GiftItem gift;

    private RoomGiftDialog giftPanel;

    private StreamRoomActivity roomActivity;

    private WheelPicker valuePicker;

    /**
     * Holds the count strings "1" to "10" in picker order, so picker position p maps to count p+1.
     */
    List values = new ArrayList();

    private Button confirmBtn;

    public void setGift(GiftItem gift) {
        this.gift = gift;
    }

    /**
     * Only usable after onCreateView, because giftValue is assigned there.
     */
    public void setGiftValue(String gv){
        giftValue.setText(gv);
    }

    public void setGiftPanel(RoomGiftDialog giftPanel) {
        this.giftPanel = giftPanel;
    }

    public void setRoomActivity(StreamRoomActivity roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View mainView = inflater.inflate(R.layout.fragment_gift_value_dialog,container);
        closeBtn = mainView.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        giftIcon = mainView.findViewById(R.id.gift_icon);
        giftPrice = mainView.findViewById(R.id.gift_price);
        giftTotalPrice = mainView.findViewById(R.id.gift_total_price);
        giftValue = mainView.findViewById(R.id.gift_value);
        giftName = mainView.findViewById(R.id.gift_name);
        Glide.with(getActivity()).load(gift.getIconUrl()).into(giftIcon);
        giftPrice.setText(gift.getPrice()+"");
        giftName.setText(gift.getName());
        giftValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the count only reveals the picker; nothing in this class hides it again.
                valuePicker.setVisibility(View.VISIBLE);
            }
        });
        confirmBtn = mainView.findViewById(R.id.gift_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A gift is sent only when countdownSeconds is 0; otherwise the
                // room_toy_still_work notice is added to the chat with type 100.
                if (roomActivity.countdownSeconds == 0) {
                    // The JSON is built by concatenation, and the count string is inserted
                    // unquoted, so it becomes a JSON number. For example, index 3 with "5"
                    // selected yields {"code":"SendGift","giftIndex":3, "count": 5}.
                    AppConstants.getWebSocket().send("{\"code\":\"SendGift\",\"giftIndex\":" + gift.getIndex() + ", \"count\": " + values.get(valuePicker.getCurrentItemPosition()) + "}");
                } else {
                    roomActivity.addChatMessage(getResources().getString(R.string.room_toy_still_work), 100, 0, 0, 0, "", "", "");
                }
                // Both windows close whichever branch ran above.
                giftPanel.dismiss();
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        values.add("1");
        values.add("2");
        values.add("3");
        values.add("4");
        values.add("5");
        values.add("6");
        values.add("7");
        values.add("8");
        values.add("9");
        values.add("10");
        valuePicker = mainView.findViewById(R.id.gifts_value_picker);
        valuePicker.setData(values);
        // The initial total uses the first entry, for example "1" times a price of 20 gives "20".
        giftTotalPrice.setText(""+Integer.parseInt((String) values.get(0)) * gift.getPrice());

        valuePicker.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                setGiftValue((String) values.get(position));
                // Each selection updates the count label and the total. For example, position 2
                // gives "3", and with a price of 20 the total shows "60".
                giftTotalPrice.setText(""+Integer.parseInt((String) values.get(position)) * gift.getPrice());
            }
        });

        return mainView;
    }
}
