/*
 * Lets script in MainActivity's WebView call native code. Each @JavascriptInterface method either
 * returns a string, boolean or number directly, or posts a Runnable to the WebView so the work
 * runs on the UI thread; the bridge calls in on a background thread. Settings go to
 * SharedPreferences or PluginTools. Folder and file queries return JSON strings with body, error,
 * error_code and error_message keys. Downloads, cookies, the loader and playback are delegated to
 * MainActivity and its player. The activity from the constructor is the only state, and every
 * method dereferences it.
 */
package info.rocket.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AppJavaScriptProxy {
    public static String TAG = "AppJavaScriptProxy";

    private MainActivity activity = null;

    public AppJavaScriptProxy(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setSetting(final String name, final String value) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // The uuid key is kept in its own preferences file, device_id.xml, apart from the
                // other settings. commit() writes it synchronously on the UI thread.
                if ("uuid".equals(name)) {
                    SharedPreferences settings =
                            ApplicationContext.getAppContext().getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(name, value);
                    editor.commit();
                } else {
                    PluginTools.setSetting(activity, name, value);
                }
            }
        });
    }

    @JavascriptInterface
    public String getSetting(String name, String default_value) {
        // Unlike setSetting, this reads on the calling thread so it can return a value. For uuid,
        // default_value is ignored and null comes back when nothing was saved.
        if ("uuid".equals(name)) {
            SharedPreferences settings =
                    ApplicationContext.getAppContext().getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
            return settings.getString(name, null);
        } else {
            // An empty default for download_folder is replaced with the public Downloads
            // directory, so script can pass "" and still get a path when nothing is stored.
            if ("download_folder".equals(name) && "".equals(default_value)) {
                default_value =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .getAbsolutePath();
            }
            return PluginTools.getSetting(ApplicationContext.getAppContext(), name,
                    default_value);
        }
    }

    @JavascriptInterface
    public void close() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.saveCookies();
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void sendLog() {
        Intent intent = new Intent(activity, ActivitySendLog.class);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void log(String value) {
        Log.d("platform", value);
    }

    @JavascriptInterface
    public void reload() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.saveCookies();
                activity.webView.reload();
            }
        });
    }

    @JavascriptInterface
    public String getAllDownloadFolders() {
        // On API 23 and later, when neither storage permission is granted, the call asks for
        // permission with request code 2 and answers with an empty listing at once. The prompt's
        // answer is not awaited, so script has to call again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "We need to request for permission");
                ActivityCompat.requestPermissions(activity,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return emptyResponse().toString();
            }
        }
        // Lists directories up to two levels below /mnt: its children and their children.
        List<String> folders = getListFiles(new File("/mnt"), 2);

        JSONObject json_api_response = new JSONObject();
        try {
            JSONArray body = new JSONArray();
            // Each folder becomes an object whose only key, title, holds the absolute path.
            for (String folder : folders) {
                JSONObject item = new JSONObject();
                item.put("title", folder);
                body.put(item);
            }
            json_api_response.put("body", body);
            json_api_response.put("error", false);
            json_api_response.put("error_code", "200");
            json_api_response.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return json_api_response.toString();
    }

    @JavascriptInterface
    public String getAllDownloads(String downloadFolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "We need to request for permission");
                ActivityCompat.requestPermissions(activity,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return emptyResponse().toString();
            }
        }
        File folder = new File(downloadFolder);
        // listFiles returns null when the path is not a readable directory. That case gets the
        // empty response.
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles == null) {
            return emptyResponse().toString();
        }
        JSONObject json_api_response = new JSONObject();
        try {
            JSONArray body = new JSONArray();
            for (File file : listOfFiles) {
                String file_name = file.getName();
                // Files ending in .apk, .srt or .json are skipped, matched case-insensitively. A
                // .mp4 ending is cut from the title, e.g. "Film.MP4" becomes "Film".
                if (file_name.toLowerCase().endsWith(".apk")) {
                    continue;
                }
                if (file_name.toLowerCase().endsWith(".srt")) {
                    continue;
                }
                if (file_name.toLowerCase().endsWith(".json")) {
                    continue;
                }
                if (file_name.toLowerCase().endsWith(".mp4")) {
                    file_name = file_name.substring(0, file_name.length() - 4);
                }

                JSONObject item = new JSONObject();
                item.put("content_type", "movie");
                item.put("title", file_name);
                item.put("thumbnail", "");
                item.put("plot", "");
                item.put("date", "");
                item.put("size",
                        PluginTools.humanReadableByteCount(file.length(), false));
                item.put("action", "stream_play");
                item.put("url", file.getAbsolutePath());
                item.put("subtitle_url",
                        file.toURI().toString().replaceAll("\\.mp4$", ".srt").replaceAll("file:/",
                                "file:///"));
                item.put("view", "detail_download");

                body.put(item);
            }
            json_api_response.put("body", body);
            json_api_response.put("error", false);
            json_api_response.put("error_code", "200");
            json_api_response.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return json_api_response.toString();
    }

    @JavascriptInterface
    public void startDownload(String url, String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "We need to request for permission");
                ActivityCompat.requestPermissions(activity,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return;
            }
        }

        // A URL containing sub.php is saved as title.srt and anything else as title.mp4. The title
        // is trimmed for both the display name and the file name, so " Film " gives Film.mp4.
        if (url.indexOf("sub.php") != -1) {
            final String file_name = title.trim() + ".srt";
            // download runs on the UI thread through post. url and title are captured as
            // effectively final parameters.
            activity.webView.post(new Runnable() {
                @Override
                public void run() {
                    activity.download(url, title.trim(), file_name);
                }
            });
        } else {
            final String file_name = title.trim() + ".mp4";
            activity.webView.post(new Runnable() {
                @Override
                public void run() {
                    activity.download(url, title.trim(), file_name);
                }
            });
        }
    }

    @JavascriptInterface
    public void deleteDownload(String downloadFolder, String movieTitle) {
        try {
            // Deletion is only tried when the canonical path of folder/title.mp4 stays inside
            // downloadFolder and the file exists. Otherwise, e.g. for a title containing ../ that
            // leaves the folder, the user gets a toast instead.
            File file = new File(downloadFolder, movieTitle + ".mp4");
            boolean deleted = isInsideFolder(downloadFolder, file) && file.exists();

            if (deleted) {
                file.delete();
            } else {
                Toast.makeText(activity, "No se ha podido borrar el fichero", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, "Se ha producido un error al borrar el fichero",
                    Toast.LENGTH_SHORT).show();
            Log.e(TAG, "", e);
        }
        // The matching .srt is removed in its own try, with no toast, whether or not the .mp4 was
        // deleted, and under the same containment rule.
        try {
            File file = new File(downloadFolder, movieTitle + ".srt");
            if (isInsideFolder(downloadFolder, file)) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Compares canonical paths, adding a trailing separator to the base, so /data/dl2/x is not
     * taken as inside /data/dl. The "." child makes the base resolve to the folder itself. Throws
     * IOException when a path cannot be resolved, and both callers catch it.
     */
    private static boolean isInsideFolder(String folder, File file) throws IOException {
        String base = new File(folder, ".").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Uses the same envelope as a successful listing, with an empty body array and error set to
     * false. A refused or unreadable request therefore looks to script like an empty listing.
     */
    private JSONObject emptyResponse() {
        JSONObject json_api_response = new JSONObject();
        JSONArray body = new JSONArray();
        try {
            json_api_response.put("body", body);
            json_api_response.put("error", false);
            json_api_response.put("error_code", "200");
            json_api_response.put("error_message", "");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return json_api_response;
    }

    /**
     * Returns the absolute paths of directories under parentDir, down to recursive_level levels;
     * level 0 returns an empty list. Hidden directories, whose names start with a dot, are not
     * listed but are still searched. Trace for level 2 on /mnt: each child directory is added, its
     * own children are added at level 1, and the recursion at level 0 stops.
     */
    private List<String> getListFiles(File parentDir, int recursive_level) {
        ArrayList<String> inFiles = new ArrayList<>();
        if (recursive_level == 0) {
            return inFiles;
        }
        String[] fileNames = parentDir.list();
        Log.d(TAG, "fileNames=" + fileNames);
        File[] files = parentDir.listFiles();
        Log.d(TAG, "files=" + files);
        // A null array means parentDir is not a readable directory, so nothing is added for it.
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.getName().startsWith(".")) {
                    inFiles.add(file.getAbsolutePath());
                }
                inFiles.addAll(getListFiles(file, recursive_level - 1));
            }
        }
        return inFiles;
    }

    @JavascriptInterface
    public void showLoader() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.loader.setVisibility(View.VISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void hideLoader() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.loader.setVisibility(View.INVISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void videoPlay(final String url) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.startPlaying(url);
            }
        });
    }

    @JavascriptInterface
    public void videoStop() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.stopPlaying();
            }
        });
    }

    @JavascriptInterface
    public void videoPause() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // Toggles playback: it pauses when playing and resumes when paused, so a second
                // call undoes the first.
                if (activity.player.getPlayWhenReady()) {
                    activity.player.setPlayWhenReady(false);
                } else {
                    activity.player.setPlayWhenReady(true);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean videoIsPaused() {
        // The player is read directly on the bridge thread rather than through post, so the answer
        // comes back synchronously.
        return !activity.player.getPlayWhenReady();
    }

    @JavascriptInterface
    public long videoGetCurrentTime() {
        try {
            // Converts milliseconds to whole seconds, e.g. 65432 ms gives 65. Any exception while
            // reading the player returns 0.
            double value = Math.floor(activity.player.getCurrentPosition() / 1000);
            return (long) value;
        } catch (Exception e) {
            return 0;
        }
    }

    @JavascriptInterface
    public long videoGetDuration() {
        try {
            // Same seconds conversion for the duration, and also 0 on failure.
            double value = Math.floor(activity.player.getDuration() / 1000);
            return (long) value;
        } catch (Exception e) {
            return 0;
        }
    }

    @JavascriptInterface
    public void videoSkip(final long time) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // Turns seconds back into milliseconds, e.g. 90 gives 90000. The cast binds to
                // time before the multiply, so the product is computed as an int.
                activity.player.seekTo((int) time * 1000);
            }
        });
    }

    @JavascriptInterface
    public void nextAudioTrack() {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.nextAudioTrack();
            }
        });
    }

    @JavascriptInterface
    public void setCurrentAudioTrack(final int index) {
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                activity.setCurrentAudioTrack(index);
            }
        });
    }

    @JavascriptInterface
    public String getCurrentAudioTrack() {
        // Track queries return synchronously from the bridge thread, while track changes are
        // posted to the UI thread.
        return activity.getCurrentAudioTrack();
    }

    @JavascriptInterface
    public String getAllAudioTracks() {
        return activity.getAllAudioTracks();
    }
}
