/*
 * Feeds a ListView with reviews read from a JSONArray, each row showing the review text, its time
 * and a five-star rating derived from a numeric score. getView inflates a row once, choosing a
 * festival variant of the layout from shared preferences, and caches the row's views in an
 * EvaluateViewHolder through setTag. Every later call only refills those views. setReviews swaps
 * the array and notifies the list so it redraws.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quareno.darkforest.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Each element is read as an object with the keys reviews, time and score. getCount reads the
     * array's length, so the array must not be null.
     */
    private JSONArray reviews;

    public EvaluateAdapter(Context context, JSONArray reviews) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.reviews = reviews;
    }

    public void setReviews(JSONArray reviews) {
        this.reviews = reviews;
        notifyDataSetChanged();
    }
    public int getCount() {
        return this.reviews.length();
    }

    public Object getItem(int position) {
    	try {
    		return this.reviews.get(position);
		} catch (JSONException e) {
			// An index outside the array makes get throw JSONException, and the Integer 0 is
			// returned in place of an element.
			return 0;
		}
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        EvaluateViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_evaluate_item, null);
            // The layout is chosen only when a row is first inflated. If the festival preference
            // holds one of these nine values, the festival layout replaces the default inflated
            // just above; otherwise the default stays. A recycled row keeps the layout it was
            // created with, so a changed preference shows only on newly inflated rows.
            if(context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("valentine") || context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("white_day") 
            		|| context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("christmas") ||
            		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("dragon_boat") ||
            		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("easter") ||
            		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("double_10") ||
            		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("double_11") ||
            		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("thanksgiving") ||
            		context.getSharedPreferences("darkforest", context.MODE_PRIVATE).getString("festival", "").equals("mid_autumn")) {
                convertView = this.inflater.inflate(R.layout.list_evaluate_item_valentine, null);
            }
            // The same ids are looked up in whichever layout was inflated, so both layouts must
            // provide content, time and star1 to star5.
            holder = new EvaluateViewHolder((TextView) convertView.findViewById(R.id.content),
            		(TextView) convertView.findViewById(R.id.time),(ImageView)convertView.findViewById(R.id.star1),(ImageView)convertView.findViewById(R.id.star2),(ImageView)convertView.findViewById(R.id.star3),(ImageView)convertView.findViewById(R.id.star4),(ImageView)convertView.findViewById(R.id.star5));
            convertView.setTag(holder);
        } else {
            holder = (EvaluateViewHolder) convertView.getTag();
        }
        // A missing key or a non-object element throws inside this block. The exception is
        // swallowed, and the row is returned with only the steps before the failure applied.
        try {
	        JSONObject review = this.reviews.getJSONObject(position);
	
	        holder.reviewText.setText(Html.fromHtml(review.getString("reviews") + " "));
	        holder.timeText.setText(Html.fromHtml(review.getString("time")));
	        // A recycled row may hold emptied stars from an earlier review: fill them all again first.
	        for (ImageView star : new ImageView[]{holder.star1, holder.star2, holder.star3, holder.star4, holder.star5}) {
	            star.setImageResource(R.drawable.ic_star_full);
	        }
	        // Each threshold empties one more star from the right. For example, score 5 passes the
	        // checks for 8 and 6, which empties star5 and star4, then fails the check for 4,
	        // leaving three full stars. A score of 9 or more keeps all five stars full, and 0 or
	        // less empties all five.
	        if (review.getInt("score") <= 8) {
	            holder.star5.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
	        }
	        if (review.getInt("score") <= 6) {
	            holder.star4.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
	        }
	        if (review.getInt("score") <= 4) {
	            holder.star3.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
	        }
	        if (review.getInt("score") <= 2) {
	        	holder.star2.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
	        }
	        if (review.getInt("score") <= 0) {
	        	holder.star1.setImageResource(R.drawable.ic_flaticon1579573416_svg_empty);
	        }
        } catch (Exception e) {
        	
        }
        return convertView;
    }

    /**
     * Rows report themselves as disabled, so the ListView does not treat them as clickable or
     * selectable.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Holds a row's views so a recycled convertView can be refilled without repeating
     * findViewById.
     */
    private class EvaluateViewHolder {
        public TextView reviewText;
        public TextView timeText;
        public ImageView star1;
        public ImageView star2;
        public ImageView star3;
        public ImageView star4;
        public ImageView star5;
        public EvaluateViewHolder(TextView reviewText, TextView timeText, ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5) {
            this.reviewText = reviewText;
            this.timeText = timeText;
            this.star1 = star1;
            this.star2 = star2;
            this.star3 = star3;
            this.star4 = star4;
            this.star5 = star5;
        }
    }
}
