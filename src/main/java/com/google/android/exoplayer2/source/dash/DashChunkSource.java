package com.google.android.exoplayer2.source.dash;

import aa.q1_2;

import ba.t1_2;

import eb.j_2;

import java.util.List;

import vb.s_2;

import wb.i0_2;
import wb.p0_2;

/** A {@link j_2} for DASH manifests. */
public interface DashChunkSource extends j_2 {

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
     * @param closedCaptionFormats The {@link q1_2} of the closed captions in the
     *     manifest.
     * @return The created {@link DashChunkSource}.
     */
    DashChunkSource createDashChunkSource(
        i0_2 manifestLoaderErrorThrower,
        gb.c_2 manifest,
        fb.b_2 baseUrlExclusionList,
        int periodIndex,
        int[] adaptationSetIndices,
        s_2 trackSelection,
        int trackType,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<q1_2> closedCaptionFormats,
        d_2.c_2 playerEmsgHandler,
        p0_2 transferListener,
        t1_2 cmcdConfiguration);
  }

  /**
   * Updates the {@link s_2} used to adapt the tracks exposed by the source.
   *
   * @param trackSelection The new {@link s_2}.
   */
  void updateTrackSelection(s_2 trackSelection);

  /**
   * Called to notify the source of a new manifest.
   *
   * @param newManifest The new manifest.
   * @param periodIndex The index of the corresponding period in the new manifest.
   */
  void updateManifest(gb.c_2 newManifest, int periodIndex);
}
