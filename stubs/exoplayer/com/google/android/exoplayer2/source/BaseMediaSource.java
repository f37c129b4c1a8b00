// Stand-in for ExoPlayer 2.9's BaseMediaSource (no registry here serves ExoPlayer): what the player reads of a medium.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public abstract class BaseMediaSource {
    /** ExoPlayer's C.TIME_UNSET. */
    public static final long DURATION_UNKNOWN = Long.MIN_VALUE + 1;

    /**
     * Public fields that ExoPlayer's BaseMediaSource does not have.
     */
    public TrackGroupArray trackGroups = new TrackGroupArray();
    public long durationMs = DURATION_UNKNOWN;

    /** Reads the medium's tracks and duration; runs off the main thread. */
    public abstract void load() throws IOException;
}
