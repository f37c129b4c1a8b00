// Stand-in for ExoPlayer 2.9's ExtractorMediaSource (no registry here serves ExoPlayer): a progressive medium. The stand-in
// decodes nothing: no tracks, duration unknown.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public final class ExtractorMediaSource extends BaseMediaSource {
    @Override
    public void load() {
    }

    public static final class Factory {
        /**
         * Ignores the data source factory that ExoPlayer reads the medium through.
         */
        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource();
        }
    }
}
