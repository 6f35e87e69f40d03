/*
 * Shows the evaluations left for a streamer, the viewer's remaining evaluation count, and a button
 * that opens an evaluation dialog. onCreate picks a festival-themed layout and reads the streamer
 * number, nick and starting count from the launching intent. It then shows a progress dialog and
 * passes an empty adapter and this activity to ApiClient.loadEvaluations. The public methods
 * further down update the screen afterwards: they switch between the list and the empty message,
 * store the quota, reload, and refresh the count. Refreshing the count also closes the progress
 * dialog.
 */
package com.quareno.darkforest.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;

import java.util.Locale;

import org.json.JSONArray;

import app.adapter.EvaluateAdapter;

import data.EvaluationInfo;

import app.dialog.EvaluateDialog;

import darkforest.api.ApiClient;

public class StreamerEvaluateActivity extends AppCompatActivity {

    /**
     * Read from the intent extra "no". It defaults to 0 when the extra is missing, and that value
     * is passed to every load call and to the dialog.
     */
    private int streamerNo;
    private ListView evaluateList;
    private TextView nickText;
    private ImageView exitImage;
    private TextView noEvaText;
    private TextView remainingText;
    private ImageView moreButton;
    /**
     * Null until setEvaQuota runs. Both the more-button handler and updateRemaining read it.
     */
    private EvaluationInfo evaQuota;
    private EvaluateAdapter evaluateAdapter;
    public ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;

    /**
     * Static accessors that the anonymous listener in onCreate uses to read this instance's
     * fields.
     */
    static int getStreamerNo(StreamerEvaluateActivity activity) {
        return activity.streamerNo;
    }

    static EvaluationInfo getEvaQuota(StreamerEvaluateActivity activity) {
        return activity.evaQuota;
    }

