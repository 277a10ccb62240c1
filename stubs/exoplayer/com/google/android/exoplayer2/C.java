// Stand-in for ExoPlayer 2 (stubs/, not the library): its constant for an unknown time.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
