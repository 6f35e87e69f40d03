/*
 * Shows a news announcement and remembers whether it should be shown again. It inflates the
 * announcement layout, asks ApiClient.showNews to fill the news container, and on confirm writes
 * the "annHint" flag to the "darkforest" shared preferences before removing itself. The checkbox
 * is the inverse of that flag: checked means annHint is stored as false. Call setMainActivity
 * before the view is created, because its value is passed to showNews.
 */
package app.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.MainActivity;

import darkforest.api.ApiClient;

public class AnnouncementDialog extends DialogFragment {

    private AnnouncementDialog self = this;

    private MainActivity mainActivity;

    private LinearLayout newsLayout;

    private ImageView confirmBtn;

    private CheckBox hintAgainCheck;

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_announcement,container);
        newsLayout = mainView.findViewById(R.id.hint_upgrade_text);
        confirmBtn = mainView.findViewById(R.id.confirm);
        hintAgainCheck = mainView.findViewById(R.id.hint_again);
        // annHint defaults to true when it has never been stored, so on first use the box starts
        // unchecked.
        if (getContext().getSharedPreferences("darkforest", Context.MODE_PRIVATE).getBoolean("annHint", true)) {
            hintAgainCheck.setChecked(false);
        } else {
            hintAgainCheck.setChecked(true);
        }
        // Any exception from showNews is printed and swallowed, so the dialog still opens with a
        // working confirm button.
        try {
            ApiClient.showNews(getActivity(), newsLayout,mainActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hintAgainCheck.isChecked()) {
                    getActivity().getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putBoolean("annHint", false).apply();
                } else {
                    getActivity().getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putBoolean("annHint", true).apply();
                }
                // self is used because inside the anonymous listener "this" is the listener, not
                // the fragment.
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        return mainView;
    }
}
