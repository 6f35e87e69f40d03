/*
 * Stand-in for com.aigestudio.wheelpicker.WheelPicker (the WheelPicker library, not served here): a
 * vertical scrolling list of the data's items (each shown with toString()). A tap on an item makes
 * it the current one, marks it, scrolls it into view and reports it to the OnItemSelectedListener.
 * The first item is current until another is picked. Usable from a layout; it reads no custom
 * attributes.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub is a ListView where a tap selects an item. The library's WheelPicker is a View that
 * selects the item left centred when scrolling stops.
 */
public class WheelPicker extends ListView {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private List data = new ArrayList();
    private int currentItemPosition;
    private OnItemSelectedListener onItemSelectedListener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
    }

    public void setData(List data) {
        this.data = data == null ? new ArrayList() : data;
        setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_activated_1, this.data));
        currentItemPosition = 0;
        if (!this.data.isEmpty()) {
            setItemChecked(0, true);
        }
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    private void selectItem(int position) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        currentItemPosition = position;
        setItemChecked(position, true);
        smoothScrollToPosition(position);
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(this, data.get(position), position);
        }
    }
}
