package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;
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
    private LayoutInflater inflater;
    private List gifts;
    private StreamRoomActivity activity;
    private RoomGiftDialog giftDialog;

    public StreamGiftAdapter(Context context, List gifts, StreamRoomActivity activity, RoomGiftDialog giftDialog) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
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
        return this.gifts.size();
    }

    public Object getItem(int position) {
        return this.gifts.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GiftViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.gift_grid_style, null);
            holder = new GiftViewHolder((ImageView) convertView.findViewById(R.id.gift_img), (TextView) convertView.findViewById(R.id.gift_content));
            convertView.setTag(holder);
        } else {
            holder = (GiftViewHolder) convertView.getTag();
        }

        final GiftItem gift = (GiftItem) getItem(position);
        holder.content.setText("" + gift.getPrice());
        Glide.with(this.context).load(gift.getIconUrl()).into(holder.image);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gift.getGiftId() >= 900000) {
                    toyVisible = true;
                    getActivity(StreamGiftAdapter.this).showGiftDialog(gift, gift.getPrice(), getGiftDialog(StreamGiftAdapter.this));
                } else {
                    GiftValueDialog valueDialog = new GiftValueDialog();
                    valueDialog.setGift(gift);
                    valueDialog.setGiftPanel(getGiftDialog(StreamGiftAdapter.this));
                    valueDialog.setRoomActivity(getActivity(StreamGiftAdapter.this));
                    valueDialog.setCancelable(true);
                    valueDialog.show(getActivity(StreamGiftAdapter.this).getFragmentManager(), "giftValueFragment");
                }
            }
        });
        return convertView;
    }

    private class GiftViewHolder {
        public TextView content;
        public ImageView image;

        public GiftViewHolder(ImageView image, TextView content) {
            this.image = image;
            this.content = content;
        }
    }
}
