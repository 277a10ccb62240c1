// Stand-in for ExoPlayer 2 (stubs/, not the library): selects the video track of a prepared stream.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.Arrays;

public class DefaultTrackSelector {

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    /**
     * Called by the player once a stream is loaded; its groups are the video ones. The video
     * renderer handles H.264 (avc1): a variant that names codecs, none of them avc1, is unsupported.
     */
    public TrackSelectionArray selectTracks(TrackGroupArray groups) throws ExoPlaybackException {
        int[][] formatSupport = new int[groups.length][];
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            formatSupport[g] = new int[group.length];
            for (int i = 0; i < group.length; i++) {
                String codecs = group.getFormat(i).codecs;
                formatSupport[g][i] = codecs == null || codecs.contains("avc1")
                        ? RendererCapabilities.FORMAT_HANDLED : RendererCapabilities.FORMAT_UNSUPPORTED_SUBTYPE;
            }
        }
        return new TrackSelectionArray(selectVideoTrack(null, groups, formatSupport, 0, 0, 0,
                false, false, Integer.MAX_VALUE, Integer.MAX_VALUE, true, adaptiveTrackSelectionFactory, true, true));
    }

    /**
     * Several supported variants get an adaptive selection over them, a single one a fixed selection;
     * with no group or no supported variant there is no selection.
     */
    protected TrackSelection selectVideoTrack(RendererCapabilities rendererCapabilities, TrackGroupArray groups, int[][] formatSupport, int rendererIndex, int tunnelingAvSyncId, int rendererMixedMimeTypeAdaptationSupport, boolean allowMixedMimeAdaptiveness, boolean allowNonSeamlessAdaptiveness, int maxVideoWidth, int maxVideoHeight, boolean exceedVideoConstraintsIfNecessary, TrackSelection.Factory adaptiveTrackSelectionFactory, boolean exceedRendererCapabilitiesIfNecessary, boolean exceedAudioConstraintsIfNecessary) throws ExoPlaybackException {
        if (groups.length == 0) {
            return null;
        }
        TrackGroup group = groups.get(0);
        int[] tracks = new int[group.length];
        int supported = 0;
        for (int i = 0; i < group.length; i++) {
            if (formatSupport[0][i] == RendererCapabilities.FORMAT_HANDLED) {
                tracks[supported++] = i;
            }
        }
        if (supported > 1 && adaptiveTrackSelectionFactory != null) {
            return adaptiveTrackSelectionFactory.createTrackSelection(group, Arrays.copyOf(tracks, supported));
        }
        return supported == 0 ? null : new FixedTrackSelection(group, tracks[0]);
    }
}
