package info.rocket.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.DeviceDownloadManager;
import stubs.StubServer;

/** MainActivity launched as the manifest joins it, with the bridge it registers and the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDownloadManager.class)
public abstract class RunningApp {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final PausedExecutorService background = new PausedExecutorService();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    AppJavaScriptProxy proxy;
    File www;
    StubServer server;
    final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void launch() throws IOException {
        www = temp.newFolder("www");
        server = new StubServer(www);
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        proxy = (AppJavaScriptProxy) shadowOf(activity.webView).getJavascriptInterface("androidAppProxy");
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    /** Runs the app's main-thread messages and background tasks until none is left. */
    void runTasks() {
        do {
            shadowOf(getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The DownloadManager request that the app enqueued last. */
    DownloadManager.Request lastDownload() {
        return download(activity.download_id);
    }

    DownloadManager.Request download(long id) {
        return shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(id);
    }

    void complete(int status) {
        complete(activity.download_id, status);
    }

    /** The device's part at the end of a download: its status, then the completion broadcast. */
    void complete(long id, int status) {
        shadowOf(download(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    String lastJavascript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }
}
