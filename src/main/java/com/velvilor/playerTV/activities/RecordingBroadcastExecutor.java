/*
 * Plays a recorded broadcast by writing its query and title into the player's current intent, then
 * switching the swiper to the recordings list.
 */
package com.velvilor.playerTV.activities;

import android.content.Intent;

import com.velvilor.playerTV.model.Broadcast;
import com.velvilor.playerTV.model.BroadcastExecutor;

class RecordingBroadcastExecutor implements BroadcastExecutor {

    final PlayerActivity playerActivity;

    RecordingBroadcastExecutor(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void startBroadcast(Broadcast broadcast, String cid) {
        // Builds a query such as bid=7&s=<url>&cid=12, with the values inserted unencoded.
        String recording = "bid=" + broadcast.bid + "&s=" + broadcast.url + "&cid=" + cid;
        Intent intent = playerActivity.getIntent();
        intent.putExtra("recording", recording);
        intent.putExtra("recordingTitle", broadcast.name);
        playerActivity.swiperDelegate.setProperties(playerActivity.recordings, playerActivity.dummyVisController);
        // After the swipe, the list is hidden, a splash for the channel is shown and the player
        // rereads its intent. cid must be an integer string, or parseInt throws.
        playerActivity.swiperDelegate.act(true, () -> {
            playerActivity.recordingsListVisibilityController.hideAndDontShowCahnnels();
            playerActivity.showSplash(Integer.parseInt(cid));
            playerActivity.processIntent();
        });

    }
}
