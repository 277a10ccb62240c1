// Stand-in for ExoPlayer 2 (stubs/, not the library): its constants for an unknown time and a manual track selection.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int SELECTION_REASON_MANUAL = 2;
}
