// Stand-in for ExoPlayer 2.9's ExoPlaybackException (no registry here serves ExoPlayer): an error of the player.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
