package com.quareno.darkforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.quareno.darkforest.activity.AdminMessageActivity;
import com.quareno.darkforest.activity.ChargeWebActivity;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.MemberCenterActivity;
import com.quareno.darkforest.activity.ServiceMessageActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import config.AppConstants;
import darkforest.api.ApiClient;

/** Issue 11: buying points and the member, admin and service pages (WebViews with the session cookie). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * getInputStream throws on a 4xx or 5xx status, so a failing page fails the test rather than
     * returning an error body.
     */
    static String get(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page the activity's WebView was asked to load, as the server answers it with the cookie CookieManager holds for it. */
    static String page(Activity activity, int webView) throws Exception {
        String url = shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
        // The cookie comes from CookieManager for that URL. The page only sees the session if the
        // activity stored it there.
        return get(url, CookieManager.getInstance().getCookie(url));
    }

    /** Clicks a panel of the main screen's "my page" and starts the activity it opens. */
    static <T extends Activity> T openFrom(MainActivity main, int panel, Class<T> type) throws Exception {
        main.findViewById(panel).performClick();
        // The activity is built from the intent main actually started, so its extras arrive as in
        // the app.
        return Robolectric.buildActivity(type, TestBackend.started(main, type)).setup().get();
    }

    /** The next outside (ACTION_VIEW) intent the activity started. */
    static Intent outside(Activity activity) throws Exception {
        final Intent[] found = new Intent[1];
        TestBackend.until(() -> {
            // This stops at the first ACTION_VIEW intent. Intents taken before it are dropped, and
            // those after it stay queued for a later call.
            for (Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                found[0] = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void chargePageLoadsWithTheSessionAndHandsPaymentOutside() throws Exception {
        MainActivity main = MessagesTest.signIn("m11pay");
        // Points are credited before the page is opened, so the page shows 70.
        TestBackend.server().creditPoints("m11pay", 70);
        ChargeWebActivity charge = openFrom(main, R.id.mypage_charge_panel, ChargeWebActivity.class);
        WebView web = charge.findViewById(R.id.charge_web_view);
        assertEquals(AppConstants.payUrl, shadowOf(web).getLastLoadedUrl());
        String page = page(charge, R.id.charge_web_view);
        assertTrue(page.contains("70 points"));

        // UnionPay: the link marks the order, the processor's checkout page is read (jsoup) and re-sent outside.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The href is relative, so the base URL is prepended. Calling onLoadResource stands for
        // the WebView fetching the link.
        client.onLoadResource(web, AppConstants.baseUrl + Jsoup.parse(page).select("a:contains(UnionPay)").attr("href"));
        // Robolectric's WebView runs no script. The test therefore checks that the client injected
        // the call to HTMLOUT, then makes that call itself with the HTML.
        client.onLoadResource(web, "https://payment.ecpay.com.tw/Cashier/AioCheckOut/V5");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processForAioCheckOut('<head>'"));
        Object parser = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method read = parser.getClass().getMethod("processForAioCheckOut", String.class);
        // The interface's class need not be public, so the method is made accessible before
        // invoking.
        read.setAccessible(true);
        read.invoke(parser, "<head>" + page + "</head>");
        Intent relay = outside(charge);
        assertTrue(relay.getDataString().startsWith(AppConstants.payFormUrl + "?MerchantID=2000132&MerchantTradeNo=DF"));
        assertEquals("1000", relay.getData().getQueryParameter("TotalAmount"));
        assertTrue(charge.isFinishing());
        // Sending payment outside leaves the server's points unchanged.
        assertEquals(70, TestBackend.server().points("m11pay"));

        // Alipay: asked first, then handed to the Alipay app.
        charge = Robolectric.buildActivity(ChargeWebActivity.class).setup().get();
        web = charge.findViewById(R.id.charge_web_view);
        String alipay = Jsoup.parse(page).select("a:contains(Alipay)").attr("href");
        // True means the client handles the link itself, asking first, instead of letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, alipay));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(alipay, outside(charge).getDataString());
        assertTrue(charge.isFinishing());
    }

    /** Chinese uses the mbcn page; other links load in place; without an Alipay app the install page is offered. */
    @Test
    public void chineseChargePageAndNoAlipayClient() throws Exception {
        MessagesTest.signIn("m11paycn");
        // commit writes synchronously, so the language is stored before the activity is built and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("darkforest", 0).edit().putString("language", "cn").commit();
        ChargeWebActivity charge = Robolectric.buildActivity(ChargeWebActivity.class).setup().get();
        WebView web = charge.findViewById(R.id.charge_web_view);
        assertEquals(AppConstants.payCnUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(page(charge, R.id.charge_web_view).contains("/pay/mbcn/buy101/"));
        String relay = AppConstants.baseUrl + "/pay/mbcn/buy101/2-a-1-s-x_.aspx?MerchantTradeNo=DF1";
        // False hands the link back to the WebView, which then records it as the last loaded URL.
        assertEquals(false, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, relay));
        assertEquals(relay, shadowOf(web).getLastLoadedUrl());

        // startActivity now throws for any intent nothing resolves. Only the install page in a
        // browser resolves, so the alipays link finds no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(charge.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://d.alipay.com")), browser);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=20000067");
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install dialog comes after the first one's click, so the test waits for a different
        // latest dialog.
        TestBackend.until(() -> ShadowDialog.getLatestDialog() != ask);
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("立即安装", install.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://d.alipay.com", outside(charge).getDataString());
    }

    @Test
    public void memberCenterLinkOpensTheStreamersPage() throws Exception {
        MainActivity main = MessagesTest.signIn("m11member");
        get(AppConstants.apiUrl + "?code=9&ml=1003&favorites=1", ApiClient.sessionCookie);
        MemberCenterActivity member = openFrom(main, R.id.member_center_panel, MemberCenterActivity.class);
        WebView web = member.findViewById(R.id.mypage_webview);
        assertEquals(AppConstants.memberUrl, shadowOf(web).getLastLoadedUrl());
        String page = page(member, R.id.mypage_webview);
        assertTrue(page.contains("Nick m11member"));

        // The page-load callbacks run as for a finished load before any link is followed.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // A link to a place on the page is no streamer's.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppConstants.memberUrl + "#top");
        // Whatever the anchor link posted runs now, so anything it started is queued ahead of the
        // streamer's activity.
        ShadowLooper.idleMainLooper();
        String link = Jsoup.parse(page).select("a:contains(Nova)").attr("href");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppConstants.memberUrl + link);
        // The extra key is checked exactly as the app spells it.
        assertEquals("1003", TestBackend.started(member, StreamerMainActivity.class).getStringExtra("selectSteamerId"));
    }

    @Test
    public void adminAndServicePagesLoadWithTheSession() throws Exception {
        MainActivity main = MessagesTest.signIn("m11admin");
        AdminMessageActivity admin = openFrom(main, R.id.member_admin_msg_panel, AdminMessageActivity.class);
        assertEquals(AppConstants.adminMessageUrl, shadowOf((WebView) admin.findViewById(R.id.mypage_webview)).getLastLoadedUrl());
        assertTrue(page(admin, R.id.mypage_webview).contains("No messages from the admin for Nick m11admin."));

        ServiceMessageActivity service = openFrom(main, R.id.member_service_msg_panel, ServiceMessageActivity.class);
        assertEquals(AppConstants.serviceMessageUrl, shadowOf((WebView) service.findViewById(R.id.mypage_webview)).getLastLoadedUrl());
        // The member number is read from the server, which assigns it.
        assertTrue(page(service, R.id.mypage_webview).contains("your member number is " + TestBackend.server().userNo("m11admin")));
    }
}
