package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import data.StreamerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's streamer grid: the banners (codes 81-83) that the server has ("have" 1) come
 * first, then one card per streamer. A card opens the streamer's page; its badges search by that
 * tag.
 */
public class StreamerAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List items;
    private MainActivity activity;
    /**
     * Each banner is {HTML content, image URL}; there are between 0 and 3, kept in order 1, 2, 3
     * with the absent ones skipped.
     */
    private List<String[]> banners = new ArrayList<>();

    /**
     * The activity is not set here: setActivity must be called before a badge is tapped, because
     * the badges use it.
     */
    public StreamerAdapter(Context context, List items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    static Context getContext(StreamerAdapter adapter) {
        return adapter.context;
    }

    static MainActivity getActivity(StreamerAdapter adapter) {
        return adapter.activity;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Refills the list given to the constructor, because MainActivity.getStreamers() indexes that
     * same list with the "selectSteamer" position; passing that list itself only redraws.
     */
    public void replaceItems(List newItems) {
        // Clearing a list that is also newItems would empty it before addAll ran, hence the
        // identity check.
        if (newItems != this.items) {
            this.items.clear();
            this.items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Content (HTML) and image of the three banners; a banner is shown only when its have is 1.
     */
    public void updateBanners(String content1, String img1, int have1, String content2, String img2, int have2, String content3, String img3, int have3) {
        banners.clear();
        // E.g. have1 1, have2 0, have3 1 puts banners 1 and 3 at positions 0 and 1, and the first
        // streamer at position 2.
        if (have1 == 1) banners.add(new String[]{content1, img1});
        if (have2 == 1) banners.add(new String[]{content2, img2});
        if (have3 == 1) banners.add(new String[]{content3, img3});
        notifyDataSetChanged();
    }

    public int getCount() {
        // Banners and streamers share one position range, banners first.
        return this.banners.size() + this.items.size();
    }

    public Object getItem(int position) {
        // Returns a String[] for a banner position and a StreamerItem for any other.
        if (position < banners.size()) {
            return banners.get(position);
        }
        return this.items.get(position - banners.size());
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled banner rows apart from card rows; getView depends on this,
        // because a banner row carries no holder in its tag.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Types must stay within 0 to getViewTypeCount() - 1.
        return position < banners.size() ? 0 : 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < banners.size()) {
            // A banner row is reused as is, and both its fields are set again on every bind.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.streamer_grid_banner, null);
            }
            String[] banner = banners.get(position);
            ((TextView) convertView.findViewById(R.id.banner_content)).setText(Html.fromHtml(banner[0]));
            Glide.with(this.context).load(banner[1]).into((ImageView) convertView.findViewById(R.id.banner_img));
            return convertView;
        }

        StreamerViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.streamer_grid_item, null);
            holder = new StreamerViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StreamerViewHolder) convertView.getTag();
        }

        // The index into MainActivity's list, which is what StreamerMainActivity looks up.
        final int index = position - banners.size();
        StreamerItem item = (StreamerItem) this.items.get(index);
        holder.nick.setText(Html.fromHtml(item.getNick()));
        Glide.with(this.context).load(item.getPicUrl()).into(holder.pic);
        // An unknown state hides the label instead of showing a stale one from a recycled row.
        holder.state.setVisibility(bindState(holder.state, item.getRoomState()) ? View.VISIBLE : View.GONE);
        holder.mobile.setVisibility(item.getMobile() == 1 ? View.VISIBLE : View.GONE);
        // Quality counts as set for any value above 0; the other badges only for exactly 1.
        holder.quality.setVisibility(item.getQuality() > 0 ? View.VISIBLE : View.GONE);
        holder.mic.setVisibility(item.getMic() == 1 ? View.VISIBLE : View.GONE);
        holder.toy.setVisibility(item.getToy() == 1 ? View.VISIBLE : View.GONE);
        holder.video.setVisibility(item.getVideo() == 1 ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind so that a recycled card opens, and searches from,
        // its current streamer.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(StreamerAdapter.this), StreamerMainActivity.class);
                intent.putExtra("selectSteamer", index);
                getContext(StreamerAdapter.this).startActivity(intent);
            }
        });
        // Each badge searches page 1 for streamers with that tag: mobile, quality, mic, toy, video
        // in the order of searchByTags.
        holder.mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(StreamerAdapter.this).searchByTags(1, 0, 0, 0, 0);
            }
        });
        holder.quality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(StreamerAdapter.this).searchByTags(0, 1, 0, 0, 0);
            }
        });
        holder.mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(StreamerAdapter.this).searchByTags(0, 0, 1, 0, 0);
            }
        });
        holder.toy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(StreamerAdapter.this).searchByTags(0, 0, 0, 1, 0);
            }
        });
        holder.video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(StreamerAdapter.this).searchByTags(0, 0, 0, 0, 1);
            }
        });
        return convertView;
    }

    /**
     * The room state's label and colour, for the grid and the streamer page's status; false (and
     * the view left as it was) for an unknown state.
     */
    public static boolean bindState(TextView state, int roomState) {
        // Only 0, 1, 2, 4, 6, 8 and 9 have a label; 8 and 9 share a background.
        switch (roomState) {
            case 0:
                state.setText(R.string.home_rest);
                state.setBackgroundResource(R.drawable.rounded_corner8);
                break;
            case 1:
                state.setText(R.string.Home_multi_wait);
                state.setBackgroundResource(R.drawable.rounded_corner6);
                break;
            case 2:
                state.setText(R.string.Home_multi);
                state.setBackgroundResource(R.drawable.rounded_corner9);
                break;
            case 4:
                state.setText(R.string.home_private_wating);
                state.setBackgroundResource(R.drawable.rounded_corner10);
                break;
            case 6:
                state.setText(R.string.home_busy);
                state.setBackgroundResource(R.drawable.rounded_corner11);
                break;
            case 8:
                state.setText(R.string.mode_free);
                state.setBackgroundResource(R.drawable.rounded_corner12);
                break;
            case 9:
                state.setText(R.string.mode_lobby);
                state.setBackgroundResource(R.drawable.rounded_corner12);
                break;
            default:
                return false;
        }
        return true;
    }

    private class StreamerViewHolder {
        public ImageView pic;
        public TextView nick;
        public TextView state;
        public ImageView mobile;
        public ImageView quality;
        public ImageView mic;
        public ImageView toy;
        public ImageView video;

        public StreamerViewHolder(View view) {
            this.pic = (ImageView) view.findViewById(R.id.streamer_item_pic);
            this.nick = (TextView) view.findViewById(R.id.streamer_item_nick);
            this.state = (TextView) view.findViewById(R.id.streamer_item_state);
            this.mobile = (ImageView) view.findViewById(R.id.streamer_item_mobile);
            this.quality = (ImageView) view.findViewById(R.id.streamer_item_quality);
            this.mic = (ImageView) view.findViewById(R.id.streamer_item_mic);
            this.toy = (ImageView) view.findViewById(R.id.streamer_item_toy);
            this.video = (ImageView) view.findViewById(R.id.streamer_item_video);
        }
    }
}
