/*
 * Lists a streamer's diary entries in a RecyclerView, inside a page frame chosen by the saved
 * festival theme. The data comes in through the static diaries list and streamerNick string, which
 * onCreate reads once. onCreate applies the saved language, inflates the themed layout, fills in
 * the nick, and shows either the list or a no-diary message. It then attaches a DiaryAdapter.
 * onResume logs a screen view named after the same static nick.
 */
package com.quareno.darkforest.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.adapter.DiaryAdapter;

public class StreamerDiaryActivity extends AppCompatActivity {

    private ImageView exitImage;
    private TextView streamerNickText;
    private TextView noDiaryText;
    private RecyclerView diaryRecycler;
    private DiaryAdapter diaryAdapter;
    /**
     * Static, so it must hold the entries before this activity is created. onCreate reads it only
     * once, to choose between the list and the empty message and to build the adapter.
     */
    public static List diaries = new ArrayList();
    /**
     * Static like diaries. It is shown in the header and appended to the analytics screen name; an
     * empty string leaves the header blank.
     */
    public static String streamerNick = "";
    private FirebaseAnalytics analytics;

    /**
     * Changes the resource locale only when a "language" key is saved. An unknown code keeps the
     * current locale but still writes the configuration back. Example: "ko" sets Locale.KOREA.
     */
    private void applyLanguage() {
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Activity.MODE_PRIVATE);

        String language = sharedPreferences.getString("language", "tw");

        if (getSharedPreferences("darkforest", Activity.MODE_PRIVATE).contains("language")) {
            if (language.equals("cn")) {
                configuration.locale = Locale.CHINA;
            } else if (language.equals("en")) {
                configuration.locale = Locale.ENGLISH;
            } else if (language.equals("tw")) {
                configuration.locale = Locale.TAIWAN;
            } else if (language.equals("vi")) {
                configuration.locale = new Locale("vi", "VN");
            } else if (language.equals("th")) {
                configuration.locale = new Locale("th", "TH");
            } else if (language.equals("ja")) {
                configuration.locale = Locale.JAPAN;
            } else if (language.equals("ko")) {
                configuration.locale = Locale.KOREA;
            } else if (language.equals("ru")) {
                configuration.locale = new Locale("ru", "RU");
            }
            resources.updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Receives the clicked view only to match the listener below; it ignores the view and finishes
     * the activity.
     */
    private void closePage(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the layout is inflated, so its texts (the no-diary message) follow the chosen locale.
        applyLanguage();

        // A missing "festival" key yields an empty string, which falls through to the default
        // layout.
        String pageType = getSharedPreferences("darkforest", Activity.MODE_PRIVATE).getString("festival", "");

        // Pick the themed layout for the current festival
        switch (pageType) {
            case "easter":
                setContentView(R.layout.activity_streamer_diary_easter);
                break;
            case "mid_autumn":
                setContentView(R.layout.activity_streamer_diary_mid_autumn);
                break;
            case "double_10":
                setContentView(R.layout.activity_streamer_diary_double_10);
                break;
            case "double_11":
                setContentView(R.layout.activity_streamer_diary_double_11);
                break;
            case "chinese_new_year":
                setContentView(R.layout.activity_streamer_diary_new_year);
                break;
            case "winter":
                setContentView(R.layout.activity_streamer_diary_winter);
                break;
            case "christmas":
                setContentView(R.layout.activity_streamer_diary_christmas);
                break;
            case "halloween":
                setContentView(R.layout.activity_streamer_diary_halloween);
                break;
            case "chinese_valentine":
                setContentView(R.layout.activity_streamer_diary_chinese_valentine);
                break;
            // white_day has no body of its own and falls through, so it uses the valentine layout.
            case "white_day":
            case "valentine":
                setContentView(R.layout.activity_streamer_diary_valentine);
                break;
            case "labor":
                setContentView(R.layout.activity_streamer_diary_labor);
                break;
            case "lantern":
                setContentView(R.layout.activity_streamer_diary_lantern);
                break;
            case "dragon_boat":
                setContentView(R.layout.activity_streamer_diary_dragon_boat);
                break;
            case "thanksgiving":
                setContentView(R.layout.activity_streamer_diary_thanksgiving);
                break;
            // new_year picks the year-named layout, which is separate from the one chosen for
            // chinese_new_year.
            case "new_year":
                setContentView(R.layout.activity_streamer_diary_2022);
                break;
            // Any unlisted value, including the empty default, uses the plain layout.
            default:
                setContentView(R.layout.activity_streamer_diary);
                break;
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Every themed layout above must define these four IDs. A missing one returns null here,
        // and the calls below would then throw.
        exitImage = (ImageView) findViewById(R.id.exit_page_img);
        noDiaryText = (TextView) findViewById(R.id.no_diary_text);
        diaryRecycler = (RecyclerView) findViewById(R.id.diary_recycle);
        streamerNickText = (TextView) findViewById(R.id.streamer_nick);
        streamerNickText.setText(streamerNick);

        // Example: an empty list shows the no-diary text and removes the RecyclerView from the
        // layout with GONE; three entries do the reverse. The adapter is attached in both cases.
        if (diaries.size() == 0) {
            noDiaryText.setVisibility(View.VISIBLE);
            diaryRecycler.setVisibility(View.GONE);
        } else {
            noDiaryText.setVisibility(View.GONE);
            diaryRecycler.setVisibility(View.VISIBLE);
        }

        // Built on the same static list object read above.
        diaryAdapter = new DiaryAdapter(this, diaries);
        diaryRecycler.setLayoutManager(new LinearLayoutManager(this));
        diaryRecycler.setAdapter(diaryAdapter);

        exitImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closePage(v);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        // The nick is appended to the screen name, so each streamer's diary is logged as a
        // separate screen.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "心情日誌-" + streamerNick);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "StreamerDiaryActivity");
        this.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

}
