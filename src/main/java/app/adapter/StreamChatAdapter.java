/*
 * Renders a stream room's chat in a ListView and styles each ChatMessage by its numeric type:
 * plain text, type 101 dice rolls, 102 notices and 103 streamer stickers. setInput, setStreamerId
 * and setActivity must be called before rows are drawn, because getView parses streamerId and uses
 * the activity for stickers, speech and panel clicks. Tapping a message whose sender id equals the
 * streamer id writes an @-mention into the input. applyMentionSpans then styles that mention and
 * records the word in StreamRoomActivity's static pendingMessages.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamRoomActivity;

import config.AppConstants;
import span.MentionSpan;
import data.ChatMessage;

import java.util.Arrays;
import java.util.List;

public class StreamChatAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List items;

    /**
     * The chat input box, set by setInput; mention taps write into it.
     */
    private EditText input;

    /**
     * Kept as a string but parsed as an int for every row in getView, so it must hold a valid
     * integer.
     */
    private String streamerId;
    private StreamRoomActivity activity;

    public StreamChatAdapter(Context context, List items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * These static accessors and the bridge method let the anonymous listeners in getView reach
     * the adapter.
     */
    static EditText getInput(StreamChatAdapter adapter) {
        return adapter.input;
    }

    static StreamRoomActivity getActivity(StreamChatAdapter adapter) {
        return adapter.activity;
    }

    static void applyMentions(StreamChatAdapter adapter) {
        adapter.applyMentionSpans();
    }

    private void applyMentionSpans() {
        String text = input.getText().toString();
        SpannableString spannable = new SpannableString(text);

        // Only text starting with @ is styled. A span is applied only while pendingMessages is
        // empty, and adding the word makes it non-empty, so at most the first word is marked. For
        // example, @Ann hi splits into @Ann and hi: @Ann gets a span from 0 to 4 and is added, and
        // hi is skipped.
        if (text.startsWith("@")) {
            String[] words = text.split(" ");
            int startIndex = 0;

            for (String word : words) {
                if (StreamRoomActivity.pendingMessages.size() == 0) {
                    int endIndex = startIndex + word.length();

                    MentionSpan span = new MentionSpan(Color.BLUE, Color.WHITE, 30);
                    span.setTextStyle(Typeface.BOLD);
                    span.setPadding(3);

                    // With INCLUSIVE_EXCLUSIVE, text typed at the span's start joins the span,
                    // while text typed at its end does not.
                    spannable.setSpan(span, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    input.setText(spannable);
                    // Puts the cursor after the styled text.
                    input.setSelection(spannable.length());

                    StreamRoomActivity.pendingMessages.add(word);

                    // The next word starts one past this one, skipping the single space that the
                    // split removed.
                    startIndex = endIndex + 1; // Add 1 for the space
                }
            }
        }
    }

    /**
     * Expects text of the form label,n1,n2,... where every field after the first parses as an int.
     * For example, Roll,3,5 gives a dice array of length 2 and a desc of Roll plus the faces for 3
     * and 5. The view then shows Roll, those faces, and [3, 5].
     */
    public void setDiceText(TextView textView, String text) {
        int dice[] = new int[text.split(",").length-1];
        String desc = "";
        for(int i=0; i < text.split(",").length; i ++) {
            if(i==0) {
                desc+=text.split(",")[i]+" ";
            }else {
                desc+=getDiceFaceHtml(Integer.parseInt(text.split(",")[i]));
                dice[i-1]=Integer.parseInt(text.split(",")[i]);
            }
        }
        textView.setText(Html.fromHtml(desc+" "+Arrays.toString(dice)));
    }
    public List getItems() {
        return this.items;
    }

    /**
     * Maps 1 to 6 to the Unicode die faces, with 1 and 4 in red and the rest in black. Any value
     * outside 1 to 5 gets the six face.
     */
    public String getDiceFaceHtml(int index) {
        switch(index) {
            case 1:
                return "<font color=\"#ff0000\">"+"\u2680"+"</font>";
            case 2:
                return "<font color=\"#000000\">"+"\u2681"+"</font>";
            case 3:
                return "<font color=\"#000000\">"+"\u2682"+"</font>";
            case 4:
                return "<font color=\"#ff0000\">"+"\u2683"+"</font>";
            case 5:
                return "<font color=\"#000000\">"+"\u2684"+"</font>";
            default:
                return "<font color=\"#000000\">"+"\u2685"+"</font>";
        }
    }
    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the one at position, so equal duplicates
        // share that id.
        return this.items.indexOf(getItem(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows report themselves as disabled to the ListView. Taps are handled by the listeners
        // set in getView instead.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatViewHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item, null);
            holder = new ChatViewHolder((TextView) convertView.findViewById(R.id.content), (ImageView) convertView.findViewById(R.id.text_to_speech), (ImageView) convertView.findViewById(R.id.stick_image));
            convertView.setTag(holder);

        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }

        final ChatMessage message = (ChatMessage) getItem(position);
        // The sticker is hidden by default and shown again only for type 103, so recycled rows do
        // not keep an old sticker.
        holder.stickerImage.setVisibility(View.GONE);
        // The layout's text colour, which a recycled system, dice or notice row may have changed.
        holder.text.setTextColor(Color.parseColor("#212121"));
        // Types up to 100 show their content as HTML with a trailing space. Types 101, 102 and 103
        // set their own text further below.
        if (message.getType() <= 100) {
            holder.text.setText(Html.fromHtml(message.getContent() + " "));
        }

        // Each styled type resets the width to WRAP_CONTENT and the alignment to start, because a
        // recycled row may still carry another type's settings.
        if (message.getType() == 0) {
            holder.text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.text.requestLayout();
            holder.text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.text.setBackgroundResource(R.drawable.circle_rectangle7);
        }

        if (message.getType() == 1) {
            holder.text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.text.requestLayout();
            holder.text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.text.setBackgroundResource(R.drawable.circle_rectangle7);
        }

        if (message.getType() == 100) {
            holder.text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.text.requestLayout();
            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.text.setBackgroundResource(R.drawable.circle_rectangle8);
        }

        // Dice rolls use white text on the dice background, and setDiceText parses the content.
        if (message.getType() == 101) {
            holder.text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.text.requestLayout();
            holder.text.setTextColor(Color.WHITE);
            holder.text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.text.setBackgroundResource(R.drawable.circle_rectangle_dice);
            setDiceText(holder.text,message.getContent());
        }

        if (message.getType() == 102) {
            holder.text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.text.requestLayout();
            holder.text.setTextColor(Color.BLUE);
            holder.text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.text.setBackgroundResource(R.drawable.circle_rectangle_notice);
            holder.text.setText(message.getContent());
        }

        if (message.getType() == 103) {
            holder.text.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.text.requestLayout();
            holder.text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.text.setBackgroundResource(R.drawable.circle_rectangle7);
            holder.text.setText(Html.fromHtml(activity.getResources().getString(R.string.anchor)+": "));
            holder.stickerImage.setVisibility(View.VISIBLE);
            // The sticker URL is stickerUrl, then the streamer id, then the message content used
            // as the file name with a .webp extension.
            String gifFileUrl = AppConstants.stickerUrl + streamerId + "/" + message.getContent() + ".webp";
            Glide.with(activity).load(gifFileUrl).into(holder.stickerImage);
        }

        // Only a visible flag of 1 shows the row; any other value collapses it with GONE.
        if (message.getVisible() == 1) {
            convertView.setVisibility(View.VISIBLE);
        } else {
            convertView.setVisibility(View.GONE);
        }

        // Only the streamer's messages can be tapped to mention their sender. Other rows clear any
        // listener that a recycled row may still carry.
        if (message.getSenderId() == Integer.parseInt(streamerId)) {
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // If writing or styling the mention throws, the input is cleared instead.
                        // In both cases the cursor is then put at the end.
                        getInput(StreamChatAdapter.this).setText("@" + message.getSenderName() + " ");
                        applyMentions(StreamChatAdapter.this);
                    } catch (Exception e) {
                        getInput(StreamChatAdapter.this).setText("");
                    }

                    getInput(StreamChatAdapter.this).setSelection(getInput(StreamChatAdapter.this).getText().length());

                }
            });
        } else {
            holder.text.setOnClickListener(null);
        }
        holder.speakIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // QUEUE_FLUSH drops any speech still queued or playing and speaks this message
                // instead.
                getActivity(StreamChatAdapter.this).textToSpeech.speak(message.getSpeechText(), TextToSpeech.QUEUE_FLUSH, null);
            }
        });
        // The speak button appears only for types below 100; types 100 and above hide it.
        if (message.getType() < 100) {
            holder.speakIcon.setVisibility(View.VISIBLE);
        } else {
            holder.speakIcon.setVisibility(View.GONE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap elsewhere in the row acts as a tap on the activity's video panel.
                getActivity(StreamChatAdapter.this).videoPanel.performClick();
            }
        });
        return convertView;
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private class ChatViewHolder {
        public TextView text;
        public ImageView stickerImage;
        public ImageView speakIcon;

        public ChatViewHolder(TextView text, ImageView speakIcon, ImageView stickerImage) {
            this.text = text;
            this.stickerImage = stickerImage;
            this.speakIcon = speakIcon;
        }
    }

    public void setInput(EditText input) {
        this.input = input;
    }

    public void setStreamerId(String streamerId) {
        this.streamerId = streamerId;
    }

    public void setActivity(StreamRoomActivity act) {
        this.activity = act;
    }
}
