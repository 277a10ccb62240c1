// Stand-in for ExoPlayer 2 (stubs/, not the library): selects the video track of a prepared stream.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector {

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    /**
     * Called by the player once a stream is loaded; its first group holds the video variants.
     */
    public TrackSelectionArray selectTracks(TrackGroupArray groups) throws ExoPlaybackException {
        return new TrackSelectionArray(selectVideoTrack(null, groups, new int[groups.length][], 0, 0, 0,
                false, false, Integer.MAX_VALUE, Integer.MAX_VALUE, true, adaptiveTrackSelectionFactory, true, true));
    }

    /**
     * Several variants get an adaptive selection over all of them, a single one a fixed selection.
     */
    protected TrackSelection selectVideoTrack(RendererCapabilities rendererCapabilities, TrackGroupArray groups, int[][] formatSupport, int rendererIndex, int tunnelingAvSyncId, int rendererMixedMimeTypeAdaptationSupport, boolean allowMixedMimeAdaptiveness, boolean allowNonSeamlessAdaptiveness, int maxVideoWidth, int maxVideoHeight, boolean exceedVideoConstraintsIfNecessary, TrackSelection.Factory adaptiveTrackSelectionFactory, boolean exceedRendererCapabilitiesIfNecessary, boolean exceedAudioConstraintsIfNecessary) throws ExoPlaybackException {
        TrackGroup group = groups.get(0);
        if (group.length > 1 && adaptiveTrackSelectionFactory != null) {
            int[] tracks = new int[group.length];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = i;
            }
            return adaptiveTrackSelectionFactory.createTrackSelection(group, tracks);
        }
        return new FixedTrackSelection(group, 0);
    }
}
