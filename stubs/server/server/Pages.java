// Backend replacement: stands in for the app's server. This file draws what is not JSON: the captcha
// PNG, placeholder images, the Lottie gift animation, and the HTML pages (legal, member, admin, service,
// payment) the app opens in WebViews.
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public class Pages {
    /** A one-second Lottie animation: a pink square that grows and turns. */
    static final String LOTTIE = "{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":200,\"h\":200,\"nm\":\"gift\","
            + "\"ddd\":0,\"assets\":[],\"layers\":[{\"ddd\":0,\"ind\":1,\"ty\":4,\"nm\":\"box\",\"sr\":1,\"ks\":{"
            + "\"o\":{\"a\":0,\"k\":100},\"r\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[0],\"e\":[90]},{\"t\":30}]},"
            + "\"p\":{\"a\":0,\"k\":[100,100,0]},\"a\":{\"a\":0,\"k\":[0,0,0]},"
            + "\"s\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[10,10,100],\"e\":[100,100,100]},{\"t\":30}]}},\"ao\":0,"
            + "\"shapes\":[{\"ty\":\"rc\",\"d\":1,\"s\":{\"a\":0,\"k\":[120,120]},\"p\":{\"a\":0,\"k\":[0,0]},"
            + "\"r\":{\"a\":0,\"k\":16},\"nm\":\"rect\"},{\"ty\":\"fl\",\"c\":{\"a\":0,\"k\":[0.92,0.64,0.69,1]},"
            + "\"o\":{\"a\":0,\"k\":100},\"r\":1,\"nm\":\"fill\"}],\"ip\":0,\"op\":30,\"st\":0,\"bm\":0}]}";

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    /** A PNG with the text drawn in dark grey on a light background with a few noise lines. */
    static byte[] png(String text, int width, int height, boolean noise) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hue = text.hashCode();
        g.setColor(noise ? new Color(235, 235, 225) : new Color(120 + (hue & 0x7f), 120 + (hue >> 8 & 0x7f), 120 + (hue >> 16 & 0x7f)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(40, 40, 60));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 2)));
        g.drawString(text, Math.max(2, (width - g.getFontMetrics().stringWidth(text)) / 2), height * 2 / 3);
        for (int i = 0; noise && i < 4; i++) {
            g.drawLine(0, (hue >>> i * 3) % height, width, (hue >>> i * 5) % height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The pages under /page/: eula, privacy, faq, announcement, member, admin, service (lang=cn for Chinese). */
    static String page(String name, boolean cn, Store store, Store.User u) {
        switch (name) {
            case "eula":
                return html(cn ? "用户协议" : "Terms of use", "<p>" + (cn ? "使用本服务即表示同意本协议。"
                        : "Using Dark Forest means agreeing to these terms. Be kind in the rooms.") + "</p>");
            case "privacy":
                return html(cn ? "隐私政策" : "Privacy policy", "<p>" + (cn ? "我们只保存登录所需的资料。"
                        : "We keep only what logging in and your points need.") + "</p>");
            case "faq":
                return html("FAQ", "<p>Q: How do I get points?<br>A: From the charge page.</p>");
            case "announcement":
                StringBuilder news = new StringBuilder();
                for (String item : store.news) {
                    news.append("<p>").append(escape(item)).append("</p>");
                }
                return html(cn ? "公告" : "Announcements", news.toString());
            case "member":
                if (u == null) {
                    return html(cn ? "会员中心" : "Member center", "<p>Please log in.</p>");
                }
                StringBuilder follows = new StringBuilder("<ul>");
                for (int id : u.follows) {
                    follows.append("<li><a href=\"#ml-").append(id).append("\">")
                            .append(escape(store.streamers.get(id).optString("nick"))).append("</a></li>");
                }
                return html(cn ? "会员中心" : "Member center", "<p id=\"nick\">" + escape(u.nick) + "</p><p id=\"points\">"
                        + u.points + " points</p><h2>Following</h2>" + follows + "</ul>");
            case "admin":
                return html("Admin messages", u == null ? "<p>Please log in.</p>" : "<p>No messages from the admin for "
                        + escape(u.nick) + ".</p>");
            case "service":
                return html("Customer service", u == null ? "<p>Please log in.</p>" : "<p>Write to service@example.com; "
                        + "your member number is " + u.no + ".</p>");
            default:
                return null;
        }
    }

    /**
     * The payment pages. buy.aspx lists the packages with the session's points; choosing one leads to the
     * form relay page (buy101), whose form answers that the order is unpaid: no purchase ever completes.
     */
    static String pay(HttpUrl url, Store.User u) {
        String path = url.encodedPath();
        if (path.contains("/buy101/")) {
            return html("Payment", "<p id=\"result\">Unpaid: order " + escape(String.valueOf(url.queryParameter("MerchantTradeNo")))
                    + " was not paid.</p>");
        }
        if (u == null) {
            return html("Charge", "<p>Please log in.</p>");
        }
        String relay = path.contains("/mbcn/") ? "/pay/mbcn/buy101/2-a-1-s-x_.aspx" : "/pay/mb/buy101/2-a-1-s-x_.aspx";
        StringBuilder body = new StringBuilder("<p id=\"points\">" + u.points + " points</p>");
        for (int points : new int[]{100, 500, 1000}) {
            String trade = "DF" + u.no + "x" + points;
            body.append("<form method=\"get\" action=\"").append(relay).append("\">")
                    .append("<input type=\"hidden\" name=\"MerchantID\" value=\"2000132\">")
                    .append("<input type=\"hidden\" name=\"MerchantTradeNo\" value=\"").append(trade).append("\">")
                    .append("<input type=\"hidden\" name=\"TotalAmount\" value=\"").append(points).append("\">")
                    .append("<input type=\"hidden\" name=\"ItemName\" value=\"").append(points).append(" points\">")
                    .append("<button type=\"submit\">").append(points).append(" points</button></form>");
        }
        body.append("<p><a href=\"").append(relay).append("?k=unionpay&MerchantTradeNo=DF").append(u.no).append("\">UnionPay</a> ")
                .append("<a href=\"alipays://platformapi/startapp?appId=20000067&trade=DF").append(u.no).append("\">Alipay</a></p>");
        return html("Charge", body.toString());
    }

    /** The upgrade description: the latest version is a setting (darkforest.latest_version). */
    static JSONObject upgrade(Store store) throws org.json.JSONException {
        String file = "darkforest-" + store.latestVersion + ".apk";
        return new JSONObject().put("ver", store.latestVersion).put("remark", "Version " + store.latestVersion + " is available.")
                .put("file", file).put("url", store.base + "/files/" + file);
    }
}
