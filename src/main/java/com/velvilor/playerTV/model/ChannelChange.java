/*
 * A request to switch playback: target cid, whether it is live, stream url and an optional start
 * position.
 */
package com.velvilor.playerTV.model;

import java.net.MalformedURLException;
import java.net.URL;

public class ChannelChange {

    private int cid;
    private boolean live;

    public String url;
    public Long position;

    public ChannelChange(int cid, boolean live, String url) {
        this(cid, live, url, null);
    }

    public ChannelChange(int cid, boolean live, String url, Long position) {
        this.url = url;
        this.position = position;
        this.cid = cid;
        this.live = live;
    }

    public int getCid() {
        return cid;
    }

    public boolean isLive() {
        return live;
    }

    public String getHost() {
        try {
            return (new URL(url)).getHost();
        } catch (MalformedURLException ex) {
            // Ignore
        }
        return "N/A";
    }
}
