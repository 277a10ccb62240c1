/*
 * Extends ExoPlayer's default track selector so video selection follows the player's quality
 * choice and the quality buttons match the stream. Each video selection looks only at the first
 * track group and records in the player whether it has a single track. It updates the low, high
 * and auto buttons on the UI thread, lets the default selector choose with an adjusted
 * adaptation-support value, and wraps the result when there is more than one track.
 */
package com.velvilor.playerTV.activities;

import android.view.View;
import android.widget.RadioButton;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.velvilor.playerTV.R;
import com.velvilor.playerTV.model.QualityOptions;

class QualityTrackSelector extends DefaultTrackSelector {

    /**
     * Shared state with the player: this selector reads lowQuality and writes singleTrack.
     */
    final PlayerActivity playerActivity;

    QualityTrackSelector(PlayerActivity playerActivity, TrackSelection.Factory adaptiveTrackSelectionFactory) {
        super(adaptiveTrackSelectionFactory);
        this.playerActivity = playerActivity;
    }

    @Override
    protected TrackSelection selectVideoTrack(RendererCapabilities rendererCapabilities, TrackGroupArray groups, int[][] formatSupport, int rendererIndex, int tunnelingAvSyncId, int rendererMixedMimeTypeAdaptationSupport, boolean allowMixedMimeAdaptiveness, boolean allowNonSeamlessAdaptiveness, int maxVideoWidth, int maxVideoHeight, boolean exceedVideoConstraintsIfNecessary, TrackSelection.Factory adaptiveTrackSelectionFactory, boolean exceedRendererCapabilitiesIfNecessary, boolean exceedAudioConstraintsIfNecessary) throws ExoPlaybackException {
        // A stream without video, such as radio, has no group to choose a track from.
        if (groups.length == 0)
            return null;
        TrackGroup group = groups.get(0);

        // A one-track group hides the low and high buttons and disables auto; with two or more
        // tracks all three are usable.
        final int visibility = (group.length == 1) ? View.INVISIBLE : View.VISIBLE;
        playerActivity.singleTrack = visibility == View.INVISIBLE;
        // This value replaces the renderer's mixed-mime adaptation argument in the call to the
        // default selector. Auto keeps the renderer's own value, Low passes 1, and any other
        // choice passes Integer.MAX_VALUE.
        int max = playerActivity.lowQuality == QualityOptions.Auto ? rendererMixedMimeTypeAdaptationSupport :
                playerActivity.lowQuality ==
                        QualityOptions.Low ? 1 : Integer.MAX_VALUE;
        // Views may only change on the UI thread. The checked button follows lowQuality only when
        // there is more than one track; otherwise the checks stay as they were.
        playerActivity.runOnUiThread(() -> {
            RadioButton low =((RadioButton) playerActivity.findViewById(R.id.qty_low));
            RadioButton high =((RadioButton) playerActivity.findViewById(R.id.qty_high));
            RadioButton auto =((RadioButton) playerActivity.findViewById(R.id.qty_auto));
            low.setVisibility(visibility);
            high.setVisibility(visibility);
            auto.setEnabled(!playerActivity.singleTrack);
            if (!playerActivity.singleTrack) {
                if (playerActivity.lowQuality == QualityOptions.Auto) {
                    auto.setChecked(true);
                    auto.setSelected(true);
                } else if (playerActivity.lowQuality == QualityOptions.Low) {
                    low.setChecked(true);
                    low.setSelected(true);
                } else {
                    high.setChecked(true);
                    high.setSelected(true);
                }
            }
        });
        TrackSelection selection =
                super.selectVideoTrack(rendererCapabilities, groups, formatSupport, rendererIndex, tunnelingAvSyncId, max, allowMixedMimeAdaptiveness, allowNonSeamlessAdaptiveness, maxVideoWidth, maxVideoHeight, exceedVideoConstraintsIfNecessary, adaptiveTrackSelectionFactory, exceedRendererCapabilitiesIfNecessary, exceedAudioConstraintsIfNecessary);
        // With more than one track, the default selection is wrapped in VelvilorTrackSelection
        // together with the quality choice and the track count. No selection, as when no track is
        // supported, is passed on as it is.
        if (playerActivity.singleTrack || selection == null)
            return selection;
        else
            return new VelvilorTrackSelection(group, selection, playerActivity.lowQuality, group.length);
    }
}
