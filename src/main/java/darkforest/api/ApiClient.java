/*
 * Wraps calls to the backend as static methods that share one lazily created Volley queue and a
 * set of static session fields. A typical method checks connectivity through
 * PermisssionRequestActivity, builds a GET or POST URL whose code parameter selects the server
 * action, and attaches cookie and user-agent headers. On the main-thread callback it parses a JSON
 * body whose status field is 1 on success and otherwise carries an err text. Results go straight
 * into the activity, adapter, dialog or view passed in, or into the static fields. Login needs an
 * order: loadCaptcha records the captcha cookie and user agent, login or registerAccount sends
 * that cookie back, and a successful login promotes it to sessionCookie for later calls.
 */
package darkforest.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.LoginActivity;
import com.quareno.darkforest.activity.MainActivity;
import com.quareno.darkforest.activity.MessageDetailActivity;
import com.quareno.darkforest.activity.PermisssionRequestActivity;
import com.quareno.darkforest.activity.StreamRoomActivity;
import com.quareno.darkforest.activity.StreamerEvaluateActivity;
import com.quareno.darkforest.activity.StreamerMainActivity;

import app.adapter.EvaluateAdapter;
import app.adapter.GiftAdapter;
import app.adapter.GiftGridAdapter;
import app.adapter.MessageDetailAdapter;
import app.adapter.MessageListAdapter;
import app.adapter.StreamerAdapter;

import app.dialog.AnnouncementDialog;
import app.dialog.EvaluateDialog;
import app.dialog.ForgetPasswordDialog;
import app.dialog.RegisterDialog;

import data.ChatMessage2;
import data.EvaluationInfo;
import data.GiftItem;
import data.MessageItem;
import data.Streamer;
import data.StreamerItem;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import config.AppConstants;

import callback.LoginCallback;

import util.CustomHttpStack;
import util.IpUtils;
import helper.RoomDialogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Every member is static and the class is abstract, so it cannot be instantiated directly and
 * callers use it only as a namespace for its request methods and shared fields.
 */
public abstract class ApiClient {
    /**
     * Null until the first call of any method here. Each method checks for null and creates the
     * queue with a CustomHttpStack, so whichever method runs first builds it and every later call
     * reuses it.
     */
    public static RequestQueue requestQueue;

    /**
     * Sent at the end of the User-agent header on most requests, and compared for exact equality
     * with the server's ver field in checkUpgrade. If the two values differ in either direction,
     * checkUpgrade takes the update branch.
     */
    public static long appVersion = 2024050701L;
    /**
     * Cookie header for ordinary requests. In this class only login assigns it, by copying
     * responseCookie, so requests sent before a successful login carry an empty cookie.
     */
    public static String sessionCookie = "";
    // Cookie received with the captcha image; becomes the session cookie after a successful login.
    public static String responseCookie = "";
    /**
     * When non-empty, getUserAgent returns it unchanged. loadCaptcha fills it with the same format
     * that getUserAgent would otherwise build on each call.
     */
    public static String userAgentOverride = "";
    /**
     * Sent as the FcmToken query parameter on logout. This class reads it but does not assign it.
     */
    public static String fcmToken = "";
    /**
     * rewardLevel, nickname and points are filled from the rewardlevel, nickname and points reply
     * fields by login, autoLogin and loadUserInfo. sendGift and sendGiftWithCallback also
     * overwrite points with the balance the server returns.
     */
    public static int rewardLevel;
    public static String nickname = "";
    public static int points;
    /**
     * Appended as the last entry in showNews and paired there with the server's current index.
     * This class only reads it.
     */
    public static String announcement = "";
    /**
     * Holds the push value from the most recent updatePushStatus reply.
     */
    public static int pushState;

