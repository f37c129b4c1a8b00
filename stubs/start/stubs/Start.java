// The start: stand-in for the web UI and the device around the app, which runs under Robolectric. It
// serves the folder given as -Dstub.folder with the stub server, launches MainActivity as the manifest
// joins it, and reads commands from standard input, one a line (see README.md). After each command it
// does the host's part (background tasks, main-thread messages, DownloadManager requests, the activity
// the app asked for) and prints what the screen shows. It is no test: surefire does not run it.
package stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import info.rocket.app.ActivitySendLog;
import info.rocket.app.MainActivity;
import info.rocket.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDownloadManager.class)
public class Start {
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> main;
    private ActivityController<ActivitySendLog> sendLog;
    private String lifecycle = "resume";
    private long nextDownload;
    private int toasts;
    private String shownLog;

    @Test
    public void run() throws Exception {
        new StubServer(new File(System.getProperty("stub.folder")));
        ShadowPausedAsyncTask.overrideExecutor(background);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Object bridge = shadowOf(main.get().webView).getJavascriptInterface("androidAppProxy");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; line != null; line = in.readLine()) {
            List<String> words = new ArrayList<>();
            Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            try {
                if (!words.isEmpty()) {
                    command(bridge, words.get(0), words.subList(1, words.size()));
                }
                settle();
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            show();
        }
    }

    private void command(Object bridge, String name, List<String> args) throws Exception {
        Activity screen = sendLog != null ? sendLog.get() : main.get();
        if (name.equals("key")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + args.get(0));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else if (name.equals("press")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow()).getDecorView();
            for (TextView view : texts(root, new ArrayList<>())) {
                if (view.getText().toString().equals(String.join(" ", args))) {
                    view.performClick();
                    return;
                }
            }
        } else if (name.equals("permission")) {
            ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            if (args.get(0).equals("grant")) {
                shadowOf(main.get().getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (name.equals("wait")) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(args.get(0)) * 1000)));
        } else if (name.equals("pause") || name.equals("resume") || name.equals("stop")) {
            lifecycle(name);
        } else {
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        values[i] = type == int.class ? Integer.valueOf(args.get(i))
                                : type == long.class ? Long.valueOf(args.get(i)) : args.get(i);
                    }
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, values);
                    if (method.getReturnType() != void.class) {
                        System.out.println("returned: " + result);
                    }
                }
            }
        }
    }

    /** MainActivity's lifecycle as the system moves it: pause, stop, resume. */
    private void lifecycle(String to) {
        if (lifecycle.equals("resume") && !to.equals("resume")) {
            main.pause();
        }
        if (to.equals("stop") && !lifecycle.equals("stop")) {
            main.stop();
        }
        if (to.equals("resume") && lifecycle.equals("stop")) {
            main.restart();
        }
        if (to.equals("resume") && !lifecycle.equals("resume")) {
            main.resume();
        }
        lifecycle = to;
    }

    /** The host's part, until nothing is left to do. */
    private void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(getMainLooper()).idle();
            busy = background.runAll() > 0;
            busy |= performDownloads();
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(ActivitySendLog.class.getName())) {
                // MainActivity is paused and stopped before ActivitySendLog is created, whereas
                // Android stops it only after the new activity has resumed.
                lifecycle("stop");
                sendLog = Robolectric.buildActivity(ActivitySendLog.class, started).setup();
                busy = true;
            } else if (started != null) {
                // Any other activity is only printed and never created, where Android would start
                // it.
                System.out.println("started: " + started);
            }
            if (sendLog != null && sendLog.get().isFinishing()) {
                // ActivitySendLog is destroyed before MainActivity resumes, whereas Android
                // resumes MainActivity after the finishing activity pauses and only then stops and
                // destroys that one.
                sendLog.pause().stop().destroy();
                sendLog = null;
                lifecycle("resume");
                busy = true;
            }
        }
    }

    /** The system's DownloadManager: fetches each new request, sets its sizes and status, and says so. */
    private boolean performDownloads() {
        DownloadManager dm = main.get().getSystemService(DownloadManager.class);
        boolean performed = false;
        for (DownloadManager.Request request; (request = shadowOf(dm).getRequest(nextDownload)) != null; ) {
            ShadowDownloadManager.ShadowRequest download = shadowOf(request);
            File file = new File(download.getDestination().getPath());
            // Each download goes straight to its final status, never pending or running as
            // Android's do.
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The type always comes from the file's extension, replacing any the app gave the
                // request, whereas Android keeps the app's type and otherwise takes the server's
                // Content-Type.
                request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(file.getName())));
                download.setBytesSoFar(file.length());
                download.setTotalSize(file.length());
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            main.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nextDownload++));
            performed = true;
        }
        return performed;
    }

    private void show() {
        System.out.println("js: " + shadowOf(main.get().webView).getLastEvaluatedJavascript());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> words = new ArrayList<>();
            for (TextView view : texts(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                words.add(view.getText().toString());
            }
            System.out.println("dialog: " + String.join(" | ", words));
        }
        if (main.get().bottom_message.getVisibility() == View.VISIBLE) {
            System.out.println("bottom_message: " + main.get().bottom_message.getText());
        }
        if (main.get().findViewById(R.id.loader).getVisibility() == View.VISIBLE) {
            System.out.println("loader: shown");
        }
        String log = sendLog == null ? null : ((TextView) sendLog.get().findViewById(R.id.text)).getText().toString();
        if (log != null && !log.equals(shownLog)) {
            System.out.println("send log: " + log);
        }
        shownLog = log;
        if (main.get().isFinishing()) {
            System.out.println("MainActivity: finished");
        }
    }

    /** The visible TextViews (buttons too) with text under view, in order. */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
