package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quareno.darkforest.activity.StreamRoomActivity;

import app.dialog.GiftValueDialog;
import app.dialog.RoomGiftDialog;
import data.GiftItem;

import java.util.List;

/**
 * The room's gift grid. A toy gift (id 900000 and up, whose price is its seconds) goes to the
 * room's confirm with its cooldown; any other gift opens the count picker (GiftValueDialog).
 */
public class StreamGiftAdapter extends BaseAdapter {

    /**
     * Set when a toy gift's confirm is opened; the room clears it each time the gift panel opens.
     */
    public static boolean toyVisible = false;

    private Context context;
    private List gifts;
    private StreamRoomActivity activity;
    private RoomGiftDialog giftDialog;

    public StreamGiftAdapter(Context context, List gifts, StreamRoomActivity activity, RoomGiftDialog giftDialog) {
        this.context = context;
        this.gifts = gifts;
        this.activity = activity;
        this.giftDialog = giftDialog;
    }

    static StreamRoomActivity getActivity(StreamGiftAdapter adapter) {
        return adapter.activity;
    }

    static RoomGiftDialog getGiftDialog(StreamGiftAdapter adapter) {
        return adapter.giftDialog;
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
        // The listener is set again on each bind, so a recycled cell acts on the gift it now
        // shows.
        convertView = GiftAdapter.giftView(this.context, convertView, gift);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toy gifts start at id 900000; the price goes on as the cooldown, e.g. a toy
                // priced 30 gives 30 seconds.
                if (gift.getGiftId() >= 900000) {
                    // Static, so it is shared by every instance of this adapter.
                    toyVisible = true;
                    getActivity(StreamGiftAdapter.this).showGiftDialog(gift, gift.getPrice(), getGiftDialog(StreamGiftAdapter.this));
                } else {
                    // The count picker needs the gift, the panel and the room before it is shown.
                    GiftValueDialog valueDialog = new GiftValueDialog();
                    valueDialog.setGift(gift);
                    valueDialog.setGiftPanel(getGiftDialog(StreamGiftAdapter.this));
                    valueDialog.setRoomActivity(getActivity(StreamGiftAdapter.this));
                    // Back or a touch outside closes the picker without sending.
                    valueDialog.setCancelable(true);
                    valueDialog.show(getActivity(StreamGiftAdapter.this).getFragmentManager(), "giftValueFragment");
                }
            }
        });
        return convertView;
    }
}
