package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamRoomActivity;

import data.RankEntry;

import java.util.List;

/**
 * The room's viewer list for a guard: each viewer with a mute (or unmute) and a withdraw button.
 * A viewer's rank is 1 while muted and 0 while allowed to talk.
 */
public class MembersAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<RankEntry> users;
    private StreamRoomActivity activity;

    public MembersAdapter(Context context, List<RankEntry> users, StreamRoomActivity activity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.users = users;
        this.activity = activity;
    }

    static StreamRoomActivity getActivity(MembersAdapter adapter) {
        return adapter.activity;
    }

    public void updateUsers(List users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public int getCount() {
        // A null list counts as empty, so the list can be shown before updateUsers supplies
        // viewers.
        return this.users == null ? 0 : this.users.size();
    }

    public Object getItem(int position) {
        return this.users.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.room_member_item, null);
            // The holder is made once per inflated row and kept in its tag; a recycled row takes
            // it back from there.
            holder = new MemberViewHolder((TextView) convertView.findViewById(R.id.member_nick), (TextView) convertView.findViewById(R.id.member_mute), (TextView) convertView.findViewById(R.id.member_withdraw));
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        final RankEntry user = (RankEntry) getItem(position);
        holder.nick.setText(Html.fromHtml(user.getNickname()));
        // A muted viewer's button unmutes (canTalk 1), any other viewer's mutes (canTalk 0).
        final int canTalk = user.getRank() == 1 ? 1 : 0;
        holder.mute.setText(canTalk == 1 ? R.string.room_member_unmute : R.string.room_member_mute);
        // Both listeners are set again on every bind and capture this row's user, so a recycled
        // row never acts on the viewer it showed before.
        holder.mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // canTalk is fixed at bind time; the button label changes only after updateUsers
                // redraws the list.
                getActivity(MembersAdapter.this).showMuteDialog(user.getUuid(), user.getNickname(), user.getSys(), user.getWeb(), canTalk);
            }
        });
        holder.withdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(MembersAdapter.this).showWithdrawDialog(user.getUuid(), user.getSys(), user.getWeb(), user.getNickname());
            }
        });
        return convertView;
    }

    public boolean isEnabled(int position) {
        // Rows are not selectable as a whole; only the mute and withdraw buttons react.
        return false;
    }

    private class MemberViewHolder {
        public TextView nick;
        public TextView mute;
        public TextView withdraw;

        public MemberViewHolder(TextView nick, TextView mute, TextView withdraw) {
            this.nick = nick;
            this.mute = mute;
            this.withdraw = withdraw;
        }
    }
}
