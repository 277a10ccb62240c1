/*
 * Contract for a video player: it plays a ChannelChange, reports state, position and duration, and
 * handles seeking, pausing, muting and showing or hiding itself and its controls.
 */
package com.velvilor.playerTV.model;

public interface Player {
    int getState();
    long getCurrentPosition();
    String getCurrentUrl();
    Long getDesiredPosition();
    long getDuration();

    void play(ChannelChange channelChange);

    void release();

    void showSeekBar();

    void toggleMute();

    void togglePause();

    void backToLive();

    void seekBack();

    void seekAhead();

    void seekBackBy(int seconds);

    void seekAheadBy(int seconds);

    /**
     * The position is absolute, in milliseconds.
     */
    void seekTo(long posInMilliseconds);

    void desiredPositionSet();

    void show();

    void hide();

    void showControls();

    void stop();

    long getDefaultPosition();
}
