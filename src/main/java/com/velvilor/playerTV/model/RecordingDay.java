/*
 * Groups one day's recorded broadcasts under a date label and an integer stamp.
 */
package com.velvilor.playerTV.model;

import java.util.List;

public class RecordingDay {

    public final String date;
    public final List<Broadcast> broadcasts;
    public final int stamp;

    public RecordingDay(String date, List<Broadcast> broadcasts, int stamp) {
        this.date = date;
        // Keeps the caller's list itself, so later changes to it show through here.
        this.broadcasts = broadcasts;
        this.stamp = stamp;
    }
}
