package com.velvilor.playerTV.components;

import java.util.concurrent.atomic.AtomicBoolean;

public class SeekerRunnable implements Runnable {

    /**
     * hold values are in tenths of a second. Steps are 10 until 3 s, then 30 until 6 s, then 60
     * for as long as the control is held.
     */
    public static final int[] steps = new int[] {10, 30, 60};
    public static final int[] hold = new int[] {30, 60, 100};

    private SeekerDelegate delegate;
    private int index = 0;

    private AtomicBoolean stop = new AtomicBoolean(false);

    public SeekerRunnable(SeekerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        long t0 = System.currentTimeMillis();
        while (!stop.get()) {
            // Ticks are about 100 ms apart. The tick that advances index does not seek, nor does one
            // that falls after stop(). Interrupts are ignored, so only stop() ends the loop.
            sleep(100);
            if (stop.get()) break;
            long d = System.currentTimeMillis() - t0;

            if (d >= hold[index]*100 && index != hold.length-1) {
                index ++;
            } else {
                delegate.seek(steps[index]);
            }
        }
    }

    private void sleep(long time) {
        try { Thread.sleep(time); } catch (InterruptedException ignored) { }
    }

    public void stop() {
        stop.set(true);
    }
}
