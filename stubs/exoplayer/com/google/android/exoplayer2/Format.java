// Stand-in for ExoPlayer 2 (stubs/, not the library): one variant of a stream.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final int bitrate;
    public final int width;
    public final int height;
    /** The CODECS of an HLS variant, or null when it names none. */
    public final String codecs;

    public Format(String id, int bitrate, int width, int height, String codecs) {
        this.id = id;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.codecs = codecs;
    }
}