    /**
     * Switches the resource locale only when a "language" key is saved. An unknown code keeps the
     * current locale but still writes the configuration back. Example: "th" builds Locale("th",
     * "TH").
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

    private void closePage(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "festival" key yields an empty string, which selects the default layout.
        String pageType = getSharedPreferences("darkforest", Activity.MODE_PRIVATE).getString("festival", "");

        // Pick the themed layout for the current festival
        switch (pageType) {
            case "easter":
                setContentView(R.layout.activity_evaluate_easter);
                break;
            case "mid_autumn":
                setContentView(R.layout.activity_evaluate_mid_autumn);
                break;
            case "double_10":
                setContentView(R.layout.activity_evaluate_double_10);
                break;
            case "double_11":
                setContentView(R.layout.activity_evaluate_double_11);
                break;
            case "chinese_new_year":
                setContentView(R.layout.activity_evaluate_new_year);
                break;
            case "winter":
                setContentView(R.layout.activity_evaluate_winter);
                break;
            case "christmas":
                setContentView(R.layout.activity_evaluate_christmas);
                break;
            case "halloween":
                setContentView(R.layout.activity_evaluate_halloween);
                break;
            case "chinese_valentine":
                setContentView(R.layout.activity_evaluate_chinese_valentine);
                break;
            // white_day falls through to share the valentine layout.
            case "white_day":
            case "valentine":
                setContentView(R.layout.activity_evaluate_valentine);
                break;
            case "labor":
                setContentView(R.layout.activity_evaluate_labor);
                break;
            case "lantern":
                setContentView(R.layout.activity_evaluate_lantern);
                break;
            case "dragon_boat":
                setContentView(R.layout.activity_evaluate_dragon_boat);
                break;
            case "thanksgiving":
                setContentView(R.layout.activity_evaluate_thanksgiving);
                break;
            case "new_year":
                setContentView(R.layout.activity_evaluate_2022);
                break;
            default:
                setContentView(R.layout.activity_evaluate);
                break;
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Runs after setContentView, so texts already inflated from the layout keep their locale.
        // Strings fetched afterwards, such as the dialog and alert texts, follow the chosen one.
        applyLanguage();

        Intent intent = getIntent();
        streamerNo = intent.getIntExtra("no", 0);

        evaluateList = (ListView) findViewById(R.id.evaluate_list);
        nickText = (TextView) findViewById(R.id.streamer_nick);
        exitImage = (ImageView) findViewById(R.id.exit_page_img);
        noEvaText = (TextView) findViewById(R.id.no_eva_text);
        remainingText = (TextView) findViewById(R.id.eva_remaining);
        moreButton = (ImageView) findViewById(R.id.more_btn);

        // From here the dialog closes in one of two ways: right away when there is no network, or
        // later in updateRemaining.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));

        // Without a network the load below is still started, but the dialog is closed right away.
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(this)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        remainingText.setVisibility(View.VISIBLE);
        // Shows the count from the "evaTimes" extra, or 0 if it is absent, until updateRemaining
        // replaces it with the fetched quota. Appending "" turns the int into text; setText given
        // a bare int would treat it as a resource id.
        remainingText.setText(intent.getIntExtra("evaTimes", 0) + "");

        exitImage.setOnClickListener((v) -> {
            closePage(v);
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // evaQuota stays null until setEvaQuota runs; a tap before the quota arrives does
                // nothing.
                if (getEvaQuota(StreamerEvaluateActivity.this) == null) {
                    return;
                }
                // Example: a quota of 0 only shows the no-times alert. A quota of 2 opens the
                // dialog aimed at this streamer's number, shown through the framework fragment
                // manager under the tag "evaluateFragment".
                if (getEvaQuota(StreamerEvaluateActivity.this).getEvaTimes() == 0) {
                    showAlert(getResources().getString(R.string.dialog_no_eva_times));
                } else {
                    EvaluateDialog fragment = new EvaluateDialog();
                    fragment.setContext(StreamerEvaluateActivity.this);
                    fragment.setActivity(StreamerEvaluateActivity.this);
                    fragment.setTargetId(getStreamerNo(StreamerEvaluateActivity.this));
                    fragment.show(getFragmentManager(), "evaluateFragment");
                }
            }
        });

        nickText.setText(intent.getStringExtra("nick"));

        // A null divider removes the separator lines between rows.
        evaluateList.setDivider(null);

        // Starts empty so the list has an adapter before any data arrives. This same adapter
        // object is later passed to reloadEvaluations.
        evaluateAdapter = new EvaluateAdapter(this, new JSONArray());
        evaluateList.setAdapter(evaluateAdapter);

        ApiClient.loadEvaluations(getApplicationContext(), streamerNo, evaluateAdapter, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        // Reads the nick from the intent again, so the screen name matches the header set in
        // onCreate.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "評價-" + this.getIntent().getStringExtra("nick"));
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "StreamerEvaluateActivity");
        this.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Not cancelable, so back or a tap outside does not close it; only the OK button does.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hides the list and shows the empty message; showEvaluations shows the list again.
     */
    public void showNoEvaluations() {
        noEvaText.setVisibility(View.VISIBLE);
        evaluateList.setVisibility(View.GONE);
    }

    /**
     * Reverses showNoEvaluations, showing the list and hiding the empty message.
     */
    public void showEvaluations() {
        noEvaText.setVisibility(View.GONE);
        evaluateList.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the quota that the more button checks and that updateRemaining displays.
     */
    public void setEvaQuota(EvaluationInfo evaQuota) {
        this.evaQuota = evaQuota;
    }

    /**
     * Repeats the onCreate load with the stored streamer number and the existing adapter; no new
     * adapter is created.
     */
    public void reloadEvaluations() {
        ApiClient.loadEvaluations(getApplicationContext(), this.streamerNo, this.evaluateAdapter, this);
    }

    public void updateRemaining() {
        // Requires setEvaQuota to have run first, since evaQuota is used here directly. This is
        // also where the progress dialog from onCreate closes when a network was available.
        remainingText.setText(evaQuota.getEvaTimes() + "");

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
