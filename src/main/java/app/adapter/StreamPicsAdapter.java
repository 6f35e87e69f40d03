package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;

import app.dialog.StreamerInfoImageDialog;

import java.util.List;

/**
 * The streamer page's horizontal photo strip; a photo opens the full-screen pager at that photo.
 */
public class StreamPicsAdapter extends RecyclerView.Adapter {

    private Context context;
    private List pics;

    public StreamPicsAdapter(Context context, List pics) {
        this.context = context;
        this.pics = pics;
    }

    static Context getContext(StreamPicsAdapter adapter) {
        return adapter.context;
    }

    /**
     * Hands over the adapter's current list itself, not a copy.
     */
    static List getPics(StreamPicsAdapter adapter) {
        return adapter.pics;
    }

    public void setPics(List pics) {
        this.pics = pics;
        notifyDataSetChanged();
    }

    public void bindHolder(PicViewHolder holder, int position) {
        Glide.with(this.context).load((String) pics.get(position)).into(holder.image);
    }

    @Override
    public PicViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(this.context).inflate(R.layout.streamer_pic_item, viewGroup, false);
        return new PicViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // pics must not be null: the size is read without a check.
        return this.pics.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((PicViewHolder) viewHolder, i);
    }

    public class PicViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public PicViewHolder(View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.streamer_pic);
            // Set once per holder; the position is read at tap time, so it follows whatever photo
            // the holder is bound to then.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StreamerInfoImageDialog dialog = new StreamerInfoImageDialog();
                    dialog.setItems(getPics(StreamPicsAdapter.this));
                    dialog.setContext(getContext(StreamPicsAdapter.this));
                    dialog.setPosition(getAdapterPosition());
                    // The context must be an Activity, because the dialog needs its fragment
                    // manager.
                    dialog.show(((Activity) getContext(StreamPicsAdapter.this)).getFragmentManager(), "imageFragment");
                }
            });
        }
    }
}
