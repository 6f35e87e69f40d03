/*
 * Shows the member web page in a WebView carrying the session cookie, with a progress dialog while
 * it loads. When a finished page's original URL contains "#ml-", the text after that marker
 * becomes the selectSteamerId extra, and StreamerMainActivity is started one second later through
 * a Handler and the shared pendingIntent field. The locale comes from the same "darkforest"
 * language preference used at login. onDestroy cancels any pending jump and dismisses the dialog.
 */
package com.quareno.darkforest.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;

import java.util.Locale;

import config.AppConstants;

import darkforest.api.ApiClient;

public class MemberCenterActivity extends AppCompatActivity {

    private TextView titleText;
    private WebView webView;
    public ProgressDialog loadingDialog;
    private ImageView backArrow;

    private FirebaseAnalytics analytics;
    private Handler handler = new Handler();
    private Intent pendingIntent;
    /**
     * Shared by onPageFinished and onDestroy. It reads pendingIntent only when it runs, so the
     * intent built by the most recently finished page is the one started.
     */
    private Runnable jumpRunnable = new Runnable() {

        @Override
        public void run() {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            startActivity(pendingIntent);
        }
    };

    /**
     * Uses the same code-to-locale mapping as the login screen but does not detect a language from
     * the system; with no stored language, the locale is left unchanged.
     */
    private void applyLocale() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        String lang = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("language", "tw");
        if (getSharedPreferences("darkforest", Context.MODE_PRIVATE).contains("language")) {
            if (lang.equals("cn")) {
                configuration.locale = Locale.CHINA;
            } else if (lang.equals("en")) {
                configuration.locale = Locale.ENGLISH;
            } else if (lang.equals("tw")) {
                configuration.locale = Locale.TAIWAN;
            } else if (lang.equals("vi")) {
                configuration.locale = new Locale("vi", "VN");
            } else if (lang.equals("th")) {
                configuration.locale = new Locale("th", "TH");
            } else if (lang.equals("ja")) {
                configuration.locale = Locale.JAPAN;
            } else if (lang.equals("ko")) {
                configuration.locale = Locale.KOREA;
            } else if (lang.equals("ru")) {
                configuration.locale = new Locale("ru", "RU");
            }
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center);
        analytics = FirebaseAnalytics.getInstance(this);

        applyLocale();
        loadingDialog = new ProgressDialog(this);
        // The dialog is visible from creation until the first page finishes loading.
        loadingDialog = ProgressDialog.show(this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));
        backArrow = findViewById(R.id.message_talk_title_left_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = findViewById(R.id.member_center_title);
        titleText.setText(getResources().getString(R.string.my_page_member_center));

        webView = findViewById(R.id.mypage_webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this WebView, so navigation stays inside the member page
                // rather than going to a browser.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pendingIntent = new Intent(getApplicationContext(), StreamerMainActivity.class);
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Example: an original URL ending in "#ml-123" gives selectSteamerId "123". With
                // several markers, only the text between the first and second is used. The dialog
                // is shown again during the one-second wait, and removeCallbacks keeps only one
                // jump pending when pages finish in quick succession.
                if (view.getOriginalUrl().contains("#ml-")) {
                    loadingDialog.show();
                    pendingIntent.putExtra("selectSteamerId", view.getOriginalUrl().split("#ml-")[1]);
                    handler.removeCallbacks(jumpRunnable);
                    handler.postDelayed(jumpRunnable, 1000);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // The cookie is set for the member URL before the first load, so that request carries
        // ApiClient.sessionCookie, which the login flow fills.
        CookieManager.getInstance().setCookie(AppConstants.memberUrl, ApiClient.sessionCookie);
        webView.loadUrl(AppConstants.memberUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        // Logs an analytics screen-view event on every resume, with a fixed screen name and this
        // class name.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "會員中心頁");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MemberCenterActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback prevents a delayed jump from starting StreamerMainActivity after
        // this screen is gone. Dismissing the dialog keeps its window from outliving the activity.
        handler.removeCallbacks(jumpRunnable);
        loadingDialog.dismiss();
        super.onDestroy();
    }
}
