// Stand-in for ExoPlayer 2 (stubs/, not the library): named by TrackSelection only.
package com.google.android.exoplayer2.source.chunk;

public class MediaChunk {
}
