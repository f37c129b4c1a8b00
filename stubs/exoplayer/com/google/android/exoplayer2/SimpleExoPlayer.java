// Stand-in for ExoPlayer 2.9's SimpleExoPlayer (no registry here serves ExoPlayer; a player is a renderer):
// it decodes and shows nothing. prepare() loads the source in the background and reports its tracks, then
// READY, on the main thread; the position moves with the Android clock while playing, up to the duration,
// where the listeners get STATE_ENDED.
package com.google.android.exoplayer2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private TrackGroupArray trackGroups = new TrackGroupArray();
    private long durationMs = BaseMediaSource.DURATION_UNKNOWN;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long clockMs;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            setState(STATE_ENDED);
        }
    };

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final BaseMediaSource mediaSource) {
        // Listeners hear nothing of this BUFFERING state, unlike ExoPlayer, which reports each
        // state change through onPlayerStateChanged.
        state = STATE_BUFFERING;
        new AsyncTask<Void, Void, IOException>() {
            @Override
            protected IOException doInBackground(Void... params) {
                try {
                    mediaSource.load();
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(IOException error) {
                if (error != null) {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(error));
                    }
                    setState(STATE_IDLE);
                    return;
                }
                trackGroups = mediaSource.trackGroups;
                durationMs = mediaSource.durationMs;
                for (EventListener listener : listeners) {
                    listener.onTracksChanged(trackGroups, new TrackSelectionArray());
                }
                setState(STATE_READY);
            }
        }.execute();
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Listeners are not told of the new flag here, unlike ExoPlayer, whose setPlayWhenReady calls
     * onPlayerStateChanged when it changes.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        restartClock();
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs + (playing() ? SystemClock.uptimeMillis() - clockMs : 0);
        return durationMs == BaseMediaSource.DURATION_UNKNOWN ? position : Math.min(position, durationMs);
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        restartClock();
    }

    public void stop() {
        setState(STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        stop();
    }

    private boolean playing() {
        return playWhenReady && state == STATE_READY;
    }

    private void setState(int state) {
        positionMs = getCurrentPosition();
        this.state = state;
        restartClock();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void restartClock() {
        clockMs = SystemClock.uptimeMillis();
        handler.removeCallbacks(end);
        // With an unknown duration, as ExtractorMediaSource here always leaves it, STATE_ENDED
        // never comes, unlike ExoPlayer, which ends where the stream does.
        if (playing() && durationMs != BaseMediaSource.DURATION_UNKNOWN) {
            handler.postDelayed(end, durationMs - positionMs);
        }
    }
}
