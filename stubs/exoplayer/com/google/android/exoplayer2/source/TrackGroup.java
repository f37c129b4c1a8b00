// Stand-in for ExoPlayer 2.9's TrackGroup (no registry here serves ExoPlayer): formats of one kind of track.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    /**
     * Accepts no formats, which ExoPlayer's TrackGroup refuses.
     */
    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    public int describeContents() {
        return 0;
    }
}
