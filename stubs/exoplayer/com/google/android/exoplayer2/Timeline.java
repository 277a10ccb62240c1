// Stand-in for ExoPlayer 2 (stubs/, not the library): named by the listener only.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
