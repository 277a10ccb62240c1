/*
 * Wraps a SimpleExoPlayer that plays HLS sources and drives the player screen's video, controls
 * and seek bar views. play records the stream in current, restarts the tune-in clock only when the
 * URL changes, and stores a desired position that the constructor's listener seeks to once the
 * player is READY, then clears. Live seeks are bounded by getDefaultPosition, the time since
 * tuning in, and all seeks by 0 below. showSeekBar, seekTo and replay read current, so play must
 * have run first.
 */
package com.velvilor.playerTV.activities;

import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.model.ChannelChange;
import com.velvilor.playerTV.model.Player;

/**
 * The player of the player screen, over ExoPlayer. A live stream's position counts from the moment
 * it was tuned in, so its live edge is the time since then; a recording starts at 0.
 */
class VelvilorPlayer implements Player {

    /**
     * Seconds per step of the seek buttons; 10 becomes 10,000 ms.
     */
    private static final int SEEK_STEP = 10;

    private final PlayerActivity activity;
    final SimpleExoPlayer exoPlayer;
    private ChannelChange current;
    /**
     * Null while no position is waiting to be applied.
     */
    private Long desiredPosition;
    /**
     * elapsedRealtime in ms, so changes of the wall clock do not move the live edge.
     */
    private long tunedIn;

    VelvilorPlayer(PlayerActivity activity, QualityTrackSelector trackSelector) {
        this.activity = activity;
        exoPlayer = new SimpleExoPlayer(trackSelector);
        exoPlayer.addListener(new VelvilorPlayerListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The desired position is applied once the stream is ready.
                if (playbackState == ExoPlayer.STATE_READY && desiredPosition != null) {
                    seekTo(desiredPosition);
                    desiredPositionSet();
                }
            }
        });
    }

    void addListener(ExoPlayer.EventListener listener) {
        exoPlayer.addListener(listener);
    }

    @Override
    public int getState() {
        return exoPlayer.getPlaybackState();
    }

    @Override
    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public String getCurrentUrl() {
        return current == null ? null : current.url;
    }

    @Override
    public Long getDesiredPosition() {
        return desiredPosition;
    }

    @Override
    public long getDuration() {
        return exoPlayer.getDuration();
    }

    @Override
    public void play(ChannelChange channelChange) {
        // Replaying the same stream, as a quality change does, keeps the moment it was tuned in.
        if (current == null || !channelChange.url.equals(current.url)) {
            // Tuned in at 1,000,000 ms and replayed at 1,300,000, tunedIn stays and the live edge
            // stays at 300,000.
            tunedIn = SystemClock.elapsedRealtime();
        }
        current = channelChange;
        // Picked up by the constructor's listener when the new source becomes ready.
        desiredPosition = channelChange.position;
        exoPlayer.prepare(new HlsMediaSource(Uri.parse(channelChange.url)));
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Plays the current stream again at its position, so that the track selection runs again.
     */
    void replay() {
        // Keeps cid, liveness and URL, and makes the current position the desired one, so playback
        // resumes where it was.
        play(new ChannelChange(current.getCid(), current.isLive(), current.url, getCurrentPosition()));
    }

    @Override
    public void release() {
        exoPlayer.release();
    }

    @Override
    public void showSeekBar() {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        seekBar.setVisibility(current.isLive() ? View.GONE : View.VISIBLE);
        if (!current.isLive()) {
            // Both in whole seconds: a duration of 3,600,000 ms gives a max of 3600.
            seekBar.setMax((int) (getDuration() / 1000));
            seekBar.setProgress((int) (getCurrentPosition() / 1000));
        }
    }

    @Override
    public void toggleMute() {
        // Volume 0 becomes 1 and any other level becomes 0.
        exoPlayer.setVolume(exoPlayer.getVolume() == 0 ? 1 : 0);
    }

    @Override
    public void togglePause() {
        exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
    }

    @Override
    public void backToLive() {
        // For a recording the default position is 0, so this jumps to its start.
        seekTo(getDefaultPosition());
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void seekBack() {
        seekBackBy(SEEK_STEP);
    }

    @Override
    public void seekAhead() {
        seekAheadBy(SEEK_STEP);
    }

    @Override
    public void seekBackBy(int seconds) {
        // At 45,000 ms, seekBackBy(10) asks for 35,000; near the start seekTo clamps to 0.
        seekTo(getCurrentPosition() - seconds * 1000L);
    }

    @Override
    public void seekAheadBy(int seconds) {
        seekTo(getCurrentPosition() + seconds * 1000L);
    }

    /**
     * A live stream goes no further than its live edge; ExoPlayer keeps a recording within its
     * duration.
     */
    @Override
    public void seekTo(long posInMilliseconds) {
        // Tuned in 120 s ago, a live request for 130,000 ms gives 120,000 and one for -5,000 gives
        // 0.
        long limit = current.isLive() ? getDefaultPosition() : Long.MAX_VALUE;
        exoPlayer.seekTo(Math.max(0, Math.min(posInMilliseconds, limit)));
        // Redraws the bar at once instead of waiting for the next one-second refresh.
        showSeekBar();
    }

    @Override
    public void desiredPositionSet() {
        desiredPosition = null;
    }

    @Override
    public void show() {
        activity.findViewById(R.id.video).setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        activity.findViewById(R.id.video).setVisibility(View.INVISIBLE);
    }

    @Override
    public void showControls() {
        activity.findViewById(R.id.controls).setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        exoPlayer.stop();
    }

    @Override
    public long getDefaultPosition() {
        // Tuned in 90 s ago, a live stream's default position is 90,000 ms; without a stream or
        // for a recording it is 0.
        return current != null && current.isLive() ? SystemClock.elapsedRealtime() - tunedIn : 0;
    }
}
