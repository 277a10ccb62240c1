/*
 * Reports usage on the UI thread by posting the current user name and the device name to "app/acc"
 * as the form fields "name" and "dev". The response is ignored on success, and a failure shows the
 * inherited network-error toast and log entry.
 */
package com.velvilor.playerTV.activities.runnables;

import android.app.Activity;

import com.loopj.android.http.RequestParams;
import com.velvilor.playerTV.components.NoopHttpResponseHandler;
import com.velvilor.playerTV.utils.HttpUtils;
import com.velvilor.playerTV.utils.VelviLorUtils;

import java.util.HashMap;

public class UsageStatsUpdater implements Runnable {

    private Activity context;

    public UsageStatsUpdater(Activity context) {
        this.context = context;
    }

    @Override
    public void run() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStats();
            }
        });
    }

    private void updateStats() {
        HashMap<String, String> credentials = new HashMap<>();

        String name = VelviLorUtils.getCredentials().user;
        String device = VelviLorUtils.getDeviceName();

        credentials.put("name", name);
        credentials.put("dev", device);

        HttpUtils.post("app/acc", new RequestParams(credentials), new NoopHttpResponseHandler(context));
    }
}
