package com.velvilor.playerTV.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.velvilor.playerTV.CheckIdleMode;
import com.velvilor.playerTV.model.Credentials;

import java.io.Closeable;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Helpers for the whole app, and what the running app keeps of the login: the credentials, the
 * uid, the email, the login reply and the server's time delta.
 */
public class VelviLorUtils {

    private static final String PREFERENCES = "credentials";

    private static Credentials credentials = new Credentials(null, null);
    private static int uid;
    private static String email;
    private static JSONObject user;
    private static long timeDelta;

    public static void showCenteredToast(Context context, int resId) {
        showCenteredToast(context, context.getString(resId));
    }

    public static void showCenteredToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Loads the saved user and code into memory; true when a code is stored.
     */
    public static boolean checkStoredCredentials(Context context) {
        SharedPreferences preferences = preferences(context);
        credentials = new Credentials(preferences.getString("user", null), preferences.getString("pass", null));
        return credentials.pass != null;
    }

    /**
     * Stores both and keeps them in memory; true when the store succeeded.
     */
    public static boolean saveCredentials(Context context, String user, String pass) {
        credentials = new Credentials(user, pass);
        return preferences(context).edit().putString("user", user).putString("pass", pass).commit();
    }

    public static Credentials getCredentials() {
        return credentials;
    }

    /**
     * Forgets the credentials, stored and in memory, and opens login: on the duplicate-session
     * panel when warning is true, else on the form.
     */
    public static void clearStoredCredentialsAndLogin(Context context, boolean warning) {
        preferences(context).edit().clear().commit();
        credentials = new Credentials(null, null);
        CheckIdleMode.showWarning(context, warning);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setUid(int uid) {
        VelviLorUtils.uid = uid;
    }

    public static int getUid() {
        return uid;
    }

    public static void setEmail(String email) {
        VelviLorUtils.email = email;
    }

    public static String getEmail() {
        return email;
    }

    public static void setUser(JSONObject user) {
        VelviLorUtils.user = user;
    }

    public static JSONObject getUser() {
        return user;
    }

    public static void setTimeDelta(long timeDelta) {
        VelviLorUtils.timeDelta = timeDelta;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }
}
