/*
 * A broadcast receiver whose onReceive is empty, so every intent delivered to it is ignored.
 */
package com.velvilor.playerTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartOnBoot extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
