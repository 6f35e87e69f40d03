/*
 * Lists message conversations in a RecyclerView, one row per MessageItem, with an avatar, the
 * sender, the last content, a relative date and an unread badge. onCreateViewHolder picks a normal
 * or festival row layout. MessageViewHolder caches the row's views and opens MessageDetailActivity
 * for the tapped item, while bindHolder fills the row. Content carrying a gift marker of the form
 * *-Gift-Msg-N* is split in two: extractGiftCount turns the number into a +N suffix for the
 * offline label, and removeGiftMessage strips the marker before the content is rendered as HTML.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MessageDetailActivity;

import data.MessageItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List items;
    private MessageListAdapter self;
    public MessageListAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        this.self = this;
    }

    private String removeGiftMessage(String str) {
        // Takes the first run of digits that stands as a whole word. For example, hi *-Gift-Msg-3*
        // matches 3, and the replace removes *-Gift-Msg-3*, leaving hi followed by a space. With
        // no digits at all, the bare *-Gift-Msg-* marker is removed instead.
        Pattern pattern = Pattern.compile("\\b\\d+\\b");
        Matcher matcher = pattern.matcher(str);

        String replacedString = str;
        if (matcher.find()) {
            String matchedString = matcher.group();
            try {
                // A digit run too long for an int throws NumberFormatException, and the text is
                // then returned unchanged.
                int number = Integer.parseInt(matchedString);
                replacedString = str.replace("*-Gift-Msg-" + number + "*", "");
            } catch (NumberFormatException e) {
            }
        } else {
            replacedString = str.replace("*-Gift-Msg-*", "");
        }
        return replacedString;
    }

    private String extractGiftCount(String str) {
        Pattern pattern = Pattern.compile("\\b\\d+\\b");
        Matcher matcher = pattern.matcher(str);

        String matchedString = "";
        // Uses the same first whole-word digit run as removeGiftMessage. A match of 3 gives +3,
        // while no digits or an unparsable run give an empty string.
        if (matcher.find()) {
            matchedString = matcher.group();
            try {
                int number = Integer.parseInt(matchedString);
                return "+" + number;

            } catch (NumberFormatException e) {
                System.out.println("Failed to convert to integer");
                return "";
            }
        } else {
            System.out.println("No match found");
        }
        return "";
    }

    private String formatTime(String updatedDate) {
        Calendar startOfToday;
        Calendar startOfYesterday;
        // Input must have the form yyyy-MM-dd HH:mm:ss. The branches below also slice the raw
        // string on its space, dashes and colons, so they depend on that exact shape.
        DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (updatedDate != null && !"".equals(updatedDate)) {
            Date parsedUpdatedDate = null;
            try {
                // If parsing fails, parsedUpdatedDate stays null and the later setTime call
                // throws; bindHolder catches that exception.
                parsedUpdatedDate = sourceFormat.parse(updatedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar now = Calendar.getInstance();
            // The start of today is today's date with hour, minute and second set to zero.
            startOfToday = Calendar.getInstance();
            startOfToday.set(Calendar.YEAR, now.get(Calendar.YEAR));
            startOfToday.set(Calendar.MONTH, now.get(Calendar.MONTH));
            startOfToday.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
            startOfToday.set(Calendar.HOUR_OF_DAY, 0);
            startOfToday.set(Calendar.MINUTE, 0);
            startOfToday.set(Calendar.SECOND, 0);
            //日期 = 开始日期的前一天
            startOfYesterday = Calendar.getInstance();
            startOfYesterday.set(Calendar.YEAR, now.get(Calendar.YEAR));
            startOfYesterday.set(Calendar.MONTH, now.get(Calendar.MONTH));
            // On the first of a month this sets day 0, which the lenient Calendar rolls back to
            // the last day of the previous month.
            startOfYesterday.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 1);
            startOfYesterday.set(Calendar.HOUR_OF_DAY, 0);
            startOfYesterday.set(Calendar.MINUTE, 0);
            startOfYesterday.set(Calendar.SECOND, 0);
            //进来的时间
            now.setTime(parsedUpdatedDate);
            //时间大于今天开始的时间，显示：今天 - 开始的时间
            if (now.after(startOfToday)) {
                // For today, only the hour and minute are taken from the string, for example 14:05
                // from 14:05:33.
                return updatedDate.split(" ")[1].split(":")[0] + ":" + updatedDate.split(" ")[1].split(":")[1];
            } else if (now.before(startOfToday) && now.after(startOfYesterday)) {
                // A time between the start of yesterday and the start of today shows the localized
                // yesterday label.
                return context.getResources().getString(R.string.calendar_yesterday);
            } else {
                // Older times, and times falling exactly on either boundary, show the month and
                // day from the date part joined by a slash, without the year.
                return updatedDate.split(" ")[0].split("-")[1] + "/" + updatedDate.split(" ")[0].split("-")[2];
            }

        } else {
            // Null or empty input shows no date.
            return "";
        }
    }

    public void bindHolder(MessageViewHolder holder, int position) {
        MessageItem item = (MessageItem) items.get(position);
        // The avatar is reloaded on every bind so a recycled row does not keep the previous
        // picture.
        Glide.with(this.context).load(item.getPicUrl()).into(holder.logoImage);
        try {
            // Any formatting failure is caught here, which leaves the row's date text untouched.
            holder.dateText.setText(formatTime(item.getDate()));
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Gift messages show the offline label with the gift count appended, for example the label
        // followed by +3, and show the content without the marker. Other messages hide the label.
        if (item.getContent().contains("*-Gift-Msg-")) {
            holder.offlineText.setVisibility(View.VISIBLE);
            holder.offlineText.setText(holder.offlineLabel + extractGiftCount(item.getContent()));
            holder.contentText.setText(Html.fromHtml(removeGiftMessage(item.getContent())));


        } else {
            holder.offlineText.setVisibility(View.GONE);
            holder.contentText.setText(Html.fromHtml(item.getContent()));
        }

        holder.senderText.setText(item.getNickname());

        if (item.getUnreadCount() > 0) {
            holder.unreadText.setText("" + item.getUnreadCount());
            holder.unreadText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the row, which GONE would not.
            holder.unreadText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * These static accessors let MessageViewHolder's click listener reach the adapter's context
     * and its current list.
     */
    static Context getContext(MessageListAdapter adapter) {
        return adapter.context;
    }

    static List getItems(MessageListAdapter adapter) {
        return adapter.items;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(this.context).inflate(R.layout.message_list_item, viewGroup, false);
        // The festival layout is chosen once per created holder, when the festival preference
        // holds one of nine values; the default inflated above is then discarded. Existing holders
        // keep their layout until the RecyclerView creates new ones.
        if(context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("valentine") || context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("white_day") || context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("christmas")||
        		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("dragon_boat") ||
        		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("easter") ||
        		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("double_10") ||
        		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("double_11") ||
        		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("thanksgiving") || 
        		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("mid_autumn")) {
        	view = LayoutInflater.from(this.context).inflate(R.layout.message_list_item_valentine, viewGroup, false);
        }
        return new MessageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Replaces the list reference without copying it and redraws every row.
     */
    public void setItems(List items) {
    	this.items = items;
    	notifyDataSetChanged();
	}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The cast holds because onCreateViewHolder only creates MessageViewHolder instances.
        bindHolder((MessageViewHolder) viewHolder, i);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView contentText;
        public TextView senderText;
        public ImageView logoImage;
        public TextView dateText;
        public TextView unreadText;
        public ImageView muteIcon;
        public ImageView blockIcon;
        public TextView offlineText;
        // The layout's own label, so that a recycled row does not append a second count.
        public CharSequence offlineLabel;
        public MessageViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads from the adapter's current list at the holder's current position.
                    // After setItems, a tap therefore opens the item now shown in that row.
                    MessageItem item = (MessageItem) getItems(MessageListAdapter.this).get(getAdapterPosition());
                    // The conversation's sender and receiver numbers, last content, date, unread
                    // count, picture and nickname are passed as extras to the detail screen.
                    Intent intent = new Intent(getContext(MessageListAdapter.this), MessageDetailActivity.class);
                    intent.putExtra("mess_from_type", item.getFromType());
                    intent.putExtra("mess_from_no", item.getFromNo());
                    intent.putExtra("mess_from_sys_no", item.getFromSysNo());
                    intent.putExtra("mess_from_web_no", item.getFromWebNo());
                    intent.putExtra("mess_to_no", item.getToNo());
                    intent.putExtra("mess_to_sys_no", item.getToSysNo());
                    intent.putExtra("mess_to_web_no", item.getToWebNo());
                    intent.putExtra("mess_date", item.getDate());
                    intent.putExtra("mess_cont", item.getContent());
                    intent.putExtra("mess_unread_count", item.getUnreadCount());
                    intent.putExtra("pic", item.getPicUrl());
                    intent.putExtra("nick", item.getNickname());

                    MessageListAdapter.getContext(MessageListAdapter.this).startActivity(intent);
                }
            });
            this.contentText = (TextView) view.findViewById(R.id.message_content);
            this.senderText = (TextView) view.findViewById(R.id.message_sender);
            this.logoImage = (ImageView) view.findViewById(R.id.message_logo);
            this.dateText = (TextView) view.findViewById(R.id.message_date);
            this.unreadText = (TextView) view.findViewById(R.id.message_unread);
            this.muteIcon = (ImageView) view.findViewById(R.id.mute_streamer);
            this.blockIcon = (ImageView) view.findViewById(R.id.block_streamer);
            this.offlineText = (TextView) view.findViewById(R.id.offline_message);
            this.offlineLabel = this.offlineText.getText();
        }
    }
}
