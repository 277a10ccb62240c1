// Stand-in for ExoPlayer 2 (stubs/, not the library): named by the track selector only.
package com.google.android.exoplayer2;

public interface RendererCapabilities {
}
