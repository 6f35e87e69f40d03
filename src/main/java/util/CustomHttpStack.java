package util;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The HTTP stack of ApiClient's request queue: HurlStack, with the response's Set-Cookie lines
 * handed on as one header. Volley keeps one value per header name, so of several Set-Cookie lines
 * only the last would reach NetworkResponse.headers; here their name=value parts are joined with
 * "; " (attributes such as path and HttpOnly dropped), which is the form ApiClient sends back as its
 * cookie header (loadCaptcha keeps it as responseCookie). Every other header passes unchanged.
 */
public class CustomHttpStack extends HurlStack {

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        HttpResponse response = super.executeRequest(request, additionalHeaders);
        List<Header> headers = new ArrayList<Header>();
        StringBuilder cookies = new StringBuilder();
        for (Header header : response.getHeaders()) {
            // Header names are case-insensitive, so "set-cookie" is caught as well.
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                String value = header.getValue();
                int end = value.indexOf(';');
                // Example: "sid=abc; Path=/; HttpOnly" gives "sid=abc"; with "lang=en" on a second
                // line the result is "sid=abc; lang=en".
                String pair = (end < 0 ? value : value.substring(0, end)).trim();
                // A value starting with ';' gives an empty pair, which is skipped so no stray "; "
                // appears.
                if (pair.length() > 0) {
                    if (cookies.length() > 0) {
                        cookies.append("; ");
                    }
                    cookies.append(pair);
                }
            } else {
                headers.add(header);
            }
        }
        if (cookies.length() > 0) {
            // One combined header, added after all the others, and none at all when no line had a
            // pair.
            headers.add(new Header("Set-Cookie", cookies.toString()));
        }
        // A response without a body (HEAD, 204, 304) comes back with no content stream.
        if (response.getContent() == null) {
            return new HttpResponse(response.getStatusCode(), headers);
        }
        // Length and stream are handed on unread, so the body is not consumed here.
        return new HttpResponse(response.getStatusCode(), headers, response.getContentLength(), response.getContent());
    }
}
