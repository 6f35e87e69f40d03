package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.quareno.darkforest.R;

import app.dialog.AttachGiftDialog;
import darkforest.api.ApiClient;
import data.GiftItem;

import java.util.List;

/**
 * The gifts that can carry a refused message (code 39 formessage=1). A gift asks for
 * confirmation, with the kept message editable, then sends gift and message (code 38).
 */
public class GiftGridAdapter extends BaseAdapter {

    private Context context;
    private List gifts;
    private int partnerNo;
    private AttachGiftDialog dialog;
    private String message;

    public GiftGridAdapter(Context context, List gifts, int partnerNo, AttachGiftDialog dialog, String message) {
        this.context = context;
        this.gifts = gifts;
        this.partnerNo = partnerNo;
        this.dialog = dialog;
        this.message = message;
    }

    static Context getContext(GiftGridAdapter adapter) {
        return adapter.context;
    }

    static int getPartnerNo(GiftGridAdapter adapter) {
        return adapter.partnerNo;
    }

    /**
     * Builds the confirm on the attach dialog's activity; text is the prompt and the kept message
     * fills the editable field.
     */
    public void showSendGiftDialog(String text, final GiftItem gift) {
        final Dialog confirm = new Dialog(dialog.getActivity(), R.style.RoomDialog);
        final EditText input = GiftAdapter.askSendGift(confirm, text, message);
        confirm.findViewById(R.id.dialog_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever the field holds at the moment of the tap, so the member's edits
                // replace the kept message; this adapter gets the outcome.
                ApiClient.sendGiftWithCallback(getContext(GiftGridAdapter.this), gift, getPartnerNo(GiftGridAdapter.this), input.getText().toString(), GiftGridAdapter.this);
                // Closed as soon as the send starts; the result arrives later through
                // onSendSuccess or onSendFailure.
                confirm.dismiss();
            }
        });
        confirm.show();
    }

    /**
     * The gift and its message went through; name is the gift's name.
     */
    public void onSendSuccess(String name) {
        dialog.onSendSuccess(name);
    }

    /**
     * The server refused (e.g. not enough points); err is its message.
     */
    public void onSendFailure(String err) {
        dialog.onSendFailure(err);
    }

    public void setGifts(List gifts) {
        this.gifts = gifts;
        notifyDataSetChanged();
    }

    public int getCount() {
        // gifts must not be null: the size is read without a check.
        return this.gifts.size();
    }

    public Object getItem(int position) {
        return this.gifts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final GiftItem gift = (GiftItem) getItem(position);
        // GiftAdapter.giftView builds or reuses the cell; the click listener is set again on each
        // bind, so a recycled cell acts on the gift it now shows.
        convertView = GiftAdapter.giftView(this.context, convertView, gift);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prompt is the send_to_anchor text, then the name and price, e.g. a gift
                // named Rose at 10 points adds "Rose(10p)".
                showSendGiftDialog(getContext(GiftGridAdapter.this).getResources().getString(R.string.send_to_anchor) + gift.getName() + "(" + gift.getPrice() + "p)", gift);
            }
        });
        return convertView;
    }
}
