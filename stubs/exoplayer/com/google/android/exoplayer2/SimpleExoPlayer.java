// Stand-in for ExoPlayer 2 (stubs/, not the library): it loads an HLS source off the calling thread,
// runs the track selector on its video variants, reports BUFFERING then READY (or an error) to the
// listeners on the calling thread, and keeps a position that moves with the clock while playing.
// It decodes and draws nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    private final DefaultTrackSelector trackSelector;
    private final Handler eventHandler = new Handler(Looper.myLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1;
    private long positionMs;
    private long positionSetAt;
    private long durationMs = C.TIME_UNSET;
    private TrackSelectionArray trackSelections;
    /** Counts the preparations, so that a load a later prepare or stop replaced reports nothing. */
    private int preparations;

    public SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final HlsMediaSource source) {
        final int preparation = ++preparations;
        durationMs = C.TIME_UNSET;
        setPosition(0);
        setPlaybackState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                source.load();
                TrackSelectionArray selections = trackSelector.selectTracks(source.getTrackGroups());
                report(preparation, () -> {
                    trackSelections = selections;
                    durationMs = source.getDurationMs();
                    for (EventListener listener : listeners) {
                        listener.onTracksChanged(source.getTrackGroups(), selections);
                    }
                    setPlaybackState(STATE_READY);
                });
            } catch (IOException | ExoPlaybackException e) {
                ExoPlaybackException error = e instanceof ExoPlaybackException
                        ? (ExoPlaybackException) e : ExoPlaybackException.createForSource((IOException) e);
                report(preparation, () -> {
                    setPlaybackState(STATE_IDLE);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                });
            }
        }).start();
    }

    private void report(int preparation, Runnable event) {
        eventHandler.post(() -> {
            if (preparation == preparations) {
                event.run();
            }
        });
    }

    private void setPlaybackState(int state) {
        setPosition(getCurrentPosition());
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setPosition(getCurrentPosition());
        // In this stub, changing playWhenReady notifies no listener, whereas ExoPlayer 2 calls
        // onPlayerStateChanged when it changes.
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        setPosition(durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (playbackState == STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - positionSetAt;
        }
        // Here the position stops at the duration and the state stays READY, whereas ExoPlayer 2
        // moves to STATE_ENDED at the end.
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        this.positionSetAt = SystemClock.elapsedRealtime();
    }

    public long getDuration() {
        return durationMs;
    }

    public TrackSelectionArray getCurrentTrackSelections() {
        // Null in this stub until the first load completes; ExoPlayer 2 returns an empty
        // TrackSelectionArray instead.
        return trackSelections;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void stop() {
        preparations++;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }
}
