// Stand-in for ExoPlayer 2.9's DefaultHttpDataSourceFactory (no registry here serves ExoPlayer): the player's HTTP reads.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class DefaultHttpDataSourceFactory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The text at url, fetched with the player's user agent. */
    public String read(String url) throws IOException {
        // ExoPlayer's factory has no such method; it only makes data sources that stream the
        // bytes.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
