/*
 * Static HTTP helpers for the player server, built on the loopj clients. Relative paths become
 * root URLs (ROOT_URL + path) or API URLs (api.php with a path= query), while the ...ByUrl methods
 * pass absolute URLs unchanged. All clients made here share one cookie store, so the session
 * cookie from one call goes out with later ones and getSid can read it.
 */
package com.velvilor.playerTV.utils;

import android.content.res.Resources;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.velvilor.playerTV.PlayerApp;
import com.velvilor.playerTV.R;

import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

public class HttpUtils {

    public static boolean XDEBUG;

    /** The server root; the system property playerTV.server points every call at another server. */
    public static final String ROOT_URL = System.getProperty("playerTV.server", "https://www.player-tv.example/");

    public static final String API_URL = ROOT_URL + "php/api.php?";
    /**
     * XDEBUG is read once while the class initialises, before any assignment to it can run, so
     * with its default false this prefix is empty and setting XDEBUG later changes nothing.
     */
    public static final String XDEBUG_SESSION_START = XDEBUG ? "XDEBUG_SESSION_START=14057&" : "";
    /**
     * Example: with XDEBUG false, getAPIUrl("channels") gives ROOT_URL +
     * "php/api.php?path=channels".
     */
    private static final String BASE_URL = API_URL + XDEBUG_SESSION_START + "path=";

    private static AsyncHttpClient client = new AsyncHttpClient();

    private static CookieStore _cookies = new BasicCookieStore();
    static {
        // Runs at class load and calls getAgent, which reads app resources, so the application
        // context must exist when HttpUtils is first touched.
        client.addHeader("User-Agent", getAgent());
        client.setCookieStore(_cookies);
    }

    public static final String getProperVersion() {
        Resources resources = PlayerApp.getContext().getResources();
        return resources.getString(R.string.appVersionInfoObjectName) + ": v" +
                resources.getString(R.string.version) +
                "@[" + VelviLorUtils.getDeviceName() + "]api[" + Build.VERSION.SDK_INT + "]";
    }

    public static final String getAgent(){
        return "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko, "
                + getProperVersion() + ") Chrome/61.0.3163.100 Safari/537.36";
    }

    /**
     * Builds a blocking client with the same cookie store and User-Agent as the shared async one.
     */
    private static SyncHttpClient getClient() {
        SyncHttpClient client = new SyncHttpClient();
        client.setCookieStore(_cookies);
        client.addHeader("User-Agent", getAgent());
        return client;
    }

    private static void get(AsyncHttpClient client, String url, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean root) {
        client.get(root ? getRootUrl(url) : getAPIUrl(url), params, responseHandler);
    }
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        get(client, url, params, responseHandler, false);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAPIUrl(url), params, responseHandler);
    }

    public static void getByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void postByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }

    private static String getAPIUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Joined with no separator, so "box_debug.json" becomes ROOT_URL + "box_debug.json".
     */
    private static String getRootUrl(String relativeUrl) {
        return ROOT_URL + relativeUrl;
    }

    public static void getFromRoot(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        get(client, url, params, responseHandler, true);
    }

    /**
     * Uses the caller's blocking client, so the handler has run before this call returns.
     */
    public static void getFromRoot(SyncHttpClient client, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        get(client, url, params, responseHandler, true);
    }

    /**
     * Value of the PHPSESSID cookie stored from earlier responses, or null if none has arrived
     * yet.
     */
    public static String getSid() {
        for (Cookie cookie : _cookies.getCookies()) {
            if ("PHPSESSID".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
