// Stand-in for ExoPlayer 2.9's PlaybackParameters (no registry here serves ExoPlayer); the stand-in plays at normal speed only.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
