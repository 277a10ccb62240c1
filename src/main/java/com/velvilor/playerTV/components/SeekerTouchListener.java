/*
 * Each ACTION_DOWN starts a SeekerRunnable on a new thread, and it keeps calling the delegate's
 * seek until ACTION_UP or ACTION_CANCEL stops it. Only the latest seeker is referenced, and a
 * stopped thread exits after its current 100 ms sleep.
 */
package com.velvilor.playerTV.components;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pressing starts a background seeker; releasing, or a cancelled gesture, stops it.
 */
public class SeekerTouchListener implements View.OnTouchListener {

    private SeekerRunnable seeker;
    private SeekerDelegate delegate;


    public SeekerTouchListener(SeekerDelegate delegate) {
        this.delegate = delegate;
    }

    private void stopSeeker() {
        if (seeker != null) {
            seeker.stop();
            seeker = null;
        }
    }

    private void startSeeker() {

        // Stopping any earlier seeker first keeps a repeated DOWN from leaving two threads seeking
        // at once.
        stopSeeker();

        seeker = new SeekerRunnable(delegate);
        new Thread(seeker).start();
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        Log.i("velvilor", (event) + "");
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            stopSeeker();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startSeeker();
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
