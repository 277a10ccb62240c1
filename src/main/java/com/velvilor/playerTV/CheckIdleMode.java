/*
 * A broadcast receiver that, on any intent it receives, checks whether the device is
 * non-interactive and if so starts the login activity with an EXIT extra and then ends the
 * process. Its static helpers each start the login or logout activity in a fresh task that
 * replaces the current one, differing only in target and extras. One static instance is kept; it
 * is created lazily by getInstance or registered by the first constructor call.
 */
package com.velvilor.playerTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.velvilor.playerTV.activities.LoginActivity;
import com.velvilor.playerTV.activities.LogoutActivity;

public class CheckIdleMode extends BroadcastReceiver {

    /**
     * Holds whichever instance was created first, by getInstance or by the constructor; later
     * constructions leave it unchanged.
     */
    private static CheckIdleMode INSTANCE = null;
 
    static public CheckIdleMode getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CheckIdleMode();
        }
        return INSTANCE;
    }
    
    public CheckIdleMode() {
        if (INSTANCE == null)
            INSTANCE = this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("velvilor", "Received: " + intent.getAction());
        PowerManager pm = ((PowerManager)context.getSystemService(Context.POWER_SERVICE));
        // API level 21 and above use isInteractive, while 20 and below fall back to isScreenOn;
        // either way an off or non-interactive screen triggers the exit path.
        if( (Build.VERSION.SDK_INT > 20 && !pm.isInteractive()) || (Build.VERSION.SDK_INT <= 20 && ! pm.isScreenOn()) ) {
            // The EXIT request is handed to the system before System.exit(0) ends the whole
            // process with status 0.
            CheckIdleMode.exit(context);
            System.exit(0);
        }
    }
    
    public static void logout(Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        intent.putExtra("LOGOUT", true);
        // Combined with NEW_TASK, CLEAR_TASK removes the existing task's activities so back cannot
        // return to them; NEW_TASK is also required when the context is not an activity, such as a
        // receiver's context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void login(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
 
    public static void exit(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("EXIT", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The flag is passed as the showWarning extra, and unlike exit no EXIT extra is set.
     */
    public static void showWarning(Context context, boolean warning) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showWarning", warning);
        context.startActivity(intent);
    }
}
