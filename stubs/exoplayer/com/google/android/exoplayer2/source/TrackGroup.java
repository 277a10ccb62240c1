// Stand-in for ExoPlayer 2 (stubs/, not the library): the formats of one track, such as a stream's video variants.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

import java.util.Arrays;

public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    public int indexOf(Format format) {
        return Arrays.asList(formats).indexOf(format);
    }
}
