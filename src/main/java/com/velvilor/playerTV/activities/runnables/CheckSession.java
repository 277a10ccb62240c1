/*
 * Asks the server on the UI thread whether this session is duplicated by sending a GET to
 * "app/dup". If the trimmed response body is exactly "dup", stored credentials are cleared and
 * login is restarted. Any other body is ignored, and a failed request falls back to the inherited
 * network-error toast and log.
 */
package com.velvilor.playerTV.activities.runnables;

import android.app.Activity;

import com.velvilor.playerTV.components.NoopHttpResponseHandler;
import com.velvilor.playerTV.utils.HttpUtils;
import com.velvilor.playerTV.utils.VelviLorUtils;

import cz.msebera.android.httpclient.Header;

public class CheckSession implements Runnable {

    private Activity context;

    public CheckSession(Activity context) {
        this.context = context;
    }

    @Override
    public void run() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.get("app/dup", null, new NoopHttpResponseHandler(context) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform default charset, and trim() lets
                        // trailing whitespace or a newline still match.
                        String txt = new String(responseBody).trim();
                        if ("dup".equals(txt)) {
                            VelviLorUtils.clearStoredCredentialsAndLogin(context, true);
                        }
                    }
                });
            }
        });
    }
}
