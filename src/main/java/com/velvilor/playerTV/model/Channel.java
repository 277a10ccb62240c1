/*
 * Mutable display state for one channel: its logo, name, attached View and the current broadcast's
 * title and time. Identity rests only on cid, so a channel stays usable as a set or map key while
 * its other fields change.
 */
package com.velvilor.playerTV.model;

import android.graphics.Bitmap;
import android.view.View;

public class Channel {
    public final int cid;
    private View view;
    private Bitmap logo;
    private String name;
    private String currentBroadcastTime;
    private String currentBroadcast;
    private boolean hasRecordings;

    private boolean hasProgram;

    @SuppressWarnings("WeakerAccess")
    public long broadcastStartTime;

    public Channel(int cid) {
        this.cid = cid;
    }

    /**
     * Agrees with equals, which compares cid alone, so equal channels always share a hash.
     */
    @Override
    public int hashCode() {
        return cid;
    }

    @Override
    public boolean equals(Object o) {
        // Two Channel objects with the same cid are equal even when their names, views or logos
        // differ; null and non-Channel objects are never equal.
        return o instanceof Channel && ((Channel) o).cid == this.cid;
    }

    public boolean hasProgram() { return hasProgram; }

    public boolean hasRecordings() { return hasRecordings; }

    /**
     * No method clears the flag, so once set it stays true for this object.
     */
    public void setHasRecordings()
    {
        hasRecordings = true;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

     public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getCurrentBroadcastTime() {
        return currentBroadcastTime;
    }

    public void setCurrentBroadcastTime(String currentBroadcastTime) {
        this.currentBroadcastTime = currentBroadcastTime;
    }

    public String getCurrentBroadcast() {
        return currentBroadcast;
    }

    public void setCurrentBroadcast(String currentBroadcast) {
        this.currentBroadcast = currentBroadcast;
    }

}