    /**
     * Fetches the conversation list (code 1600) and shows the sum of all unread counts as the home
     * badge. When offline it only shows a toast and sends nothing. Example: conversations with 2,
     * 0 and 5 unread give a badge of 7. An empty list gives 0, which is still passed to
     * updateHomeBadge.
     */
    public static void loadUnreadCount(final Context context, final MainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            // Lazy creation shared by every method below. Without this check the first request
            // would hit a null queue.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            // Uri.Builder percent-encodes each appended value. Methods that build URLs with a
            // StringBuilder instead concatenate only numbers or Uri.encode output.
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "1600");
            String url = builder.build().toString();
            // The raw Listener receives Object, so the body is cast back to String. Volley's
            // default queue delivers this callback on the main thread, which is why the handlers
            // below can touch views directly.
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only status 1 updates the badge. Any other status reads err and leaves
                        // the badge as it was. A body that is not JSON, or one that lacks a field,
                        // ends in the catch with no visible effect.
                        if (json.getInt("status") == 1) {
                            List messages = MessageItem.parseList(json.getJSONArray("message"));
                            int count = 0;

                            for (int i = 0; i < messages.size(); ++i) {
                                count += ((MessageItem) messages.get(i)).getUnreadCount();
                            }

                            activity.updateHomeBadge(count);
                        } else {
                            String err = json.getString("err");
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                // Network and HTTP errors are dropped, so the badge keeps its previous value.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                // The map is rebuilt each time it is requested, so the cookie and user agent are
                // read when headers are asked for, not when the request object was built. The
                // User-agent value is getUserAgent() followed by a fixed tag and appVersion. The
                // same override appears in most methods below.
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Loads one conversation (code 1601, with ml set to targetId) and hands the parsed list to
     * both activity.messages and the adapter. It also stores the reply's messageCode through
     * setSessionKey; sendMessage sends a value of that name back as its messageCode parameter. A
     * non-1 status closes the screen through showErrorAndFinish with the server's err text.
     */
    public static void loadMessages(final Context context, final MessageDetailAdapter adapter, String targetId, final MessageDetailActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "1601");
            builder.appendQueryParameter("ml", targetId);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            List messages = ChatMessage2.parseList(json.getJSONArray("message"), context);
                            activity.setSessionKey(json.getString("messageCode"));
                            // sendMessage appends to activity.messages and then calls
                            // refreshMessages, so this assignment gives it the list loaded here.
                            activity.messages = messages;
                            adapter.setMessages(messages);
                        } else {
                            activity.showErrorAndFinish(json.getString("err"));
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Fills the chat header for one partner by reusing the conversation list (code 1600) rather
     * than a profile call. It scans the entries in server order and takes nick and pic from the
     * first entry whose mess_from_no or mess_to_no equals partnerNo. With no match, the name and
     * avatar stay unchanged.
     */
    public static void loadChatHeader(final Context context, final TextView nameView, final ImageView avatarView, final int partnerNo, final MessageDetailActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "1600");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            JSONArray messages = json.getJSONArray("message");

                            for (int i = 0; i < messages.length(); ++i) {
                                // Matching either direction means the partner is found whether
                                // they sent or received the message. Example: entries from 3 to 9,
                                // from 5 to 8 and from 8 to 3, with partnerNo 8, stop at the
                                // second entry.
                                if (messages.getJSONObject(i).getInt("mess_from_no") == partnerNo || messages.getJSONObject(i).getInt("mess_to_no") == partnerNo) {
                                    nameView.setText(messages.getJSONObject(i).getString("nick"));
                                    // updatePartnerAvatar receives the same URL string that Glide
                                    // then loads asynchronously into avatarView.
                                    activity.updatePartnerAvatar(messages.getJSONObject(i).getString("pic"));
                                    Glide.with(context).load(messages.getJSONObject(i).getString("pic")).into(avatarView);
                                    // break keeps the first match, so later entries for the same
                                    // partner are ignored.
                                    break;
                                }
                            }
                        } else {
                            String err = json.getString("err");
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Loads one streamer's profile (code 6, ml set to streamerId) and binds it with bindStreamer.
     * A non-1 status passes the server's err to showLeaveDialog.
     */
    public static void loadStreamerProfile(final Context context, final int streamerId, final StreamerMainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            // Concatenating by hand needs no encoding here because streamerId is an int.
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.apiUrl);
            urlBuilder.append("?code=6&ml=");
            urlBuilder.append(streamerId);
            String url = urlBuilder.toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            activity.bindStreamer(Streamer.fromJson(json));
                        } else {
                            String err = json.getString("err");
                            activity.showLeaveDialog(err);
                        }
                    } catch (Exception e) {
                        // Exceptions from parsing or binding are only printed, leaving the screen
                        // as it was.
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends the same request as loadStreamerProfile with different handling. On success it also
     * calls loadStreamStatus after binding. On any other status it does nothing, so a failed
     * refresh leaves the screen as it was instead of offering to leave.
     */
    public static void refreshStreamerProfile(final Context context, final int streamerId, final StreamerMainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.apiUrl);
            urlBuilder.append("?code=6&ml=");
            urlBuilder.append(streamerId);
            String url = urlBuilder.toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            // loadStreamStatus runs only after bindStreamer returns. If fromJson
                            // or bindStreamer throws, the catch skips it.
                            activity.bindStreamer(Streamer.fromJson(json));
                            activity.loadStreamStatus();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Requests one page of up to 200 rooms (code 5) and hands the result to replaceItems,
     * narrowing the query by a single filter word. Five keywords map to flags, and any other
     * non-blank text becomes a search term. The progress dialog of MainActivity.instance is closed
     * when offline, after a successful replace, and on a network error.
     */
    public static void loadRoomList(final Context context, final StreamerAdapter adapter, int page, String filter) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
            if (MainActivity.instance.progressDialog.isShowing()) {
                MainActivity.instance.progressDialog.dismiss();
            }
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.apiUrl);
            urlBuilder.append("?code=5&page=");
            urlBuilder.append(page);
            urlBuilder.append("&count=");
            urlBuilder.append(200);
            String url = urlBuilder.toString();
            // Spaces are stripped only for this test, so a blank filter counts as empty, while a
            // real search still sends the filter with its spaces. Example: page 2 with hd gives
            // ?code=5&page=2&count=200&quality=1; a b ends in &search=a%20b; a filter of two
            // spaces adds nothing.
            if (filter.replaceAll(" ", "").length() > 0) {
                // Keywords are matched exactly and case-sensitively, so HD falls through to a text
                // search for HD.
                if (filter.equals("microphone")) {
                    url = url + "&mic=1";
                } else if (filter.equals("lush")) {
                    url = url + "&toy=1";
                } else if (filter.equals("hd")) {
                    url = url + "&quality=1";
                } else if (filter.equals("mobile")) {
                    url = url + "&mobile=1";
                } else if (filter.equals("video")) {
                    url = url + "&video=1";
                } else {
                    url = url + "&search=" + Uri.encode(filter);
                }
            }

            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The status field is not checked here; the whole reply object goes to
                        // StreamerItem.parseList.
                        adapter.replaceItems(StreamerItem.parseList(json, context));
                        if (MainActivity.instance.progressDialog.isShowing()) {
                            MainActivity.instance.progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                // Network errors still close the progress dialog. The adapter is not touched, so
                // it keeps its old items.
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (MainActivity.instance.progressDialog.isShowing()) {
                        MainActivity.instance.progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Variant of loadRoomList that sends every flag explicitly, zeros included, and adds
     * favourite; it has no free-text search. Example: page 1 with only mic and video set to 1
     * gives ?code=5&page=1&count=200&mobile=0&quality=0&mic=1&toy=0&favourite=0&video=1.
     * Progress-dialog handling matches loadRoomList.
     */
    public static void loadFilteredRooms(final Context context, final StreamerAdapter adapter, int page, int mobile, int quality, int mic, int toy, int video, int favourite) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
            if (MainActivity.instance.progressDialog.isShowing()) {
                MainActivity.instance.progressDialog.dismiss();
            }
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.apiUrl);
            urlBuilder.append("?code=5&page=");
            urlBuilder.append(page);
            urlBuilder.append("&count=");
            urlBuilder.append(200);
            urlBuilder.append("&mobile=");
            urlBuilder.append(mobile);
            urlBuilder.append("&quality=");
            urlBuilder.append(quality);
            urlBuilder.append("&mic=");
            urlBuilder.append(mic);
            urlBuilder.append("&toy=");
            urlBuilder.append(toy);
            urlBuilder.append("&favourite=");
            urlBuilder.append(favourite);
            urlBuilder.append("&video=");
            urlBuilder.append(video);
            String url = urlBuilder.toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        adapter.replaceItems(StreamerItem.parseList(json, context));
                        if (MainActivity.instance.progressDialog.isShowing()) {
                            MainActivity.instance.progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (MainActivity.instance.progressDialog.isShowing()) {
                        MainActivity.instance.progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Requests code 30 and, on status 1, passes the festival string to showFestivalLayout. Any
     * other status, a parse problem or a network error leaves the screen untouched.
     */
    public static void loadFestival(final Context context, final PermisssionRequestActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "30");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            activity.showFestivalLayout(json.getString("festival"));
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends code 91 with sys and web set to 1 and the streamer as ml. Status 1 calls
     * showEnterRoomDialog; any other status passes the server's err to showMessage.
     */
    public static void loadStreamStatus(final Context context, final int streamerId, final StreamerMainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "91");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("ml", "" + streamerId);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            activity.showEnterRoomDialog();
                        } else {
                            String err = json.getString("err");
                            activity.showMessage(err);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends one gift with a text (code 38), giving the sender as AppConstants.userNo, the gift by
     * getIndex, and the value of IpUtils.getIp(true) as ip. On status 1 the returned points
     * replace ApiClient.points and the adapter gets the gift name through onSendSuccess. Otherwise
     * the adapter receives err through onSendFailure.
     */
    public static void sendGift(final Context context, final GiftItem gift, int streamerId, String message, final GiftAdapter adapter) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "38");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("no", "" + AppConstants.userNo);
            builder.appendQueryParameter("ml", "" + streamerId);
            builder.appendQueryParameter("message", message);
            builder.appendQueryParameter("giftIndex", "" + gift.getIndex());
            builder.appendQueryParameter("ip", IpUtils.getIp(true));
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        // The raw reply is logged at error level under the tag sendGift before
                        // parsing, so each reply appears in the log.
                        Log.e("sendGift", response);
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            // The balance is stored before onSendSuccess, so any balance read
                            // during that callback is already current. A reply without points
                            // throws here and skips the success callback.
                            ApiClient.points = json.getInt("points");
                            adapter.onSendSuccess(gift.getName());
                        } else {
                            String err = json.getString("err");
                            adapter.onSendFailure(err);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Request and handling are identical to sendGift; only the adapter type differs. A change to
     * the gift request or reply therefore has to be made in both methods.
     */
    public static void sendGiftWithCallback(final Context context, final GiftItem gift, int streamerId, String message, final GiftGridAdapter adapter) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "38");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("no", "" + AppConstants.userNo);
            builder.appendQueryParameter("ml", "" + streamerId);
            builder.appendQueryParameter("message", message);
            builder.appendQueryParameter("giftIndex", "" + gift.getIndex());
            builder.appendQueryParameter("ip", IpUtils.getIp(true));
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        Log.e("sendGift", response);
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            ApiClient.points = json.getInt("points");
                            adapter.onSendSuccess(gift.getName());
                        } else {
                            String err = json.getString("err");
                            adapter.onSendFailure(err);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends one chat line (code 1602) to targetId together with the messageCode. On success the
     * message is appended locally instead of reloading the conversation. On failure the reply's
     * second and err values go to prefillGiftMessage together with the unsent text.
     */
    public static void sendMessage(final Context context, final String targetId, final String content, final MessageDetailActivity activity, final String messageCode) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "1602");
            builder.appendQueryParameter("ml", targetId);
            builder.appendQueryParameter("cont", content);
            builder.appendQueryParameter("messageCode", messageCode);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            // The local copy takes its time from the device clock in the default
                            // time zone, not from the server reply.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date now = new Date();
                            // targetId is parsed with Integer.parseInt, so it has to be numeric
                            // for the local copy to be added. The literal member and 0 arguments
                            // are passed to ChatMessage2 as they stand.
                            activity.messages.add(new ChatMessage2(Integer.parseInt(targetId), "member", format.format(now), content, 0, messageCode));
                            activity.refreshMessages();
                        } else {
                            // A failure reply is read for second as well as err. If second is
                            // missing, getInt throws and no feedback reaches the activity.
                            int second = json.getInt("second");
                            String err = json.getString("err");
                            activity.prefillGiftMessage(second, err, content);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends a score, review text and the all value for a streamer (code 8). The evaluate dialog is
     * dismissed for either status: success reloads the list through reloadEvaluations, and failure
     * shows err with showAlert. On a network error the dialog is not touched.
     */
    public static void submitEvaluation(final Context context, int streamerId, int score, String reviews, int all, final EvaluateDialog dialog, final StreamerEvaluateActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "8");
            builder.appendQueryParameter("ml", "" + streamerId);
            builder.appendQueryParameter("score", "" + score);
            builder.appendQueryParameter("reviews", reviews);
            builder.appendQueryParameter("all", "" + all);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            dialog.dismiss();
                            activity.reloadEvaluations();
                        } else {
                            String err = json.getString("err");
                            dialog.dismiss();
                            activity.showAlert(err);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Loads a streamer's evaluations (code 7) and switches the activity between its empty state
     * and its list. If getEvaList() has length 0, showNoEvaluations is called and the adapter is
     * not touched; any other length goes to setReviews and showEvaluations. setEvaQuota and
     * updateRemaining then run in both cases, in that order.
     */
    public static void loadEvaluations(final Context context, int streamerId, final EvaluateAdapter adapter, final StreamerEvaluateActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "7");
            builder.appendQueryParameter("ml", "" + streamerId);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            EvaluationInfo info = EvaluationInfo.fromJson(json);
                            if (info.getEvaList().length() == 0) {
                                activity.showNoEvaluations();
                            } else {
                                adapter.setReviews(info.getEvaList());
                                activity.showEvaluations();
                            }

                            // Quota and remaining count are updated even when there are no
                            // reviews, so an empty result still refreshes those numbers.
                            activity.setEvaQuota(info);
                            activity.updateRemaining();
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends key and the streamer id (code 199, with web and sys set to 1). The raw reply body goes
     * to displayEnvelopeResult without parsing, so the activity receives whatever text arrives.
     */
    public static void openEnvelope(final Context context, String key, String streamerId, final StreamRoomActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "199");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("ml", streamerId);
            builder.appendQueryParameter("key", key);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    activity.displayEnvelopeResult(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sets the favourite state for a streamer from the room screen (code 9, favorites set to
     * favorite). toggleFollow is called only on status 1, while the icon is updated for every
     * parsed reply.
     */
    public static void toggleFavorite(final Context context, int streamerId, final int favorite, final ImageView iconView, final StreamRoomActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.apiUrl);
            urlBuilder.append("?code=9&ml=");
            urlBuilder.append(streamerId);
            urlBuilder.append("&favorites=");
            urlBuilder.append(favorite);
            String url = urlBuilder.toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The icon becomes icon_watched only when status is 1 and favorite is 1.
                        // Every other case, including a failed attempt to set favorite 1, shows
                        // icon_watch. Example: favorite 1 with status 0 shows icon_watch and skips
                        // toggleFollow.
                        if (json.getInt("status") == 1 && favorite == 1) {
                            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_watched));
                        } else {
                            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_watch));
                        }

                        if (json.getInt("status") == 1) {
                            activity.toggleFollow(favorite);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Same code 9 request as toggleFavorite, used by StreamerMainActivity. Here the only effect is
     * updateTraceIcon(favorite) on status 1, so a failure leaves the icon as it was.
     */
    public static void setFavorite(final Context context, final int streamerId, final int favorite, final StreamerMainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.apiUrl);
            urlBuilder.append("?code=9&ml=");
            urlBuilder.append(streamerId);
            urlBuilder.append("&favorites=");
            urlBuilder.append(favorite);
            String url = urlBuilder.toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            activity.updateTraceIcon(favorite);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Fetches the announcement list (code 80) to drive the unread markers and the pop-up dialog. A
     * non-1 status shows err through showErrorDialog instead.
     */
    public static void checkAnnouncements(final Context context, final AnnouncementDialog dialog, final MainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "80");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            int index = json.getInt("index");
                            // The server's index is compared with the newsIndex preference, which
                            // defaults to 0. A larger value shows annNotReadText and settingBadge;
                            // an equal or smaller value hides them. Example: index 12 against a
                            // stored 10 shows the markers; once showNews has stored 12, the same
                            // reply hides them.
                            if (index > context.getSharedPreferences("darkforest", Context.MODE_PRIVATE).getInt("newsIndex", 0)) {
                                activity.annNotReadText.setVisibility(View.VISIBLE);
                                activity.settingBadge.show();
                            } else {
                                activity.annNotReadText.setVisibility(View.GONE);
                                activity.settingBadge.hide();
                            }

                            // The dialog appears only if the news array is non-empty and the
                            // annHint preference is true; annHint defaults to true when it has
                            // never been written.
                            if (json.getJSONArray("news").length() > 0 && context.getSharedPreferences("darkforest", Context.MODE_PRIVATE).getBoolean("annHint", true)) {
                                // The context is cast to Activity to reach its fragment manager,
                                // so this needs an Activity context; otherwise the cast throws and
                                // the catch skips the dialog.
                                dialog.show(((Activity) context).getFragmentManager(), "announcementFragment");
                            }
                        } else {
                            String err = json.getString("err");
                            activity.showErrorDialog(err);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Fetches freeChatUrl without query parameters and without overriding getHeaders. When offline
     * the toast is shown but the request is still queued.
     */
    public static void loadFreeChatConfig(final Context context, final StreamRoomActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        Builder builder = Uri.parse(AppConstants.freeChatUrl).buildUpon();
        String url = builder.build().toString();
        Request request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("status") == 1) {
                        // On status 1 the activity gets postDelayedTask(10000) and then
                        // hideVideoIcon.
                        activity.postDelayedTask(10000);
                        activity.hideVideoIcon();
                    } else {
                        // Any other status shows the preview image, adds the free_chat_outtime
                        // text to the chat through addChatMessage, and then calls scheduleTimeout.
                        activity.showPreviewImage();
                        activity.addChatMessage(context.getResources().getString(R.string.free_chat_outtime), 100, 0, 0, 0, "", "", "");
                        activity.scheduleTimeout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        // Every argument is Volley's default value, the same values a StringRequest is given when
        // no retry policy is set.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Requests code 1 with the current sessionCookie. On status 1 it fills the profile fields,
     * starts the given intent and finishes the login activity. When offline it only dismisses the
     * progress dialog, with no toast. A non-1 status shows the auto_login_fail text through
     * showLoginFailMessage.
     */
    public static void autoLogin(final Context context, final Intent intent, final LoginActivity activity, final ProgressDialog progressDialog) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The dialog is dismissed before status is read, so both outcomes close
                        // it.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (json.getInt("status") == 1) {
                            ApiClient.nickname = json.getString("nickname");
                            ApiClient.points = json.getInt("points");
                            ApiClient.rewardLevel = json.getInt("rewardlevel");
                            // userNo lives in AppConstants rather than in this class; sendGift and
                            // sendGiftWithCallback read it from there.
                            AppConstants.userNo = json.getInt("no");
                            activity.startActivity(intent);
                            activity.finish();
                        } else {
                            String message = context.getResources().getString(R.string.auto_login_fail);
                            activity.showLoginFailMessage(message);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error closes the dialog but shows no message and does not
                    // navigate.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Refreshes nickname, points, rewardLevel and userNo from the same code 1 reply that autoLogin
     * uses, without navigating. pointsView may be null; the points text is then skipped, but the
     * fields are still updated.
     */
    public static void loadUserInfo(final Context context, final TextView pointsView) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            ApiClient.nickname = json.getString("nickname");
                            ApiClient.points = json.getInt("points");
                            // The fields are written one after another, so a reply missing
                            // rewardlevel or no leaves nickname and points updated and the rest
                            // unchanged.
                            if (pointsView != null) pointsView.setText("" + json.getInt("points"));
                            ApiClient.rewardLevel = json.getInt("rewardlevel");
                            AppConstants.userNo = json.getInt("no");
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Requests code 56 for the streamer. Subtitles are enabled only when status is 1, mic is 1 and
     * mobile is 0. A non-1 status changes nothing.
     */
    public static void loadSubtitleSettings(final Context context, String streamerId, final StreamRoomActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "56");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("ml", streamerId);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            // Cases: mic 1 with mobile 0 gives toggleSubtitles(1). mic 1 with any
                            // other mobile value, or mic other than 1, gives toggleSubtitles(0)
                            // plus the not_support_subtitles notice in the chat.
                            if (json.getInt("mic") == 1) {
                                if (json.getInt("mobile") == 0) {
                                    activity.toggleSubtitles(1);
                                } else {
                                    activity.toggleSubtitles(0);
                                    activity.addChatMessage(context.getResources().getString(R.string.not_support_subtitles), 100, 0, 0, 0, "", "", "");
                                }
                            } else {
                                activity.toggleSubtitles(0);
                                activity.addChatMessage(context.getResources().getString(R.string.not_support_subtitles), 100, 0, 0, 0, "", "", "");
                            }
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Reports playback figures to statsUrl: member and streamer numbers, width, height, bitrate
     * and server, all as strings encoded by the builder. The reply body and any error are ignored.
     */
    public static void reportStreamStats(final Context context, String memberNo, String streamerNo, String width, String height, String bitrate, String server) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.statsUrl).buildUpon();
            builder.appendQueryParameter("mbno", memberNo);
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("mlno", streamerNo);
            builder.appendQueryParameter("width", width);
            builder.appendQueryParameter("height", height);
            builder.appendQueryParameter("bitrate", bitrate);
            // et and rtt are sent as the fixed strings 4g and 50, whatever the values of the other
            // parameters.
            builder.appendQueryParameter("et", "4g");
            builder.appendQueryParameter("rtt", "50");
            builder.appendQueryParameter("server", server);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Asks for a password reset (code 4) for account and email together with the captcha answer,
     * without a connectivity check. A network error shows the network_disconnect_title text in the
     * dialog. On a non-1 status the dialog shows err and refreshCaptcha is called.
     */
    public static void requestPasswordReset(final Context context, String account, String email, String captcha, final ForgetPasswordDialog dialog, final ProgressDialog progressDialog) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
        builder.appendQueryParameter("code", "4");
        builder.appendQueryParameter("sys", "1");
        builder.appendQueryParameter("web", "1");
        builder.appendQueryParameter("account", account);
        builder.appendQueryParameter("email", email);
        builder.appendQueryParameter("captcha", captcha);
        builder.appendQueryParameter("app", "1");
        String url = builder.build().toString();
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("status") == 1) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        dialog.showEmailSentAndClose();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        String err = json.getString("err");
                        dialog.showError(err);
                        dialog.refreshCaptcha();
                    }
                } catch (Exception e) {
                    ;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                dialog.showError(context.getResources().getString(R.string.network_disconnect_title));
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                // Sends responseCookie rather than sessionCookie, so loadCaptcha must have run
                // first for the server to pair the captcha answer with its cookie.
                headers.put("cookie", ApiClient.responseCookie);
                headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Gets credentials from iceAuthUrl and adds one PeerConnection.IceServer to helper.iceServers,
     * built from the fixed TURN URI and the reply's username and password. Each successful call
     * adds another entry, and nothing here removes earlier ones. There is no connectivity check,
     * and errors leave the list unchanged.
     */
    public static void fetchIceServers(final Context context, final RoomDialogHelper helper) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        StringRequest request = new StringRequest(Request.Method.GET, AppConstants.iceAuthUrl, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    helper.iceServers.add(new PeerConnection.IceServer("turn:signal.relay.example:3478", json.getString("username"), json.getString("password")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                // Only the plain user agent is sent here: no cookie and no version suffix.
                headers.put("User-agent", ApiClient.getUserAgent());
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Downloads blockListUrl and stores the reply's black_puber field, as a string, under the
     * blocks preference key. apply finishes the write in the background, and the new string
     * replaces any earlier one. When offline the toast is shown but the request is still sent.
     */
    public static void loadBlockList(final Context context) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        Builder builder = Uri.parse(AppConstants.blockListUrl).buildUpon();
        String url = builder.build().toString();
        Request request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    context.getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("blocks", json.getString("black_puber")).apply();
                    // The stored value is also logged at error level under the tag test.
                    Log.e("test", json.getString("black_puber"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Downloads a captcha image into captchaView and also records the cookie the server set with
     * it and the user-agent string. login, registerAccount, requestPasswordReset and redeemCoupon
     * send responseCookie, so they depend on this call having run.
     */
    public static void loadCaptcha(final Context context, final ImageView captchaView) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.captchaUrl);
            urlBuilder.append("?t=");
            // The t value is the current time in milliseconds, so each call has a distinct URL and
            // a cached image under an earlier URL is not reused.
            urlBuilder.append((new Date()).getTime());
            String url = urlBuilder.toString();
            ImageRequest request = new ImageRequest(url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleBitmap((Bitmap) response);
                }

                public void handleBitmap(Bitmap bitmap) {
                    captchaView.setImageBitmap(bitmap);
                }
            }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("gg", error.toString());
                }
            }) {
                // Runs on a Volley worker thread before the listener, so both static fields are
                // set by the time the bitmap reaches captchaView. super still decodes the image.
                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    String cookie = response.headers.get("Set-Cookie");
                    // Built in the same format as getUserAgent's fallback and stored as the
                    // override, so later calls return it without rebuilding.
                    ApiClient.userAgentOverride = System.getProperty("http.agent", "Retrieve user agent fail") + " (Android SDK " + Build.VERSION.SDK_INT + "; " + Build.MODEL + ";)";
                    ApiClient.responseCookie = cookie;
                    return super.parseNetworkResponse(response);
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Reads streamIdsUrl, whose body is a JSON array, and copies each element's id, in order, into
     * StreamRoomActivity.scaleSizes. When offline the toast is shown but the request is still
     * sent.
     */
    public static void loadStreamIds(final Context context) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        Builder builder = Uri.parse(AppConstants.streamIdsUrl).buildUpon();
        String url = builder.build().toString();
        Request request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    // The array is allocated at the reply's length before filling. If an element
                    // lacks id, the catch ends the loop and positions from there on keep 0.
                    // Example: [{"id":3},{"id":7}] gives {3, 7}.
                    StreamRoomActivity.scaleSizes = new int[array.length()];

                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject item = array.getJSONObject(i);
                        StreamRoomActivity.scaleSizes[i] = item.getInt("id");
                    }
                } catch (Exception e) {
                    ;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Fetches upgradeUrl, stores its remark text under the upgradeText preference key, then
     * compares ver with appVersion. A network error skips the check, starts the login activity and
     * finishes this one.
     */
    public static void checkUpgrade(final Context context, final PermisssionRequestActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        Builder builder = Uri.parse(AppConstants.upgradeUrl).buildUpon();
        String url = builder.build().toString();
        Request request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // remark is read first, so a reply without it throws before either branch and
                    // no navigation happens.
                    context.getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("upgradeText", json.getString("remark")).apply();
                    // Equal values continue through goToLoginDelayed. Any other value, higher or
                    // lower, opens showUpdateDialog with the file and url fields.
                    if (json.getLong("ver") == ApiClient.appVersion) {
                        activity.goToLoginDelayed();
                    } else {
                        activity.showUpdateDialog(json.getString("file"), json.getString("url"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                activity.startLoginActivity();
                activity.finish();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Returns userAgentOverride once loadCaptcha has set it. Otherwise it builds the http.agent
     * system property followed by the SDK level and device model. Example: agent A, SDK 33 and
     * model M give "A (Android SDK 33; M;)". If the property is absent, the text Retrieve user
     * agent fail takes its place. Both branches log the result at error level.
     */
    public static String getUserAgent() {
        String model;
        if (userAgentOverride.length() > 0) {
            model = userAgentOverride;
            Log.e("user-agent0", model);
            return model;
        } else {
            String agent = System.getProperty("http.agent", "Retrieve user agent fail");
            int sdk = Build.VERSION.SDK_INT;
            model = Build.MODEL;
            Log.e("user-agent1", agent + " (Android SDK " + sdk + "; " + model + ";)");
            return System.getProperty("http.agent", "Retrieve user agent fail") + " (Android SDK " + sdk + "; " + model + ";)";
        }
    }

    // Login and sign-up send the account and password as a POST body, kept out of the URL that logs record.
    private static Map credentials(String account, String password) {
        // Because getParams returns this map, Volley encodes it as a form-urlencoded UTF-8 body.
        HashMap params = new HashMap();
        params.put("account", account);
        params.put("password", password);
        return params;
    }

    /**
     * Logs in with a captcha answer (code 2, POST). The account and password go in the body, the
     * captcha in the URL, and responseCookie from loadCaptcha in the cookie header. Status 1
     * stores userNo, promotes the cookie and fills the profile fields before onLoginSuccess. A
     * parse failure calls onLoginFail, and a network error sends the network_disconnect_title text
     * to onLoginError.
     */
    public static void login(final Context context, final String account, final String password, final LoginCallback callback, String captcha, final ImageView captchaView) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "2");
            builder.appendQueryParameter("app", "1");
            builder.appendQueryParameter("captcha", captcha);
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("sys", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            AppConstants.userNo = json.getInt("no");
                            // This is the only assignment to sessionCookie in this class, so later
                            // calls carry the captcha cookie from here on.
                            ApiClient.sessionCookie = ApiClient.responseCookie;
                            ApiClient.nickname = json.getString("nickname");
                            ApiClient.rewardLevel = json.getInt("rewardlevel");
                            ApiClient.points = json.getInt("points");
                            callback.onLoginSuccess(account, password, "email");
                        } else {
                            // Status 0 reports err. Any status other than 0 or 1 produces no
                            // callback at all.
                            if (json.getInt("status") == 0) {
                                String err = json.getString("err");
                                callback.onLoginError(err);
                                // Reloading the captcha also replaces responseCookie, so a retry
                                // sends the new image's cookie.
                                ApiClient.loadCaptcha(context, captchaView);
                            }
                        }
                    } catch (Exception e) {
                        callback.onLoginFail();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onLoginError(context.getResources().getString(R.string.network_disconnect_title));
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.responseCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return ApiClient.credentials(account, password);
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends code 3 with fcmToken. On success it clears four stored preferences, starts
     * LoginActivity and finishes the main activity. A failure status or a network error changes
     * nothing.
     */
    public static void logout(final Context context, final MainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "3");
            builder.appendQueryParameter("FcmToken", fcmToken);
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // status is read with getString and compared with the text 1; org.json
                        // turns a numeric 1 into that string, so a number or a string reply both
                        // match.
                        boolean success = json.getString("status").equals("1");
                        if (success) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            // startActivity is called on context rather than on activity, and
                            // FLAG_ACTIVITY_NEW_TASK lets that start work even when context is not
                            // an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            SharedPreferences preferences = activity.getSharedPreferences("darkforest", Context.MODE_PRIVATE);
                            // Each key is removed in its own edit and apply; all four writes are
                            // queued before the login screen starts.
                            preferences.edit().remove("token").apply();
                            preferences.edit().remove("nick").apply();
                            preferences.edit().remove("point").apply();
                            preferences.edit().remove("asknotify").apply();
                            context.startActivity(intent);
                            activity.finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Sends code 9999 for id, adding push only when withPush is true. Either way the reply's push
     * value is stored in pushState and, when activity is not null, passed to setNotifyChecked.
     * There is no connectivity check, and errors are dropped.
     */
    public static void updatePushStatus(Context context, String id, int push, boolean withPush, final MainActivity activity) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        String url;
        Builder builder;
        if (withPush) {
            builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "9999");
            builder.appendQueryParameter("id", id);
            builder.appendQueryParameter("push", "" + push);
            url = builder.build().toString();
        } else {
            builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "9999");
            builder.appendQueryParameter("id", id);
            url = builder.build().toString();
        }

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    int pushValue = json.getInt("push");
                    ApiClient.pushState = pushValue;
                    if (activity != null) {
                        activity.setNotifyChecked(pushValue);
                    }
                } catch (Exception e) {
                    ;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("cookie", ApiClient.sessionCookie);
                headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Creates an account (code 51, POST): nick, tel, email and captcha go in the URL, and account
     * and password in the form body. On success the progress dialog closes and completeRegister
     * receives the same account and password. On a non-1 status the dialog shows err and refreshes
     * the captcha.
     */
    public static void registerAccount(final Context context, String nick, final String account, final String password, String email, String tel, String captcha, final RegisterDialog dialog, final ProgressDialog progressDialog, String coupon, int withCoupon) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        String url;
        Builder builder;
        // Only withCoupon equal to 1 adds coupon; any other value leaves it out, even when coupon
        // is non-empty.
        if (withCoupon == 1) {
            builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "51");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("nick", nick);
            builder.appendQueryParameter("tel", tel);
            builder.appendQueryParameter("email", email);
            builder.appendQueryParameter("captcha", captcha);
            builder.appendQueryParameter("coupon", coupon);
            builder.appendQueryParameter("app", "1");
            url = builder.build().toString();
        } else {
            builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "51");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            builder.appendQueryParameter("nick", nick);
            builder.appendQueryParameter("tel", tel);
            builder.appendQueryParameter("email", email);
            builder.appendQueryParameter("captcha", captcha);
            builder.appendQueryParameter("app", "1");
            url = builder.build().toString();
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("status") == 1) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        dialog.completeRegister(account, password);
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        String err = json.getString("err");
                        dialog.showError(err);
                        dialog.refreshCaptcha();
                    }
                } catch (Exception e) {
                    ;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                dialog.showError(context.getResources().getString(R.string.network_disconnect_title));
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                // responseCookie is sent here, so loadCaptcha must run before registering for the
                // captcha answer to match.
                headers.put("cookie", ApiClient.responseCookie);
                headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                return headers;
            }

            @Override
            protected Map getParams() {
                return ApiClient.credentials(account, password);
            }
        };
        requestQueue.add(request);
    }

    /**
     * Sends coupon with code 52 and passes the reply's status value unchanged to showCouponResult,
     * so its meaning is left to the dialog. It uses responseCookie and has no connectivity check.
     * Network errors and unparsable replies show nothing.
     */
    public static void redeemCoupon(Context context, String coupon, final RegisterDialog dialog) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
        }

        Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
        builder.appendQueryParameter("code", "52");
        builder.appendQueryParameter("coupon", coupon);
        String url = builder.build().toString();
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                this.handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    dialog.showCouponResult(json.getInt("status"));
                } catch (Exception e) {
                    ;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("cookie", ApiClient.responseCookie);
                headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    /**
     * First of three chained requests (codes 81, 82, 83) that fill the banners. Each link starts
     * only after the previous reply arrives and carries the earlier raw bodies forward, so
     * updateBanners runs once, after the third reply. A network error at any link stops the chain
     * with no update.
     */
    public static void loadNews(final Context context, final StreamerAdapter adapter, final MainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "81");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    // The body is passed on unparsed; it is parsed only in loadNewsTriple.
                    ApiClient.loadNewsPair(context, adapter, activity, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Second link: firstResponse is the code 81 body, passed on untouched together with this code
     * 82 reply. The connectivity check runs again here, so going offline mid-chain shows a toast
     * and ends the chain.
     */
    public static void loadNewsPair(final Context context, final StreamerAdapter adapter, final MainActivity activity, final String firstResponse) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "82");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        ApiClient.loadNewsTriple(context, adapter, activity, firstResponse, response);
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Last link: parses all three bodies and calls updateBanners once with a content, an img and a
     * have flag for each. If any body is not JSON, the catch skips the update entirely.
     */
    public static void loadNewsTriple(final Context context, final StreamerAdapter adapter, final MainActivity activity, final String firstResponse, final String secondResponse) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "83");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        // All three raw bodies are logged together at error level under the tag
                        // qqqq.
                        Log.e("qqqq", firstResponse + " " + secondResponse + " " + response);
                        JSONObject first = new JSONObject(firstResponse);
                        JSONObject second = new JSONObject(secondResponse);
                        JSONObject third = new JSONObject(response);
                        int firstHave = 0;
                        // A have flag is 1 only when its reply has status 1 and have 1. A non-1
                        // status shows that reply's err and keeps the flag at 0. Example: statuses
                        // 1, 1, 0 with have 1, 0 give flags 1, 0, 0 and one error dialog.
                        if (first.getInt("status") == 1) {
                            if (first.getInt("have") == 1) {
                                firstHave = 1;
                            }
                        } else {
                            activity.showErrorDialog(first.getString("err"));
                        }

                        int secondHave = 0;
                        if (second.getInt("status") == 1) {
                            if (second.getInt("have") == 1) {
                                secondHave = 1;
                            }
                        } else {
                            activity.showErrorDialog(second.getString("err"));
                        }

                        int thirdHave = 0;
                        if (third.getInt("status") == 1) {
                            if (third.getInt("have") == 1) {
                                thirdHave = 1;
                            }
                        } else {
                            activity.showErrorDialog(third.getString("err"));
                        }

                        // optString returns an empty string for a missing content or img, so a
                        // failed reply still fills its slot, with empty text.
                        adapter.updateBanners(first.optString("content"), first.optString("img"), firstHave, second.optString("content"), second.optString("img"), secondHave, third.optString("content"), third.optString("img"), thirdHave);
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Fetches the announcement list (code 80, the same request checkAnnouncements sends) and adds
     * one vertical block per entry to container. Each block has a red italic New label when its
     * index is above the stored newsIndex, then the content text. Afterwards the server's index is
     * saved as newsIndex, which makes checkAnnouncements hide its markers on the next reply with
     * that index.
     */
    public static void showNews(final Context context, final LinearLayout container, final MainActivity activity) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }

            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "80");
            builder.appendQueryParameter("sys", "1");
            builder.appendQueryParameter("web", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            // The added entry carries ApiClient.announcement and the top-level
                            // index, so it is labelled New exactly when that index exceeds the
                            // stored one. Example: stored 10, server 12, entries with index 11 and
                            // 9 plus the added one: the 11 entry and the added one get New, the 9
                            // entry does not.
                            JSONObject extra = new JSONObject();
                            extra.put("content", ApiClient.announcement);
                            extra.put("index", json.getInt("index"));
                            json.getJSONArray("news").put(extra);
                            for (int i = 0; i < json.getJSONArray("news").length(); ++i) {
                                LinearLayout item = new LinearLayout(context);
                                item.setOrientation(LinearLayout.VERTICAL);
                                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // setMargins takes raw pixels, so the 48 bottom gap is not scaled
                                // for screen density.
                                params.setMargins(0, 0, 0, 48);
                                item.setLayoutParams(params);
                                // The stored index is read again for each entry, before the write
                                // below, so every comparison uses the old value. Saving first
                                // would remove every New label.
                                if (json.getJSONArray("news").getJSONObject(i).getInt("index") > context.getSharedPreferences("darkforest", Context.MODE_PRIVATE).getInt("newsIndex", 0)) {
                                    TextView newLabel = new TextView(context);
                                    newLabel.setText("New");
                                    newLabel.setTextColor(Color.RED);
                                    // setTextSize with a float uses sp, so the 14 and 18 sizes
                                    // follow the user's font scale.
                                    newLabel.setTextSize(14.0F);
                                    newLabel.setTypeface(newLabel.getTypeface(), Typeface.ITALIC);
                                    item.addView(newLabel);
                                }

                                TextView contentView = new TextView(context);
                                contentView.setText(json.getJSONArray("news").getJSONObject(i).getString("content"));
                                contentView.setTextColor(Color.BLACK);
                                contentView.setTextSize(18.0F);
                                item.addView(contentView);
                                container.addView(item);
                            }

                            // The views are only added here; clearing container beforehand is left
                            // to the caller. apply finishes the write in the background.
                            context.getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putInt("newsIndex", json.getInt("index")).apply();
                        } else {
                            String err = json.getString("err");
                            activity.showErrorDialog(err);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Same as loadRoomList, filters included, except that the URL starts with favourite=1 and puts
     * count before page. Example: page 1 with mobile gives
     * ?favourite=1&code=5&count=200&page=1&mobile=1.
     */
    public static void loadFavouriteRooms(final Context context, final StreamerAdapter adapter, int page, String filter) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
            if (MainActivity.instance.progressDialog.isShowing()) {
                MainActivity.instance.progressDialog.dismiss();
            }
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(AppConstants.apiUrl);
            urlBuilder.append("?favourite=1&code=5&count=");
            urlBuilder.append(200);
            urlBuilder.append("&page=");
            urlBuilder.append(page);
            String url = urlBuilder.toString();
            if (filter.replaceAll(" ", "").length() > 0) {
                if (filter.equals("microphone")) {
                    url = url + "&mic=1";
                } else if (filter.equals("lush")) {
                    url = url + "&toy=1";
                } else if (filter.equals("hd")) {
                    url = url + "&quality=1";
                } else if (filter.equals("mobile")) {
                    url = url + "&mobile=1";
                } else if (filter.equals("video")) {
                    url = url + "&video=1";
                } else {
                    url = url + "&search=" + Uri.encode(filter);
                }
            }

            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        adapter.replaceItems(StreamerItem.parseList(json, context));
                        if (MainActivity.instance.progressDialog.isShowing()) {
                            MainActivity.instance.progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (MainActivity.instance.progressDialog.isShowing()) {
                        MainActivity.instance.progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Loads the gift list (code 39) and passes the parsed GiftItem objects, in server order, to
     * setItems. If GiftItem.fromJson throws for any element, nothing reaches the adapter. A non-1
     * status or a network error also leaves it as it was.
     */
    public static void loadGiftList(final Context context, final GiftAdapter adapter) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "39");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            List gifts = new ArrayList();
                            JSONArray giftArray = json.getJSONArray("gift");

                            for (int i = 0; i < giftArray.length(); ++i) {
                                gifts.add(GiftItem.fromJson(giftArray.getJSONObject(i)));
                            }

                            adapter.setItems(gifts);
                        } else {
                            String err = json.getString("err");
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Same request as loadGiftList with formessage=1 added. The list goes to a GiftGridAdapter
     * through setGifts, the adapter type that sendGiftWithCallback reports to.
     */
    public static void loadMessageGifts(final Context context, final GiftGridAdapter adapter) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "39");
            builder.appendQueryParameter("formessage", "1");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            List gifts = new ArrayList();
                            JSONArray giftArray = json.getJSONArray("gift");

                            for (int i = 0; i < giftArray.length(); ++i) {
                                gifts.add(GiftItem.fromJson(giftArray.getJSONObject(i)));
                            }

                            adapter.setGifts(gifts);
                        } else {
                            String err = json.getString("err");
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Loads the conversation list (code 1600, as loadUnreadCount does) into the list adapter. The
     * progress dialog is dismissed after a successful setItems, on a network error, and when
     * offline.
     */
    public static void loadMessageList(final Context context, final MessageListAdapter adapter, final ProgressDialog progressDialog) {
        if (!PermisssionRequestActivity.getInstance().isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.network_disconnect_title, Toast.LENGTH_SHORT).show();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context, new CustomHttpStack());
            }
            Builder builder = Uri.parse(AppConstants.apiUrl + "?").buildUpon();
            builder.appendQueryParameter("code", "1600");
            String url = builder.build().toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    this.handleResponse((String) response);
                }

                public void handleResponse(String response) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            // setItems runs before the dialog closes, so the list is filled by the
                            // time the dialog goes away.
                            adapter.setItems(MessageItem.parseList(json.getJSONArray("message")));
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } else {
                            String err = json.getString("err");
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                public Map getHeaders() {
                    HashMap headers = new HashMap();
                    headers.put("cookie", ApiClient.sessionCookie);
                    headers.put("User-agent", ApiClient.getUserAgent() + " #appVersion-anhei:" + ApiClient.appVersion);
                    return headers;
                }
            };
            requestQueue.add(request);
        }
    }
}
