package info.rocket.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginToolsTest {

    @Test
    public void sizesAndFileNamesFollowTheirRules() {
        assertEquals("999 B", PluginTools.humanReadableByteCount(999, true));
        assertEquals("1.0 kB", PluginTools.humanReadableByteCount(1000, true));
        assertEquals("1000 B", PluginTools.humanReadableByteCount(1000, false));
        assertEquals("1.0 KiB", PluginTools.humanReadableByteCount(1024, false));
        assertEquals("1.5 MB", PluginTools.humanReadableByteCount(1500000, true));
        assertEquals("1.4 MiB", PluginTools.humanReadableByteCount(1500000, false));
        assertEquals("app-24.apk", PluginTools.getFilenameFromURL("http://api.streaming.example/files/app-24.apk?u=7&v=/x"));
    }
}
