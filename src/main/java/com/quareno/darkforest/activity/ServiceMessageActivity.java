/*
 * Shows a web page in a WebView with the app's session cookie attached, behind a progress dialog
 * that closes when the page finishes loading. onCreate applies the saved language, builds the
 * dialog, wires the back arrow and title, and configures the WebView client. It then stores the
 * cookie before loading the URL. onResume logs a screen view, and onDestroy closes the dialog.
 */
package com.quareno.darkforest.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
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

import darkforest.api.ApiClient;

import config.AppConstants;

public class ServiceMessageActivity extends AppCompatActivity {

    /**
     * Public so the WebView client below can reach it. It is created in onCreate, so
     * onPageFinished and onDestroy both depend on onCreate having run first.
     */
    public ProgressDialog progressDialog;
    private ImageView backButton;
    private TextView titleText;
    private WebView webView;
    private FirebaseAnalytics analytics;

    /**
     * Switches the resource locale only when a "language" key is saved, so the "tw" default never
     * applies by itself. A saved code outside the eight listed, such as "fr", leaves the locale as
     * it was but still writes the configuration back. Example: "ja" sets Locale.JAPAN, and later
     * getString calls return the Japanese texts.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center);

        analytics = FirebaseAnalytics.getInstance(this);

        // Runs before the dialog and title strings below are fetched, so those come from the
        // chosen locale.
        applyLanguage();

        // The dialog stays up until onPageFinished dismisses it; if the page never finishes, it
        // stays on screen until the screen is destroyed.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));

        backButton = (ImageView) findViewById(R.id.message_talk_title_left_arrow);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        titleText = (TextView) findViewById(R.id.member_center_title);
        titleText.setText(getResources().getString(R.string.my_page_member_service_message));

        webView = (WebView) findViewById(R.id.mypage_webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The isShowing check makes any later call, after another page in this WebView
                // finishes, do nothing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Enabled before the first load, so scripts on the first page already run.
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie is stored for the page URL before loadUrl, so the first request to that URL
        // already carries the value from ApiClient.sessionCookie. Swapping these two steps would
        // send the first request without it.
        cookieManager.setCookie(AppConstants.serviceMessageUrl, ApiClient.sessionCookie);
        webView.loadUrl(AppConstants.serviceMessageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen from another one logs another screen
        // view.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "客服留言頁");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ServiceMessageActivity");
        this.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog in case the page never finished, so it is not left on a destroyed
        // window.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
