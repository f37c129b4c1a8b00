/*
 * Hosts a full-screen, landscape web interface in a WebView and connects it to native features:
 * remote-control keys go to a JavaScript `controller` object, ExoPlayer plays media on request and
 * sends end and time-update events back, DownloadManager fetches files with progress shown in a
 * bottom text view, and a background check offers to download and install a newer package. The
 * page calls native code through the `androidAppProxy` interface registered in onCreate, and
 * native code answers by evaluating JavaScript through runJavascriptCommand. `player` and
 * `trackSelector` are rebuilt for every new media URL, and `audioTracks` is refilled from track
 * changes. The update path runs in a fixed order: UpdateTask stores the package URL, the dialog
 * calls checkForPermissionsAndUpdate, that calls updateApp, and updateApp's receiver checks the
 * signature before it opens the installer.
 */
package info.rocket.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * Receives its own ExoPlayer events as a Player.EventListener; only track changes and the ended
 * state do anything, and the other callbacks are empty.
 */
public class MainActivity extends AppCompatActivity implements Player.EventListener {

    public static String TAG = "MainActivity";
    private long stopped_position;
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public DefaultTrackSelector trackSelector;
    public WebView webView;
    private ImageView backgroundImage;
    public TextView bottom_message;
    private boolean activity_closed_while_video_playing = false;
    private boolean activity_closed_while_video_paused = false;
    private String current_url;
    /**
     * Spinner view that onCreate hides; no other code shown here makes it visible again.
     */
    View loader;
    /**
     * Built on the thread that creates the activity, so the download-progress polls posted here
     * run on the main thread.
     */
    final Handler handlerDownload = new Handler();
    /**
     * Holds the id of the most recent enqueued download and is overwritten by every download or
     * updateApp call, so each receiver compares against its own captured copy `id` rather than
     * this field.
     */
    long download_id;

    /**
     * Languages of the audio formats in the current track groups, in the same order
     * setCurrentAudioTrack counts them; entries can be null or repeated.
     */
    public ArrayList<String> audioTracks = new ArrayList<>();

