/*
 * Shows photos full screen, one page per photo, in a dialog fragment. Callers pass the items, a
 * context and a start position through setters before showing it. onCreateView inflates one page
 * view per item, gives pages and items to a PhotoPagerAdapter, and opens the pager at the chosen
 * position. Tapping the back view removes the fragment, and the page-change listener does nothing.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.quareno.darkforest.R;
import com.quareno.darkforest.views.ViewPagerFixed;

import app.adapter.PhotoPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StreamerInfoImageDialog extends DialogFragment {

    private RelativeLayout backView;
    private Context context;
    private int position;
    public PhotoPagerAdapter adapter;
    private ViewPagerFixed pager;
    private List pageViews = new ArrayList();
    private List items;
    private StreamerInfoImageDialog self = this;

    public void setItems(List items) {
        // Clearing the old pages keeps the page list in step with the new items; the pages
        // themselves are rebuilt only in onCreateView.
        pageViews.clear();
        this.items = items;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the context passed to setContext, which is also the one the adapter gets.
     */
    @Override
    public Context getContext() {
        return this.context;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_streamer_info_image, container);
        pager = view.findViewById(R.id.pager);
        //为每一项准备一个页面视图
        try {
            // Pages are inflated without a parent so the pager can add them itself. If items was
            // never set the loop throws, the catch ends it, and pageViews keeps whatever was
            // built.
            for (int i = 0 ; i < items.size(); i++){
                pageViews.add(inflater.inflate(R.layout.fragment_streamer_info_image_page, null));
            }
        } catch (Exception e) {

        }

        //适配器
        adapter = new PhotoPagerAdapter(pageViews, items, context);
        pager.setAdapter(adapter);
        // The adapter is set first, because the pager can only move to a page its adapter
        // provides.
        pager.setCurrentItem(position);
        //设置滑动监听器
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
            }
        });
        backView = view.findViewById(R.id.streamer_info_life_image_goback);
        backView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Uses self, the outer fragment, because inside the listener this is the anonymous
                // listener.
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
