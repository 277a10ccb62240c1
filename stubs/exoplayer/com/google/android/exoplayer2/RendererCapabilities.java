// Stand-in for ExoPlayer 2 (stubs/, not the library): how far a renderer supports a format.
package com.google.android.exoplayer2;

public interface RendererCapabilities {
    int FORMAT_HANDLED = 4;
    int FORMAT_UNSUPPORTED_SUBTYPE = 1;
}
