// Stand-in for ExoPlayer 2.9's Format (no registry here serves ExoPlayer): what a track holds.
package com.google.android.exoplayer2;

public final class Format {
    public final String sampleMimeType;
    public final String language;
    public final int selectionFlags;

    public Format(String sampleMimeType, String language) {
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.selectionFlags = 0;
    }

    @Override
    public String toString() {
        return sampleMimeType + " " + language;
    }
}
