/*
 * Runs a top-up payment page in a WebView and hands the final checkout off to an outside app
 * through an ACTION_VIEW intent. onCreate loads one of two pay URLs, chosen by the saved language,
 * after setting the ApiClient session cookie for it. When a resource whose URL holds k=unionpay is
 * followed by the checkout page, the WebViewClient injects script that passes the page HTML to the
 * PaymentFormParser bridge. The parser copies the form's input values into this activity's fields,
 * and submitPaymentForm rebuilds them as query parameters, opens the result and finishes. Links
 * with the two wallet URL prefixes are offered to an outside app instead, with a fallback dialog
 * that points to a download page.
 */
package com.quareno.darkforest.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;

import java.util.Locale;

import darkforest.api.ApiClient;

import config.AppConstants;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChargeWebActivity extends AppCompatActivity {
    private ImageView exitImage;
    private WebView chargeWebView;
    private ProgressDialog loadingDialog;

    /**
     * Values of the checkout form's inputs, written only by PaymentFormParser and read only by
     * submitPaymentForm. An input missing from the parsed page leaves its field null, or at the
     * value from an earlier parse in this activity.
     */
    private String merchantId;
    private String merchantTradeNo;
    private String merchantTradeDate;
    private String paymentType;
    private String totalAmount;
    private String tradeDesc;
    private String itemName;
    private String returnUrl;
    private String choosePayment;
    private String checkMacValue;
    private String clientBackUrl;
    private String itemUrl;
    private String remark;
    private String redeem;
    private String unionPay;
    private String chooseSubPayment;
    private String orderResultUrl;
    private String needExtraPaidInfo;
    private String deviceSource;
    private String ignorePayment;
    private String creditInstallment;
    private String installmentAmount;
    /**
     * Set when a loaded resource URL holds k=unionpay and cleared once the checkout page is
     * intercepted, so injection happens only for a checkout load that follows such a resource.
     */
    private boolean unionPayPending = false;
    /**
     * apiUrl is the entry page for every language except cn, which gets cnApiUrl.
     */
    private String apiUrl = AppConstants.payUrl;
    private String cnApiUrl = AppConstants.payCnUrl;
    private FirebaseAnalytics analytics; //firebase中的analytics分析功能

    /**
     * Runs script inside the page that takes the html element's innerHTML, wraps it in a head tag
     * and passes the string to the HTMLOUT bridge registered in onCreate. It only works while
     * JavaScript is enabled on the WebView.
     */
    private void injectCheckoutHtmlScript(WebView webView) {
        webView.loadUrl("javascript:window.HTMLOUT.processForAioCheckOut" +
                "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    }

    /**
     * Reads the language code from the darkforest preferences and sets the Resources locale to
     * match. With no stored key the configuration is left alone; an unknown stored code keeps the
     * current locale but still updates the configuration. Example: "th" becomes Locale("th","TH").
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

    /**
     * Used as the exit image's click target; the view argument is not read.
     */
    private void onExitClicked(View view) {
        finish();
    }

    /**
     * Rebuilds the checkout request as a GET URL on payFormUrl, appending each parsed field under
     * the same input name it was read from. It then leaves the WebView by handing the URL to
     * whatever app handles ACTION_VIEW and closes this screen. It is reached from the JavaScript
     * bridge, so it runs on the WebView's script thread rather than the main thread.
     */
    private void submitPaymentForm() {
        String url = Uri.parse(AppConstants.payFormUrl)
                .buildUpon()
                .appendQueryParameter("MerchantID", merchantId)
                .appendQueryParameter("MerchantTradeNo", merchantTradeNo)
                .appendQueryParameter("MerchantTradeDate",merchantTradeDate)
                .appendQueryParameter("PaymentType", paymentType)
                .appendQueryParameter("TotalAmount", totalAmount)
                .appendQueryParameter("TradeDesc", tradeDesc)
                .appendQueryParameter("ItemName", itemName)
                .appendQueryParameter("ReturnURL", returnUrl)
                .appendQueryParameter("ChoosePayment", choosePayment)
                .appendQueryParameter("CheckMacValue", checkMacValue)
                .appendQueryParameter("ClientBackURL", clientBackUrl)
                .appendQueryParameter("ItemURL", itemUrl)
                .appendQueryParameter("Remark", remark)
                .appendQueryParameter("ChooseSubPayment", chooseSubPayment)
                .appendQueryParameter("OrderResultURL", orderResultUrl)
                .appendQueryParameter("NeedExtraPaidInfo", needExtraPaidInfo)
                .appendQueryParameter("DeviceSource", deviceSource)
                .appendQueryParameter("IgnorePayment", ignorePayment)
                .appendQueryParameter("CreditInstallment", creditInstallment)
                .appendQueryParameter("InstallmentAmount", installmentAmount)
                .appendQueryParameter("Redeem", redeem)
                .appendQueryParameter("UnionPay", unionPay)
                .build()
                .toString();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_web);

        //初始化分析工具
        analytics = FirebaseAnalytics.getInstance(this);

        //處理語系
        applyLanguage();

        exitImage = findViewById(R.id.exit_page_img);
        chargeWebView = findViewById(R.id.charge_web_view);

        // The bridge name HTMLOUT must match the object called by injectCheckoutHtmlScript, or the
        // injected call has nothing to reach.
        exitImage.setOnClickListener(createExitClickListener());
        chargeWebView.addJavascriptInterface(new PaymentFormParser(), "HTMLOUT");

        // The dialog blocks the screen until the first page finishes; onPageFinished dismisses it.
        loadingDialog = ProgressDialog.show(ChargeWebActivity.this,getResources().getString(R.string.setting_loading1), getResources().getString(R.string.dialog_wait));

        //webview的動態設置
        chargeWebView.setWebChromeClient(new WebChromeClient()); //增加渲染
        chargeWebView.setWebViewClient(new WebViewClient() {



            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // The marker can appear in any resource URL, not only in page navigations, because
                // this runs for every resource the WebView loads.
                if (url.contains("k=unionpay")) {
                    unionPayPending = true;
                }
                // Example: a resource whose URL holds k=unionpay sets the flag. The next resource
                // whose URL holds the checkout address triggers one injection, and the flag
                // resets. A later checkout load without a new k=unionpay marker is left alone.
                if (url.contains("https://payment.ecpay.com.tw/Cashier/AioCheckOut")) {
                    if (unionPayPending) {
                        injectCheckoutHtmlScript(view);

                        // Stopping the load keeps the WebView from going on with the checkout page
                        // whose form is being handed off through the bridge.
                        view.stopLoading();
                        unionPayPending = false;
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The isShowing check stops later pages in the same WebView from dismissing a
                // dialog that is already closed.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Wallet links go to openAlipayClient and return true so the WebView does not try
                // to load a scheme it cannot open itself; all other URLs stay in the WebView.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    openAlipayClient(url);
                    return true;
                } else {
                    view.loadUrl(url);
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
        // JavaScript is needed both by the pay pages and by the javascript: URL that
        // injectCheckoutHtmlScript loads.
        chargeWebView.getSettings().setJavaScriptEnabled(true);

        // 這裡較特殊,需要用CookieManager去丟cookie
        String currentLang = getSharedPreferences("darkforest", MODE_PRIVATE).getString("language", "tw");
        if (currentLang.equals("cn")) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cnApiUrl, ApiClient.sessionCookie);
            chargeWebView.loadUrl(cnApiUrl);
        } else {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(apiUrl, ApiClient.sessionCookie);
            chargeWebView.loadUrl(apiUrl);
        }
    }

    /**
     * Asks before leaving the app. On the positive button it opens the wallet URL with ACTION_VIEW
     * and finishes. If startActivity throws, as it does when no installed app handles the link, it
     * shows the install prompt instead and this screen stays open. The negative button only closes
     * the dialog.
     */
    public void openAlipayClient(String url) {
        new AlertDialog.Builder(this)
                .setMessage("前往支付宝客户端")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            showInstallAlipayDialog();
                        }
                    }
                })
                .setNegativeButton("否", null)
                .show();
    }

    /**
     * The install button opens the download page in a browser and finishes this screen. Cancel
     * only closes the dialog and leaves the payment page as it was.
     */
    public void showInstallAlipayDialog() {
        new AlertDialog.Builder(this)
                .setMessage("未检测到支付宝客户端，请安装后重试。")
                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                        startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Wraps onExitClicked, so tapping the exit image simply finishes the activity.
     */
    public View.OnClickListener createExitClickListener()
    {return view -> onExitClicked(view);}

    @Override
    protected void onResume() {
        super.onResume();

        //firebase, 充值頁面
        Bundle bundle = new Bundle();
        // Logged on every resume, so returning here from another screen, such as the wallet app,
        // records another view.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "充值頁");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ChargeWebActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Bridge object exposed to page script as HTMLOUT. processForAioCheckOut parses the
     * handed-over HTML with Jsoup, walks every input element and copies its value attribute into
     * the field matching its name attribute. Unknown names are skipped, and when two inputs share
     * a name the later one wins. An input with no value attribute sets its field to the empty
     * string.
     */
    class PaymentFormParser {
        @JavascriptInterface
        public void processForAioCheckOut(String htmlCode) {
            Document document = Jsoup.parse(htmlCode);
            Elements inputs = document.select("input");
            for (Element input : inputs) {
                String name = input.attr("name");
                String value = input.attr("value");
                switch (name) {
                    case "MerchantID":
                        merchantId = value;
                        break;
                    case "MerchantTradeNo":
                        merchantTradeNo = value;
                        break;
                    case "MerchantTradeDate":
                        merchantTradeDate = value;
                        break;
                    case "PaymentType":
                        paymentType = value;
                        break;
                    case "TotalAmount":
                        totalAmount = value;
                        break;
                    case "TradeDesc":
                        tradeDesc = value;
                        break;
                    case "ItemName":
                        itemName = value;
                        break;
                    case "ReturnURL":
                        returnUrl = value;
                        break;
                    case "ChoosePayment":
                        choosePayment = value;
                        break;
                    case "CheckMacValue":
                        checkMacValue = value;
                        break;
                    case "ClientBackURL":
                        clientBackUrl = value;
                        break;
                    case "ItemURL":
                        itemUrl = value;
                        break;
                    case "Remark":
                        remark = value;
                        break;
                    case "Redeem":
                        redeem = value;
                        break;
                    case "UnionPay":
                        unionPay = value;
                        break;
                    case "ChooseSubPayment":
                        chooseSubPayment = value;
                        break;
                    case "OrderResultURL":
                        orderResultUrl = value;
                        break;
                    case "NeedExtraPaidInfo":
                        needExtraPaidInfo = value;
                        break;
                    case "DeviceSource":
                        deviceSource = value;
                        break;
                    case "IgnorePayment":
                        ignorePayment = value;
                        break;
                    case "CreditInstallment":
                        creditInstallment = value;
                        break;
                    case "InstallmentAmount":
                        installmentAmount = value;
                        break;
                }
            }
            // Submission comes after the loop so every field taken from this page is in place
            // before the URL is built. It runs even when no known input was found, using whatever
            // values the fields already hold.
            submitPaymentForm();
        }
    }


}
