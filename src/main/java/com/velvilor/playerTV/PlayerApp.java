package com.velvilor.playerTV;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvilor.playerTV.utils.LogUploader;

/**
 * The application: keeps its context for the helpers, ends the app when the screen goes off and
 * starts the debug log uploader.
 */
public class PlayerApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // ACTION_SCREEN_OFF is only delivered to receivers registered at run time.
        registerReceiver(CheckIdleMode.getInstance(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
        LogUploader.getInstance();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
