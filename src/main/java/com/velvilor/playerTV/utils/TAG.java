/*
 * Log tag shared by the log streaming and uploading classes.
 */
package com.velvilor.playerTV.utils;

public class TAG {

    public static final String TAG = "playertv";
}
