/*
 * Callback that starts a given Broadcast on the channel named by cid.
 */
package com.velvilor.playerTV.model;

public interface BroadcastExecutor {

    void startBroadcast(Broadcast broadcast, String cid);
}
