// Stand-in for ExoPlayer 2 (stubs/, not the library): a selection over several tracks that picks one by bitrate.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

public class AdaptiveTrackSelection extends FixedTrackSelection {

    /** No bandwidth is measured yet when a stream starts, so the first pick stays within this. */
    public static final int DEFAULT_MAX_INITIAL_BITRATE = 800000;

    public static final class Factory implements TrackSelection.Factory {
        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks);
        }
    }

    AdaptiveTrackSelection(TrackGroup group, int[] tracks) {
        super(group, tracks);
        // The highest bitrate within the initial limit, else the lowest bitrate there is.
        for (int i = 1; i < tracks.length; i++) {
            int bitrate = getFormat(i).bitrate;
            int selected = getFormat(selectedIndex).bitrate;
            boolean fits = bitrate <= DEFAULT_MAX_INITIAL_BITRATE;
            boolean selectedFits = selected <= DEFAULT_MAX_INITIAL_BITRATE;
            if (fits ? !selectedFits || bitrate > selected : !selectedFits && bitrate < selected) {
                selectedIndex = i;
            }
        }
    }

    @Override
    public int getSelectionReason() {
        return 3; // adaptive
    }
}
