// Stand-in for ExoPlayer 2.9's TrackSelectionArray (no registry here serves ExoPlayer); MainActivity does not read it.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
