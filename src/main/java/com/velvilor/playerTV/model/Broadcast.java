/*
 * Immutable record of one broadcast: display time, integer timestamp, name, stream url and an
 * Integer bid that may be null.
 */
package com.velvilor.playerTV.model;

public class Broadcast {
    public final String time;
    public final int timeStamp;
    public final String name;
    public final String url;
    public final Integer bid;

    public Broadcast(String time, int timeStamp, String name, String url, Integer bid) {
        this.time = time;
        this.timeStamp = timeStamp;
        this.name = name;
        this.url = url;
        this.bid = bid;
    }
}