    private Handler progressHandler = new Handler();
    /**
     * Reposts itself every 500 ms, so once started it keeps sending 'ontimeupdate' until
     * progressHandler's callbacks are removed in stopPlaying or onStop.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            runJavascriptCommand("controller.player_event('ontimeupdate')");
            progressHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Window flags plus system UI flags hide both the status bar and the navigation bar,
        // giving a full-screen TV-style layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Keeps the display awake during playback and locks the orientation to either landscape
        // direction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        loader = findViewById(R.id.loader);
        loader.setVisibility(View.INVISIBLE);

        backgroundImage = findViewById(R.id.background_image);
        // The splash is set visible here and hidden again on the last line of onCreate, before
        // this method returns.
        backgroundImage.setImageResource(R.drawable.splash);
        backgroundImage.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webview);
        playerView = findViewById(R.id.player_view);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(android.R.color.transparent);
        // The layer type chosen in the KitKat check further down replaces this one, so on KitKat
        // and later the WebView ends up hardware-accelerated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        bottom_message = findViewById(R.id.bottom_message);

        // Swaps the WebView's default video poster for the blank bitmap from
        // WebChromeClientCustomPoster.
        webView.setWebChromeClient(new WebChromeClientCustomPoster());

        // Exposes AppJavaScriptProxy to page scripts as the global `androidAppProxy`, which is how
        // the web UI reaches the public methods of this activity.
        webView.addJavascriptInterface(new AppJavaScriptProxy(this), "androidAppProxy");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets the page start media without a user tap, because all input arrives through
        // forwarded key events rather than touches.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webView.requestFocus();
        webView.loadUrl("https://app.streaming.example/");

        // Cookie acceptance is set right after loadUrl; that call only starts loading, so it
        // returns before the page has finished loading.
        saveCookies();

        // The update check runs on every onCreate, including recreations of the activity.
        new UpdateTask(MainActivity.this).execute();

        backgroundImage.setVisibility(View.INVISIBLE);
    }


    /**
     * Turns cookie storage on, including third-party cookies for this WebView on Lollipop and
     * later, and forces the cookie store to persistent storage: flush on newer APIs,
     * CookieSyncManager on older ones.
     */
    public void saveCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Runs script in the page; evaluateJavascript is used only above API 19, so KitKat itself
     * takes the "javascript:" URL path, and in both paths any result is discarded. WebView calls
     * like these belong on the UI thread.
     */
    public void runJavascriptCommand(final String sCommand) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(sCommand, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        } else {
            webView.loadUrl("javascript:" + sCommand);
        }
    }

    /**
     * Back is always consumed and handed to the web controller as KEY_RETURN, so the system back
     * action never closes the activity from this method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode=" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            runJavascriptCommand("controller.key_down(KEY_RETURN)");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each D-pad key fires its JavaScript command only on ACTION_DOWN, so one press-and-release
     * sends one call. Returning false without calling super keeps these keys from the normal view
     * dispatch and from onKeyDown, and all other keys, Back included, go through super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_ENTER)");
            }
            return false;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_LEFT)");
            }
            return false;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_RIGHT)");
            }
            return false;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_UP)");
            }
            return false;

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                runJavascriptCommand("controller.key_down(KEY_DOWN)");
            }
            return false;

        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Downloads a file through DownloadManager into the public Downloads folder and then moves it
     * to the "download_folder" setting. Example: folder "/sdcard/Movies", name "a.mp4" gives
     * Downloads/a.mp4, which is then copied to /sdcard/Movies/a.mp4, and the copy in Downloads is
     * deleted. Progress is polled every second through updateDownloadStatus.
     */
    public void download(final String sURL, final String description, final String file_name) {
        // First, delete old files with the same name
        File directPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File old_file = new File(directPath, file_name);
        if (old_file.exists()) {
            old_file.delete();
        }

        // Also removes a same-named file from the configured folder; otherwise the "destination
        // exists" branch in the receiver would skip the copy. When the setting is missing, the
        // folder defaults to Downloads, so this deletes the same path twice.
        old_file = new File(PluginTools.getSetting(this, "download_folder", directPath.getAbsolutePath()), file_name);
        if (old_file.exists()) {
            old_file.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(sURL));
        request.setTitle(file_name);
        request.setDescription(file_name);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);

        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager returns an id at once and performs the transfer in the background; the
        // final copy of that id is what the receiver and the poller filter on.
        download_id = dm.enqueue(request);
        final long id = download_id;

        if (bottom_message != null) {
            bottom_message.setVisibility(View.VISIBLE);
            bottom_message.setText("Downloading '" + file_name + "'");
        } else {
            Toast.makeText(MainActivity.this, "Downloading " + description, Toast.LENGTH_SHORT).show();
        }

        // The receiver listens for every download-complete broadcast, so it filters by id before
        // doing anything.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of -1 never equals a real enqueued id, so a broadcast without the
                // extra is ignored. Returning early also leaves this receiver registered until its
                // own download finishes.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return;
                }

                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                    //query download status
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        //check if the download has been successful
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            File directPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                            File oldFile = new File(directPath, file_name);
                            File newFile = new File(PluginTools.getSetting(MainActivity.this, "download_folder", directPath.getAbsolutePath()), file_name);
                            try {
                                // If the setting points at Downloads itself, newFile is the file
                                // just downloaded, so it already exists and nothing is copied or
                                // deleted.
                                if (!newFile.exists()) {
                                    Log.d(TAG, "Moviendo "+oldFile.getAbsolutePath()+" a "+newFile.getAbsolutePath());
                                    PluginTools.copyFile(oldFile, newFile);

                                    Log.d(TAG,"Borando "+oldFile.getAbsolutePath());
                                    oldFile.delete();
                                    Toast.makeText(MainActivity.this, "Download completed " + file_name, Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.d(TAG,"Ya existe el fichero destino (es el mismo directorio?)");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                                Toast.makeText(MainActivity.this, "Error copying file to " + newFile.getPath(), Toast.LENGTH_SHORT).show();
                            }

                        } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                            Toast.makeText(MainActivity.this, "Download failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                    c.close();
                }
                // Unregisters itself after handling its own id, whether the download succeeded,
                // failed or was not found, so each call to download registers exactly one receiver
                // for one broadcast.
                unregisterReceiver(this);
                if (bottom_message != null) {
                    bottom_message.setVisibility(View.INVISIBLE);
                }

            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The first progress poll is delayed by one second so the enqueued row has time to appear.
        handlerDownload.postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "Starting thread...");
                updateDownloadStatus(dm, id, file_name);
            }
        }, 1000);

    }

    /**
     * Polls one download row, updates the bottom message, and reschedules itself every second
     * until the status is successful or failed. A missing row or a zero total ends the chain,
     * because those paths return before any repost. Example: 52,428,800 of 104,857,600 bytes gives
     * (52428800*100)/104857600 = 50%.
     */
    public void updateDownloadStatus(final DownloadManager dm, final long id, final String filename) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        final Cursor c = dm.query(query);
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        final long bytes_downloaded = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        final long bytes_total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        if (bytes_total == 0) {
            c.close();
            return;
        }
        // The multiplication is done in long before dividing, so large byte counts keep their
        // precision instead of truncating to 0 early.
        int dl_progress = (int) (bytes_downloaded * 100L / bytes_total);


        runOnUiThread(new Runnable() {
            public void run() {
                if (bottom_message != null) {
                    bottom_message.setVisibility(View.VISIBLE);
                    // DownloadManager reports -1 for an unknown total, which would give a negative
                    // percentage; this check leaves the old text in place in that case.
                    if (bytes_total > 1) {
                        bottom_message.setText("Downloading '" + filename + "'\n" + PluginTools.humanReadableByteCount(bytes_downloaded, false) + "/" + PluginTools.humanReadableByteCount(bytes_total, false) + " (" + dl_progress + "%)");
                    }
                }
            }
        });

        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        // The poller only hides the message when the download ends; the move, delete and toasts
        // are left to the completion receiver registered by the caller.
        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (bottom_message != null) {
                        bottom_message.setVisibility(View.INVISIBLE);

                    }
                }
            });
        } else {
            handlerDownload.postDelayed(new Runnable() {
                public void run() {
                    Log.d(TAG, "Repeating thread...");
                    updateDownloadStatus(dm, id, filename);
                }
            }, 1000);
        }
        // The cursor is read inside the Runnables only through the final long values captured
        // above, so it can be closed here even though those Runnables run later.
        c.close();
    }

    /**
     * Stops the time-update loop and asks the web controller to stop; the ExoPlayer instance
     * itself is not released here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        progressHandler.removeCallbacksAndMessages(null);
        runJavascriptCommand("controller.request(ACTION_STOP)");

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Also sends ACTION_STOP, so an activity that pauses and then stops sends the request twice.
     */
    @Override
    protected void onPause() {
        super.onPause();
        runJavascriptCommand("controller.request(ACTION_STOP)");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns a fresh 10x10 ARGB_8888 bitmap, which starts out with all pixels transparent, so
     * HTML video elements show no default poster graphic.
     */
    private class WebChromeClientCustomPoster extends WebChromeClient {
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Fetches the published version on a worker thread and shows the update dialog on the main
     * thread in onPostExecute. The reply is expected to be the version code on the first line and
     * the package URL on the second.
     */
    private class UpdateTask extends AsyncTask<Void, Void, ApiResult> {

        public MainActivity activity;

        public UpdateTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            ApiResult result = new ApiResult();
            try {

                // The stored setting "u" is appended as a query value, or an empty value when the
                // setting is missing.
                String update_url = "http://api.streaming.example/version/update.php?u=" + PluginTools.getSetting(activity, "u", "");
                Log.d(TAG, "update_url=" + update_url);
                result.addValue("response", PluginTools.read(update_url));

            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // Example reply "42\n<package url>": if the installed versionCode is 41, then 42 > 41
            // and the dialog is offered; if it is 42 or higher, nothing happens. A first line that
            // is not an integer throws NumberFormatException, which the catch logs.
            try {
                String response = result.getValue("response");
                Log.v(TAG, "got a reply from update server");

                String lines[] = response.split("\n");
                PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                int currentVersion = pinfo.versionCode;
                Log.v(TAG, "currentVersion=" + currentVersion);
                if (lines.length > 1) {

                    int publishedVersion = Integer.parseInt(lines[0]);
                    Log.v(TAG, "publishedVersion=" + publishedVersion);

                    String publishedUrl = lines[1];
                    Log.v(TAG, "publishedUrl=" + publishedUrl);

                    boolean askForUpdate = "true".equals(PluginTools.getSetting(activity, "ask_for_update", "true"));
                    Log.v(TAG, "askForUpdate=" + askForUpdate);

                    if (publishedVersion > currentVersion) {
                        Log.d(TAG, "Actualizacion disponible, pregunta...");
                        // The URL is saved to settings before the dialog is shown because
                        // updateApp reads "update_url" from settings, not from this task.
                        PluginTools.setSetting(activity, "ask_for_update", "false");
                        PluginTools.setSetting(activity, "update_url", publishedUrl);

                        new AlertDialog.Builder(activity)
                                .setTitle("Actualización")
                                .setMessage("Hay una nueva versión disponible, ¿quieres actualizar?")
                                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.checkForPermissionsAndUpdate();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "...Han dicho que no");
                                    }
                                })
                                .show();

                    } else {
                        Log.v(TAG, "No update");
                    }

                } else {
                    Log.e(TAG, "No valid published version");
                }

            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    /**
     * Rebuilds audioTracks whenever the player's tracks change, walking groups and then formats in
     * index order and keeping every format whose MIME type starts with "audio"; this order is what
     * setCurrentAudioTrack and nextAudioTrack rely on.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        audioTracks = new ArrayList<String>();
        for (int trackGroupIndex = 0; trackGroupIndex < trackGroups.length; trackGroupIndex++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
            Log.d(TAG, "trackGroup=" + trackGroup + " " + trackGroup.describeContents());
            for (int itemIndex = 0; itemIndex < trackGroup.length; itemIndex++) {
                Format format = trackGroup.getFormat(itemIndex);
                Log.d(TAG, "  format=" + format + " " + format.sampleMimeType + " " + format.language + " " + format.selectionFlags);
                if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio")) {
                    audioTracks.add(format.language);
                }
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Only the ENDED state is forwarded to the page, once per transition into that state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            runJavascriptCommand("controller.player_event('onended')");
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }


    /**
     * Selects audio by position: it counts audio formats in the same order as onTracksChanged and,
     * at the index-th one, sets that format's language as the preferred audio language. An
     * out-of-range index changes nothing. Because selection is by language, the track selector
     * chooses among tracks that share a language. `player` must already exist.
     */
    public void setCurrentAudioTrack(int index) {
        int audioIndex = 0;
        TrackGroupArray trackGroups = player.getCurrentTrackGroups();
        for (int trackGroupIndex = 0; trackGroupIndex < trackGroups.length; trackGroupIndex++) {
            TrackGroup trackGroup = trackGroups.get(trackGroupIndex);
            Log.d(TAG, "trackGroup=" + trackGroup + " " + trackGroup.describeContents());
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                Format format = trackGroup.getFormat(trackIndex);
                Log.d(TAG, "  format=" + format + " " + format.sampleMimeType + " " + format.language);
                if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio")) {
                    if (audioIndex == index) {
                        Log.d(TAG, "    selected audio track " + format.language);
                        trackSelector.setParameters(trackSelector.buildUponParameters().setPreferredAudioLanguage(format.language));
                        return;
                    }
                    audioIndex++;
                }
            }
        }
    }

    /**
     * Returns the preferred language from the selector, then the first listed track, then "" when
     * nothing is known.
     */
    public String getCurrentAudioTrack() {
        String language = trackSelector == null ? null : trackSelector.getParameters().preferredAudioLanguage;
        if (language == null) {
            language = audioTracks.isEmpty() ? "" : audioTracks.get(0);
        }
        return language;
    }

    /**
     * Cycles through audioTracks by index. Example: ["es","en","fr"] with "en" current gives
     * indexOf 1, then (1+1)%3=2, which selects "fr"; with "fr" current, (2+1)%3=0 wraps to "es".
     * If the current language is not in the list, indexOf gives -1 and the result is 0.
     */
    public void nextAudioTrack() {
        if (!audioTracks.isEmpty()) {
            setCurrentAudioTrack((audioTracks.indexOf(getCurrentAudioTrack()) + 1) % audioTracks.size());
        }
    }

    /**
     * Returns the languages as a JSON array string such as ["es","en"], in the same order the
     * index-based methods use.
     */
    public String getAllAudioTracks() {
        JSONArray ret = new JSONArray();
        try {
            for (String s : audioTracks) {
                ret.put(s);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret.toString();
    }

    /**
     * The string "undefined", which is what a JavaScript undefined argument becomes, means resume
     * the current player. Any other value tears down the old player and builds a new one; a URL
     * containing "m3u8" anywhere is treated as HLS, and everything else goes to the extractor
     * source.
     */
    public void startPlaying(String url) {
        if ("undefined".equals(url)) {
            Log.d(TAG, "Continue from pause");
            player.setPlayWhenReady(true);
        } else {
            // Stopping first releases the old player and clears the progress timer, so only one
            // player and one timer chain exist after this method returns.
            stopPlaying();
            audioTracks = new ArrayList<>();

            Log.d(TAG, "Start playing " + url);

            BaseMediaSource mediaSource;
            Uri uri = Uri.parse(url);
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(this, "app-name"));
            if (url.indexOf("m3u8") != -1) {
                // Chunkless preparation lets HLS start from the playlist's declared formats
                // without first downloading media chunks to discover tracks.
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(uri);
            } else {
                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            }

            // A fresh selector goes with each player, which resets any preferred audio language
            // chosen for the previous URL.
            trackSelector = new DefaultTrackSelector();
            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
            playerView.setPlayer(player);

            player.addListener(this);
            player.prepare(mediaSource);

            player.setPlayWhenReady(true);

            startProgressMonitor();
        }
    }

    /**
     * Clears every pending progress callback before releasing the player, so no time update fires
     * against a released or null player. Any exception from stop or release is logged and not
     * rethrown.
     */
    public void stopPlaying() {
        progressHandler.removeCallbacksAndMessages(null);
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
            player = null;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * The first tick comes 500 ms after this call; calling it again while a chain is running adds
     * a second chain, which is why startPlaying clears the handler through stopPlaying first.
     */
    public void startProgressMonitor() {
        if (progressHandler != null) {
            progressHandler.postDelayed(updateProgressRunnable, 500);
        }
    }


    /**
     * Checks storage write permission at run time on Marshmallow and later, where it may not be
     * granted; older versions grant it at install, so updateApp runs directly. Request code 1
     * links the prompt to onRequestPermissionsResult.
     */
    public void checkForPermissionsAndUpdate() {
        Log.v(TAG, "Time to update");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "We have permission");
                updateApp();
            } else {
                Log.v(TAG, "We need to request for permission");
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1
                );
            }
        } else {
            Log.v(TAG, "We have permission");
            updateApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 continues the pending update; code 2 only reports the outcome with a toast and
        // does not start any download here.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission granted");
                updateApp();
            } else {
                Log.v(TAG, "Permission denied");
                Toast.makeText(this, "Tienes que habilitar los permisos de escritura para descargar la actualización", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission granted");
                Toast.makeText(this, "Permiso concedido, ya puedes iniciar la descarga", Toast.LENGTH_SHORT).show();
            } else {
                Log.v(TAG, "Permission denied");
                Toast.makeText(this, "Tienes que habilitar los permisos de escritura para descargar", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Downloads the package from the stored "update_url" into public Downloads. When it completes,
     * it checks that the file's signature matches this app, then opens the system installer with
     * the file. After handling the completion broadcast, the activity finishes whether or not the
     * install was started.
     */
    public void updateApp() {
        String file_name = PluginTools.getFilenameFromURL(PluginTools.getSetting(this, "update_url", ""));

        File directPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File old_file = new File(directPath, file_name);
        if (old_file.exists()) {
            old_file.delete();
        }

        String update_url = PluginTools.getSetting(this, "update_url", "");

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(update_url));
        request.setDescription(file_name);
        request.setTitle(file_name);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);

        final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        download_id = dm.enqueue(request);
        final long id = download_id;

        if (bottom_message != null) {
            bottom_message.setVisibility(View.VISIBLE);
            bottom_message.setText("Descargando '" + file_name + "'");
        } else {
            Toast.makeText(MainActivity.this, "Descargando actualización, la instalación comenzará automáticamente al finalizar la descarga", Toast.LENGTH_SHORT).show();
        }


        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {


                    // Here the default is 0, and any id other than this download's returns early,
                    // before unregistering, so the receiver stays registered until its own
                    // broadcast arrives.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if (downloadId != id) {
                        return;
                    }
                    //query download status

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        //check if the download has been successful
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            Log.d(TAG, "uriString=" + uriString);
                            if (uriString.substring(0, 7).matches("file://")) {
                                uriString = uriString.substring(7);
                            }
                            Log.d(TAG, "uriString=" + uriString);
                            File file = new File(uriString);
                            Log.d(TAG, "file=" + file.getAbsolutePath());

                            // A package that fails the signature comparison is deleted and never
                            // passed to the installer.
                            if (!isSignedAsThisApp(file)) {
                                Log.e(TAG, "Downloaded package does not match this app's signature");
                                file.delete();
                                Toast.makeText(MainActivity.this, "La actualización descargada no es válida", Toast.LENGTH_SHORT).show();
                            } else {
                                Uri uriFile;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uriFile = FileProvider.getUriForFile(MainActivity.this,
                                            "info.rocket.app.fileprovider",
                                            file);
                                } else {
                                    uriFile = Uri.fromFile(file);
                                }
                                Log.d(TAG, "uriFile=" + uriFile);

                                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                                promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The MIME type reported by DownloadManager tells the system which
                                // app should open the downloaded file.
                                promptInstall.setDataAndType(uriFile, dm.getMimeTypeForDownloadedFile(downloadId));
                                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(promptInstall);
                            }

                        } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                            Toast.makeText(MainActivity.this, "La descarga de la actualización ha fallado", Toast.LENGTH_SHORT).show();
                        }
                    }
                    c.close();
                }
                unregisterReceiver(this);

                // Closes the activity after the update attempt, including after a failed download
                // or a rejected file.
                finish();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        handlerDownload.postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "Starting thread...");
                updateDownloadStatus(dm, id, file_name);
            }
        }, 1000);
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has a
     * non-empty signature array equal element by element, in order, to the installed package's.
     * Any exception, such as an unreadable file, gives false.
     */
    private boolean isSignedAsThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }

}
