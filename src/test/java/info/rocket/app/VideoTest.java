package info.rocket.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

public class VideoTest extends RunningApp {

    private void playTwoLanguageStream() throws IOException {
        Files.writeString(new File(www, "master.m3u8").toPath(), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",LANGUAGE=\"es\",NAME=\"Castellano\",URI=\"es.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",LANGUAGE=\"en\",NAME=\"English\",URI=\"en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,AUDIO=\"aac\"\nvideo/720.m3u8\n");
        new File(www, "video").mkdir();
        Files.writeString(new File(www, "video/720.m3u8").toPath(),
                "#EXTM3U\n#EXTINF:12.5,\na.ts\n#EXTINF:7.5,\nb.ts\n#EXT-X-ENDLIST\n");
        proxy.videoPlay("http://media.streaming.example/master.m3u8");
        runTasks();
    }

    @Test
    public void videoPlaysPausesSkipsEndsAndStops() throws IOException {
        playTwoLanguageStream();
        assertFalse(proxy.videoIsPaused());
        assertEquals(20, proxy.videoGetDuration());
        proxy.videoPause();
        runTasks();
        assertTrue(proxy.videoIsPaused());
        proxy.videoPlay("undefined");
        runTasks();
        assertFalse(proxy.videoIsPaused());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1250));
        assertEquals(1, proxy.videoGetCurrentTime());
        assertEquals("controller.player_event('ontimeupdate')", lastJavascript());
        proxy.videoSkip(19);
        runTasks();
        assertEquals(19, proxy.videoGetCurrentTime());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(20, proxy.videoGetCurrentTime());
        assertEquals("controller.player_event('onended')", lastJavascript());

        proxy.videoStop();
        runTasks();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("controller.player_event('onended')", lastJavascript());
    }

    @Test
    public void playingAnotherUrlLetsTheFirstGo() throws IOException {
        playTwoLanguageStream();
        proxy.videoPlay("http://media.streaming.example/video/720.m3u8");
        runTasks();
        proxy.videoStop();
        runTasks();
        activity.runJavascriptCommand("");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("", lastJavascript());
    }

    @Test
    public void audioTracksAreListedChosenAndCycled() throws IOException {
        playTwoLanguageStream();
        assertEquals("[\"es\",\"en\"]", proxy.getAllAudioTracks());
        assertEquals("es", proxy.getCurrentAudioTrack());
        proxy.setCurrentAudioTrack(1);
        runTasks();
        assertEquals("en", proxy.getCurrentAudioTrack());
        proxy.nextAudioTrack();
        runTasks();
        assertEquals("es", proxy.getCurrentAudioTrack());
    }
}
