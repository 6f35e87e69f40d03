/*
 * Binds a list of DiaryEntry objects to RecyclerView rows inflated from diary_grid_style, each row
 * showing an entry's title, content, date and mood. onCreateViewHolder inflates a row, and
 * DiaryViewHolder looks up its four text views once. onBindViewHolder then hands the row to
 * bindHolder, which casts the list element at that position to DiaryEntry and fills the views.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareno.darkforest.R;

import data.DiaryEntry;

import java.util.List;

public class DiaryAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * The list is held by reference and not copied. Every element must be a DiaryEntry, or the
     * cast in bindHolder throws ClassCastException.
     */
    private List items;
    private Context context;

    public DiaryAdapter(Context context, List items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void bindHolder(DiaryViewHolder holder, int position) {
        DiaryEntry diaryEntry = (DiaryEntry) items.get(position);
        holder.title.setText(diaryEntry.getTitle());
        holder.content.setText(diaryEntry.getContent());
        holder.date.setText(diaryEntry.getDate());
        holder.mood.setText(diaryEntry.getMood());
    }

    @Override
    public DiaryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(this.context).inflate(R.layout.diary_grid_style, viewGroup, false);
        return new DiaryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The cast holds because onCreateViewHolder only ever creates DiaryViewHolder instances.
        bindHolder((DiaryViewHolder) viewHolder, i);
    }

    public class DiaryViewHolder extends RecyclerView.ViewHolder {
        TextView content;
        TextView date;
        TextView mood;
        TextView title;

        public DiaryViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.diary_title);
            this.content = (TextView) view.findViewById(R.id.diary_content);
            this.date = (TextView) view.findViewById(R.id.diary_date);
            this.mood = (TextView) view.findViewById(R.id.diary_mood);
        }
    }
}
