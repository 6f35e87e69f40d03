/*
 * Shows the admin message web page inside a WebView, using the activity_member_center layout for
 * its title bar and back arrow. onCreate applies the saved language, opens a blocking progress
 * dialog, wires the back arrow to finish, then loads the admin message URL. Before the load it
 * hands the ApiClient session cookie to CookieManager for that URL, so the page request carries
 * the logged-in session. The WebViewClient closes the progress dialog once a page finishes.
 * onResume reports a screen view to Firebase Analytics each time the screen comes to the front.
 */
package com.quareno.darkforest.activity;

import android.app.ProgressDialog;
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

public class AdminMessageActivity extends AppCompatActivity {

    private ImageView backArrow; //返回鍵
    private WebView webView;
    private TextView titleView; //標題
    /**
     * Shown from onCreate until a page finishes loading; onDestroy dismisses it again in case the
     * page never finished.
     */
    public ProgressDialog loadingDialog;
    private FirebaseAnalytics analytics; //firebase中的analytics分析功能


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center);
        analytics = FirebaseAnalytics.getInstance(this);

        //處理語系
        applyLanguage();
        // The dialog strings are read after applyLanguage has run, so they already follow the
        // saved locale.
        loadingDialog = ProgressDialog.show(AdminMessageActivity.this,getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));


        //點擊返回鍵
        backArrow = findViewById(R.id.message_talk_title_left_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.member_center_title);
        // Text is set from resources here, after the locale switch, so the title matches the
        // chosen language.
        titleView.setText(getResources().getString(R.string.my_page_member_admin_message));


        //webview的動態設置
        webView = findViewById(R.id.mypage_webview);
        webView.setWebChromeClient(new WebChromeClient());//增加渲染
        webView.getSettings().setLoadWithOverviewMode(true);//設置WebView的寬度由webview控制，內容適應WebView寬高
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
                // The isShowing check makes later page loads in the same WebView skip the dismiss
                // once the dialog is already gone.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        webView.getSettings().setJavaScriptEnabled(true);

        //這裡較特殊,需要用CookieManager去丟cookie
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookie is set before loadUrl; otherwise the first request to the admin URL would go
        // out without the session.
        cookieManager.setCookie(AppConstants.adminMessageUrl, ApiClient.sessionCookie);
        webView.loadUrl(AppConstants.adminMessageUrl);
    }



    /**
     * Reads the language code from the darkforest preferences and switches the app Resources
     * locale to match. With no stored key nothing is touched and the system locale stays. A stored
     * code outside the eight handled, such as "de", leaves the locale as it was but still pushes
     * the configuration. Example: "vi" becomes Locale("vi","VN"), while "tw" maps to
     * Locale.TAIWAN.
     */
    private void applyLanguage() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        String lang = getSharedPreferences("darkforest", MODE_PRIVATE).getString("language", "tw");
        // 能夠使軟體重啟後也是使用者選定之語系,而不是起始預設語系
        if (getSharedPreferences("darkforest", MODE_PRIVATE).contains("language")) {
            if (lang.equals("cn")) {
                configuration.locale = Locale.CHINA ;
            } else if (lang.equals("en")) {
                configuration.locale = Locale.ENGLISH;
            } else if (lang.equals("tw")) {
                configuration.locale = Locale.TAIWAN;
            } else if (lang.equals("vi")) {
                configuration.locale = new Locale ("vi","VN");
            } else if (lang.equals("th")) {
                configuration.locale = new Locale ("th","TH");
            } else if (lang.equals("ja")) {
                configuration.locale = Locale.JAPAN;
            } else if (lang.equals("ko")) {
                configuration.locale = Locale.KOREA;
            } else if (lang.equals("ru")) {
                configuration.locale = new Locale ("ru","RU");
            }
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        //firebase, 網管訊息頁面
        Bundle bundle = new Bundle();
        // Logged on every resume, so coming back to this screen from another one records a further
        // view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "網管訊息頁");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "AdminMessageActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity when the user leaves before
        // the page finishes.
        loadingDialog.dismiss();
        super.onDestroy();
    }
}
