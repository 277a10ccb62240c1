/*
 * Response handler for calls whose reply is not needed: a success only writes an info log, and a
 * failure shows a centered toast with the status code and logs the body. The static fail method
 * holds the failure path so that other code can report an error the same way.
 */
package com.velvilor.playerTV.components;

import android.app.Activity;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.utils.VelviLorUtils;

import cz.msebera.android.httpclient.Header;

/**
 * An {@link AsyncHttpResponseHandler} that expects no response. It only logs if succesful. If an error is
 * encountered, it shows a toast and logs it.
 *
 */
public class NoopHttpResponseHandler extends AsyncHttpResponseHandler {

    private Activity context;

    public NoopHttpResponseHandler(Activity context) {
        this.context = context;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        Log.i("velvilor", "Yet another successful http call....");
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // A null body is logged as "N/A" instead of failing on String construction.
        String txt = responseBody == null ? "N/A" : new String(responseBody);
        fail(context, statusCode, headers, txt, error);
    }

    /**
     * With a null context the toast is skipped but the error is still logged; a 500 status shows
     * the networkError text followed by ": 500".
     */
    public static void fail(Activity context, int statusCode, Header[] headers, String txt, Throwable error) {
        if (context != null) {
            String errorMsg = context.getResources().getString(R.string.networkError);
            VelviLorUtils.showCenteredToast(context, errorMsg + ": " + statusCode);
        }
        Log.e("velvilor", "network error:  >> " + txt);
    }
}
