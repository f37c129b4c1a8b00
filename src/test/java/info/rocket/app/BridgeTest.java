package info.rocket.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends RunningApp {
    @Test
    public void settingsAreKeptAndTheUuidComesBack() {
        proxy.setSetting("u", "user-1");
        proxy.setSetting("uuid", "5d1c");
        runTasks();
        assertEquals("user-1", proxy.getSetting("u", ""));
        assertEquals("user-1", PluginTools.getSetting(activity, "u", ""));
        assertEquals("5d1c", proxy.getSetting("uuid", ""));
        assertEquals(downloads.getAbsolutePath(), proxy.getSetting("download_folder", ""));
    }

    @Test
    public void closeFinishesAndReloadReloads() {
        proxy.reload();
        runTasks();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        proxy.close();
        runTasks();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendLogOpensTheReportAndLogGoesToPlatform() {
        proxy.sendLog();
        assertEquals(ActivitySendLog.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        proxy.log("page ready");
        assertEquals("page ready", ShadowLog.getLogsForTag("platform").get(0).msg);
    }

    @Test
    public void downloadFoldersAreTheFoldersUnderMntTwoLevelsDeep() throws Exception {
        assertEquals(0, new JSONObject(proxy.getAllDownloadFolders()).getJSONArray("body").length());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantStorage();
        JSONArray body = new JSONObject(proxy.getAllDownloadFolders()).getJSONArray("body");
        Set<String> titles = new TreeSet<>();
        for (int i = 0; i < body.length(); i++) {
            titles.add(body.getJSONObject(i).getString("title"));
        }
        try (Stream<Path> walk = Files.walk(Paths.get("/mnt"), 2)) {
            assertEquals(walk.filter(path -> path.getNameCount() > 1 && Files.isDirectory(path)
                    && !path.getFileName().toString().startsWith("."))
                    .map(Path::toString).collect(Collectors.toCollection(TreeSet::new)), titles);
        }
    }

    @Test
    public void downloadsListTheMoviesOfAFolder() throws Exception {
        grantStorage();
        File folder = temp.newFolder("movies");
        Files.write(new File(folder, "Movie.mp4").toPath(), new byte[2048]);
        for (String name : new String[]{"Movie.srt", "app.apk", "list.json", "Clip.mkv"}) {
            new File(folder, name).createNewFile();
        }
        JSONArray body = new JSONObject(proxy.getAllDownloads(folder.getPath())).getJSONArray("body");
        Set<String> titles = new TreeSet<>();
        for (int i = 0; i < body.length(); i++) {
            JSONObject movie = body.getJSONObject(i);
            titles.add(movie.getString("title"));
            if (movie.getString("title").equals("Movie")) {
                assertEquals("2.0 KiB", movie.getString("size"));
                assertEquals(new File(folder, "Movie.mp4").getAbsolutePath(), movie.getString("url"));
                assertEquals("file://" + new File(folder, "Movie.srt").getAbsolutePath(), movie.getString("subtitle_url"));
            }
        }
        assertEquals(new TreeSet<>(Set.of("Movie", "Clip.mkv")), titles);
    }

    private ShadowDownloadManager.ShadowRequest startDownload(String url, String title) {
        proxy.startDownload(url, title);
        runTasks();
        return shadowOf(lastDownload());
    }

    @Test
    public void aDownloadShowsItsProgressAndEndsInTheDownloadFolder() throws Exception {
        grantStorage();
        File folder = temp.newFolder("movies");
        proxy.setSetting("download_folder", folder.getPath());
        ShadowDownloadManager.ShadowRequest request = startDownload("http://files.example/movie.mp4", " Movie ");
        assertEquals("http://files.example/movie.mp4", request.getUri().toString());
        assertEquals(new File(downloads, "Movie.mp4").getPath(), request.getDestination().getPath());
        assertEquals("Downloading 'Movie.mp4'", activity.bottom_message.getText().toString());

        request.setBytesSoFar(512);
        request.setTotalSize(1024);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Downloading 'Movie.mp4'\n512 B/1.0 KiB (50%)", activity.bottom_message.getText().toString());

        downloads.mkdirs();
        Files.write(new File(downloads, "Movie.mp4").toPath(), new byte[1024]);
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1024, new File(folder, "Movie.mp4").length());
        assertFalse(new File(downloads, "Movie.mp4").exists());
        assertEquals("Download completed Movie.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.bottom_message.getVisibility());
    }

    @Test
    public void subtitlesStayInTheDefaultFolderAndFailuresAreToldOf() throws Exception {
        grantStorage();
        ShadowDownloadManager.ShadowRequest request = startDownload("http://files.example/sub.php?id=7", "Movie");
        assertEquals(new File(downloads, "Movie.srt").getPath(), request.getDestination().getPath());
        downloads.mkdirs();
        new File(downloads, "Movie.srt").createNewFile();
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(new File(downloads, "Movie.srt").exists());
        assertNull(ShadowToast.getLatestToast());

        startDownload("http://files.example/movie.mp4", "Movie").setTotalSize(1024);
        complete(DownloadManager.STATUS_FAILED);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.handlerDownload.hasMessagesOrCallbacks());
    }

    @Test
    public void aDownloadCancelledFromTheNotificationStopsItsProgress() {
        grantStorage();
        startDownload("http://files.example/movie.mp4", "Movie");
        activity.getSystemService(DownloadManager.class).remove(activity.download_id);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.handlerDownload.hasMessagesOrCallbacks());
    }

    @Test
    public void twoDownloadsAtOnceEachEndInTheDownloadFolder() throws Exception {
        grantStorage();
        File folder = temp.newFolder("movies");
        proxy.setSetting("download_folder", folder.getPath());
        startDownload("http://files.example/a.mp4", "A");
        long first = activity.download_id;
        startDownload("http://files.example/b.mp4", "B");
        downloads.mkdirs();
        for (String name : new String[]{"A.mp4", "B.mp4"}) {
            Files.write(new File(downloads, name).toPath(), new byte[16]);
        }
        complete(first, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(new File(folder, "A.mp4").exists());
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(new File(folder, "B.mp4").exists());
    }

    @Test
    public void deleteRemovesTheMovieAndItsSubtitleInsideTheFolderOnly() throws Exception {
        File folder = temp.newFolder("movies");
        new File(folder, "Movie.mp4").createNewFile();
        new File(folder, "Movie.srt").createNewFile();
        File outside = temp.newFile("Outside.mp4");
        proxy.deleteDownload(folder.getPath(), "Movie");
        assertFalse(new File(folder, "Movie.mp4").exists());
        assertFalse(new File(folder, "Movie.srt").exists());
        assertNull(ShadowToast.getLatestToast());

        proxy.deleteDownload(folder.getPath(), "../Outside");
        assertTrue(outside.exists());
        assertEquals("No se ha podido borrar el fichero", ShadowToast.getTextOfLatestToast());
    }
}
