/*
 * Wraps a TrackSelection so that a QualityOptions setting decides which track of the group plays:
 * Auto defers to the wrapped selection, Low picks the last index and any other option picks index
 * 0. Length and formats come straight from the whole group, while queue sizing, blacklisting,
 * index lookup and selection data pass through to the wrapped selection.
 */
package com.velvilor.playerTV.activities;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.velvilor.playerTV.model.QualityOptions;

import java.util.List;

public class VelvilorTrackSelection implements TrackSelection {

	private QualityOptions quality;
	private TrackGroup trackGroup;
	private TrackSelection underlying;
	private int videoCount;

	public VelvilorTrackSelection(TrackGroup trackGroup, TrackSelection underlying, QualityOptions quality, int videoCount) {
		this.trackGroup = trackGroup;
		this.underlying = underlying;
		this.quality = quality;
		this.videoCount = videoCount;
	}

	@Override
	public TrackGroup getTrackGroup() {
		return trackGroup;
	}

	@Override
	public int length() {
		return trackGroup.length;
	}

	@Override
	public Format getFormat(int index) {
		return trackGroup.getFormat(index);
	}

	@Override
	public int indexOf(Format format) {
		return underlying.indexOf(format);
	}

	@Override
	public int indexOf(int i) {
		return underlying.indexOf(i);
	}

	@Override
	public Format getSelectedFormat() {
		return trackGroup.getFormat(getSelectedIndex());
	}

	@Override
	public int getSelectedIndexInTrackGroup() {
		return getSelectedIndex();
	}

	@Override
	public int getSelectedIndex() {
		if (quality == QualityOptions.Auto) {
			// The wrapped selection may leave out tracks, so its choice is read as a group index.
			return underlying.getSelectedIndexInTrackGroup();
		} else if (quality == QualityOptions.Low) {
			// The last index of the group; for example, with videoCount 3 this returns 2.
			return videoCount-1;
		} else {
			 return 0;
		}
	}

	@Override
	public int getSelectionReason() {
		if (quality == QualityOptions.Auto) {
			return underlying.getSelectionReason();
		} else {
			// A fixed quality is reported as a manual choice rather than one made by the wrapped
			// selection.
			return C.SELECTION_REASON_MANUAL;
		}
	}

	@Override
	public Object getSelectionData() {
		return underlying.getSelectionData();
	}

	@Override
	public void updateSelectedTrack(long l) {
		// nothing
	}

	@Override
	public int evaluateQueueSize(long l, List<? extends MediaChunk> list) {
		return underlying.evaluateQueueSize(l, list);
	}

	@Override
	public boolean blacklist(int i, long l) {
		return underlying.blacklist(i, l);
	}

	@Override
	public int getIndexInTrackGroup(int i) {
		// Selection indices map one to one onto group indices, because length() covers the whole
		// group.
		return i;
	}
}
