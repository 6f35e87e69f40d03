package app.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MessageDetailActivity;

import data.ChatMessage2;

import java.util.List;

/**
 * The lines of one private conversation: the streamer's ("model") on the left with the partner's
 * avatar, the member's own ("member") on the right. A long press copies a line; a tap closes the
 * emoji panel.
 */
public class MessageDetailAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List messages;
    private ListView listView;
    private String avatarUrl;
    private MessageDetailActivity activity;

    public MessageDetailAdapter(Context context, List messages, ListView listView, String avatarUrl, MessageDetailActivity activity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
        this.listView = listView;
        this.avatarUrl = avatarUrl;
        this.activity = activity;
    }

    static Context getContext(MessageDetailAdapter adapter) {
        return adapter.context;
    }

    static MessageDetailActivity getActivity(MessageDetailAdapter adapter) {
        return adapter.activity;
    }

    /**
     * Shows these lines and scrolls to the newest one.
     */
    public void setMessages(List messages) {
        // The count is read after the new list is stored, so the selection lands on the last of
        // the new lines.
        this.messages = messages;
        notifyDataSetChanged();
        listView.setSelection(getCount() - 1);
    }

    /**
     * Does not redraw; rows bound from now on load this avatar.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getCount() {
        // messages must not be null: the size is read without a check.
        return this.messages.size();
    }

    public Object getItem(int position) {
        return this.messages.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.message_detail_item, null);
            holder = new MessageViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        final ChatMessage2 message = (ChatMessage2) getItem(position);
        // A gift sent with the line is marked "*-Gift-Msg-<count>*" in the text; the mark is not shown.
        final String text = message.getContent().replaceAll("\\*-Gift-Msg-\\d*\\*", "");
        // Only "member" goes right; every other type, "model" included, goes left.
        if (message.getType().equals("member")) {
            // Both panels are set on every bind because a recycled row may have shown the other
            // side.
            holder.leftPanel.setVisibility(View.GONE);
            holder.rightPanel.setVisibility(View.VISIBLE);
            holder.rightText.setText(Html.fromHtml(text));
            holder.rightTime.setText(message.getDate());
        } else {
            holder.rightPanel.setVisibility(View.GONE);
            holder.leftPanel.setVisibility(View.VISIBLE);
            holder.leftText.setText(Html.fromHtml(text));
            holder.leftTime.setText(message.getDate());
            // Only the partner's lines load the avatar.
            Glide.with(this.context).load(avatarUrl).into(holder.avatar);
        }

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getContext(MessageDetailAdapter.this).getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the line as shown: the gift mark removed and the HTML turned into plain
                // text.
                clipboard.setPrimaryClip(ClipData.newPlainText("message", Html.fromHtml(text).toString()));
                getActivity(MessageDetailAdapter.this).showCopiedToast();
                // Returning true consumes the long press, so the tap listener does not also run.
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does nothing unless the emoji panel is open.
                if (MessageDetailActivity.isEmojiPanelOpen(getActivity(MessageDetailAdapter.this))) {
                    getActivity(MessageDetailAdapter.this).hideEmojiPanel();
                }
            }
        });
        return convertView;
    }

    private class MessageViewHolder {
        public LinearLayout leftPanel;
        public ImageView avatar;
        public TextView leftText;
        public TextView leftTime;
        public LinearLayout rightPanel;
        public TextView rightText;
        public TextView rightTime;

        public MessageViewHolder(View view) {
            this.leftPanel = (LinearLayout) view.findViewById(R.id.message_detail_left_panel);
            this.avatar = (ImageView) view.findViewById(R.id.message_detail_avatar);
            this.leftText = (TextView) view.findViewById(R.id.message_detail_left_text);
            this.leftTime = (TextView) view.findViewById(R.id.message_detail_left_time);
            this.rightPanel = (LinearLayout) view.findViewById(R.id.message_detail_right_panel);
            this.rightText = (TextView) view.findViewById(R.id.message_detail_right_text);
            this.rightTime = (TextView) view.findViewById(R.id.message_detail_right_time);
        }
    }
}
