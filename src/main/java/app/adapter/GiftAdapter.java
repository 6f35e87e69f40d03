/*
 * Shows purchasable gifts as grid cells with an icon and a price, and turns a tap on a cell into a
 * confirmation dialog that sends the chosen gift to the current room. getView binds each cell
 * through giftView and attaches a click listener that opens showSendGiftDialog. The dialog's OK
 * button passes the gift, the room id and the typed message to ApiClient.sendGift together with
 * this adapter. onSendSuccess and onSendFailure forward their message to the GiftListDialog given
 * at construction.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;

import app.dialog.GiftListDialog;
import darkforest.api.ApiClient;
import data.GiftItem;

import java.util.List;

public class GiftAdapter extends BaseAdapter {

    private Context context;
    private List items;
    private int roomId;

    /**
     * Receives send results and supplies the context that the confirmation dialog is built on.
     */
    private GiftListDialog sendListener;
    public GiftAdapter(Context context, List items, int roomId, GiftListDialog sendListener) {
        this.context = context;
        this.items = items;
        this.roomId = roomId;
        this.sendListener = sendListener;
    }

    /**
     * These static accessors let the anonymous click listeners reach the adapter's context and
     * room id.
     */
    static Context getContext(GiftAdapter adapter) {
        return adapter.context;
    }

    static int getRoomId(GiftAdapter adapter) {
        return adapter.roomId;
    }

    public void showSendGiftDialog(String text, GiftItem gift) {
        // The dialog is built on the listener's context, not the adapter's, and uses the
        // RoomDialog style.
        final Dialog dialog = new Dialog(sendListener.getContext(), R.style.RoomDialog);
        // The message field starts empty. OK reads whatever the user has typed at the moment of
        // the click.
        final EditText input = askSendGift(dialog, text, "");
        Button buttonOk = (Button) dialog.findViewById(R.id.dialog_button_ok);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("qqqqqq", input.getText().toString());
                ApiClient.sendGift(getContext(GiftAdapter.this), gift, getRoomId(GiftAdapter.this), input.getText().toString(), GiftAdapter.this);
                // The dialog closes as soon as sendGift returns.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fills a dialog_ask_send_gift confirmation: the text, the message input holding message and a
     * cancel that closes it; returns the input, whose text the caller's OK button sends.
     */
    static EditText askSendGift(final Dialog dialog, String text, String message) {
        // The dialog is not cancelable, so back presses and outside touches leave it open. Only
        // its cancel button or the caller's own button closes it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_ask_send_gift);
        ((TextView) dialog.findViewById(R.id.textView1)).setText(text);
        EditText input = (EditText) dialog.findViewById(R.id.attach_text);
        input.setText(message);
        dialog.findViewById(R.id.dialog_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        return input;
    }

    public void onSendFailure(String msg) {
        sendListener.onSendFailure(msg);
    }

    public void onSendSuccess(String msg) {
        sendListener.onSendSuccess(msg);
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        // indexOf finds the element by equality, so equal duplicates all get the id of the first
        // one.
        return this.items.indexOf(getItem(position));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final GiftItem gift = (GiftItem) getItem(position);
        convertView = giftView(this.context, convertView, gift);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The title is the send_to_anchor string followed by the gift's name and
                    // price. For example, a gift named Rose costing 10 ends in Rose(10p). Any
                    // exception here is swallowed, and no dialog opens.
                    showSendGiftDialog(getContext(GiftAdapter.this).getResources().getString(R.string.send_to_anchor) + gift.getName() + "(" + gift.getPrice() + "p)", gift);
                } catch (Exception e) {
                }

            }
        });
        return convertView;
    }

    /**
     * A gift_grid_style cell (reused when convertView is one) showing the gift's icon and price;
     * the gift grids of the room and of the attach dialog bind their cells with it too.
     */
    static View giftView(Context context, View convertView, GiftItem gift) {
        GiftViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.gift_grid_style, null);
            holder = new GiftViewHolder((ImageView) convertView.findViewById(R.id.gift_img), (TextView) convertView.findViewById(R.id.gift_content));
            convertView.setTag(holder);
        } else {
            holder = (GiftViewHolder) convertView.getTag();
        }

        // The price is turned into text by concatenation because setText with an int would be read
        // as a string resource id.
        holder.content.setText("" + gift.getPrice());
        // Glide loads the icon on every bind, replacing the image a recycled cell showed.
        Glide.with(context).load(gift.getIconUrl()).into(holder.image);
        return convertView;
    }

    /**
     * Cells report themselves as disabled to the adapter view. Taps are handled by the listener
     * set on each cell in getView instead.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    private static class GiftViewHolder {
        public TextView content;
        public ImageView image;
        public GiftViewHolder(ImageView image, TextView content) {
            this.image = image;
            this.content = content;
        }
    }
}
