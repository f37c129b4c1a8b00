// Stand-in for ExoPlayer 2.9's HlsMediaSource (no registry here serves ExoPlayer): reads the HLS playlist over HTTP.
// Each #EXT-X-MEDIA TYPE=AUDIO is an audio track group of its own, the #EXT-X-STREAM-INF variants are
// the video tracks, the duration is the sum of #EXTINF of the media playlist (the first variant's).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends BaseMediaSource {
    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"([^\"]*)\"");

    private final DefaultHttpDataSourceFactory dataSourceFactory;
    private final String url;

    private HlsMediaSource(DefaultHttpDataSourceFactory dataSourceFactory, String url) {
        this.dataSourceFactory = dataSourceFactory;
        this.url = url;
    }

    @Override
    public void load() throws IOException {
        String[] lines = dataSourceFactory.read(url).split("\\r?\\n");
        List<TrackGroup> groups = new ArrayList<>();
        List<Format> variants = new ArrayList<>();
        String mediaPlaylist = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#EXT-X-MEDIA:") && lines[i].contains("TYPE=AUDIO")) {
                Matcher language = LANGUAGE.matcher(lines[i]);
                // Every audio rendition gets audio/mp4a-latm whatever its CODECS attribute says,
                // where ExoPlayer derives the type from the codecs.
                groups.add(new TrackGroup(new Format("audio/mp4a-latm", language.find() ? language.group(1) : null)));
            } else if (lines[i].startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.length) {
                variants.add(new Format("video/avc", null));
                if (mediaPlaylist == null) {
                    mediaPlaylist = URI.create(url).resolve(lines[i + 1].trim()).toString();
                }
            }
        }
        if (!variants.isEmpty()) {
            groups.add(0, new TrackGroup(variants.toArray(new Format[0])));
            lines = dataSourceFactory.read(mediaPlaylist).split("\\r?\\n");
        }
        trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
        }
        durationMs = (long) (seconds * 1000);
    }

    public static final class Factory {
        private final DefaultHttpDataSourceFactory dataSourceFactory;

        public Factory(DefaultHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The flag is ignored; ExoPlayer's factory keeps it and, when true, prepares from the
         * playlists without loading media chunks.
         */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(dataSourceFactory, uri.toString());
        }
    }
}
