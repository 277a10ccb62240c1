// Stand-in for ExoPlayer 2 (stubs/, not the library): an HLS stream, read from its playlists only.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class HlsMediaSource {

    private static final Pattern VARIANT = Pattern.compile("#EXT-X-STREAM-INF:(.*)\\R+(\\S+)");
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern CODECS = Pattern.compile("CODECS=\"([^\"]*)\"");
    /** Codecs that are all mp4a are audio only. */
    private static final Pattern AUDIO_ONLY = Pattern.compile("mp4a[^,]*(,\\s*mp4a[^,]*)*");
    private static final Pattern SEGMENT = Pattern.compile("#EXTINF:([\\d.]+)");

    private final Uri manifestUri;
    private TrackGroupArray trackGroups;
    private long durationMs = C.TIME_UNSET;

    public HlsMediaSource(Uri manifestUri) {
        this.manifestUri = manifestUri;
    }

    /**
     * Fetches the playlist. A master playlist's variants become the formats of the one video group
     * and its first variant's media playlist is read; a media playlist is a single format. When every
     * variant is audio only, as a radio stream's are, there is no video group. A media playlist that
     * ends with #EXT-X-ENDLIST has a duration, the sum of its segments.
     */
    public void load() throws IOException {
        URL url = new URL(manifestUri.toString());
        String playlist = IOUtils.toString(url, StandardCharsets.UTF_8);
        List<Format> formats = new ArrayList<>();
        boolean video = false;
        Matcher variant = VARIANT.matcher(playlist);
        while (variant.find()) {
            String attributes = variant.group(1);
            Matcher codecs = CODECS.matcher(attributes);
            String codec = codecs.find() ? codecs.group(1) : null;
            video |= codec == null || !AUDIO_ONLY.matcher(codec).matches();
            formats.add(new Format(variant.group(2), attribute(BANDWIDTH, attributes, 1),
                    attribute(RESOLUTION, attributes, 1), attribute(RESOLUTION, attributes, 2), codec));
        }
        if (formats.isEmpty()) {
            video = true;
            formats.add(new Format(url.toString(), Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null));
        } else {
            playlist = IOUtils.toString(new URL(url, formats.get(0).id), StandardCharsets.UTF_8);
        }
        trackGroups = video ? new TrackGroupArray(new TrackGroup(formats.toArray(new Format[0])))
                : new TrackGroupArray();
        if (playlist.contains("#EXT-X-ENDLIST")) {
            double seconds = 0;
            for (Matcher segment = SEGMENT.matcher(playlist); segment.find(); ) {
                seconds += Double.parseDouble(segment.group(1));
            }
            durationMs = (long) (seconds * 1000);
        }
    }

    private static int attribute(Pattern pattern, String attributes, int group) {
        Matcher m = pattern.matcher(attributes);
        return m.find() ? Integer.parseInt(m.group(group)) : Format.NO_VALUE;
    }

    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
