// Stand-in for ExoPlayer 2 (stubs/, not the library): a selection that keeps the track it was given.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;

import java.util.List;

/**
 * Unlike the library's, which holds one track, the package-private array constructor also lets
 * AdaptiveTrackSelection hold several and move selectedIndex.
 */
public class FixedTrackSelection implements TrackSelection {
    private final TrackGroup group;
    private final int[] tracks;
    int selectedIndex;

    public FixedTrackSelection(TrackGroup group, int track) {
        this(group, new int[] {track});
    }

    FixedTrackSelection(TrackGroup group, int[] tracks) {
        this.group = group;
        this.tracks = tracks;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public int length() {
        return tracks.length;
    }

    @Override
    public Format getFormat(int index) {
        return group.getFormat(tracks[index]);
    }

    @Override
    public int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public int indexOf(Format format) {
        return indexOf(group.indexOf(format));
    }

    @Override
    public int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Format getSelectedFormat() {
        return getFormat(selectedIndex);
    }

    @Override
    public int getSelectedIndexInTrackGroup() {
        return tracks[selectedIndex];
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public int getSelectionReason() {
        // Always 1 here, whereas the library returns the reason it was built with.
        return 1; // initial
    }

    @Override
    public Object getSelectionData() {
        return null;
    }

    @Override
    public void updateSelectedTrack(long bufferedDurationUs) {
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        return queue.size();
    }

    @Override
    public boolean blacklist(int index, long blacklistDurationMs) {
        return false;
    }
}
