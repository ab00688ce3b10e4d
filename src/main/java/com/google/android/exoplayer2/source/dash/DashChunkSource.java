package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.CmcdConfiguration;
import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;

/** A {@link ChunkSource} for DASH manifests. */
public interface DashChunkSource extends ChunkSource {

  /** Factory for {@link DashChunkSource}s. */
  interface Factory {

    /**
     * Creates a new {@link DashChunkSource}.
     *
     * @param manifest The initial manifest.
     * @param periodIndex The index of the corresponding period in the manifest.
     * @param adaptationSetIndices The indices of the adaptation sets in the period to which the
     *     track selection belongs.
     * @param trackSelection The initial track selection.
     * @param closedCaptionFormats The {@link Format}s of the closed captions in the
     *     manifest.
     * @return The created {@link DashChunkSource}.
     */
    DashChunkSource createDashChunkSource(
        LoaderErrorThrower manifestLoaderErrorThrower,
        DashManifest manifest,
        BaseUrlExclusionList baseUrlExclusionList,
        int periodIndex,
        int[] adaptationSetIndices,
        ExoTrackSelection trackSelection,
        int trackType,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<Format> closedCaptionFormats,
        PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
        TransferListener transferListener,
        CmcdConfiguration cmcdConfiguration);
  }

  /**
   * Updates the {@link ExoTrackSelection} used to adapt the tracks exposed by the source.
   *
   * @param trackSelection The new {@link ExoTrackSelection}.
   */
  void updateTrackSelection(ExoTrackSelection trackSelection);

  /**
   * Called to notify the source of a new manifest.
   *
   * @param newManifest The new manifest.
   * @param periodIndex The index of the corresponding period in the new manifest.
   */
  void updateManifest(DashManifest newManifest, int periodIndex);
}
