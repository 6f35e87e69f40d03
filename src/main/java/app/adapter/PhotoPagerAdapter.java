package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;

import java.util.List;

/**
 * Pages of the full-screen photo pager: one prepared page view per photo URL.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    /**
     * pages and urls share indexes; the count comes from pages, so urls needs an entry for every
     * page.
     */
    private List pages;
    private List urls;
    private Context context;

    public PhotoPagerAdapter(List pages, List urls, Context context) {
        this.pages = pages;
        this.urls = urls;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = (View) pages.get(position);
        // A page is a prepared view that is added again each time it comes into range, which works
        // only because destroyItem removed it from the container.
        container.addView(page);
        // The photo is loaded again each time its page is instantiated.
        Glide.with(this.context).load((String) urls.get(position)).into((ImageView) page.findViewById(R.id.photo_image));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
