package info.rocket.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PluginTools {
    public static String TAG = "PluginTools";

    public static String getSetting(Context context, String name, String defaultValue) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(name, defaultValue);
    }

    public static void setSetting(Context context, String name, String value) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    public static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static String getFilenameFromURL(String url) {
        String path = url.split("[?#]")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static void logDeviceProperties(Context context) {
        Log.i(TAG, "Manufacturer: " + Build.MANUFACTURER);
        Log.i(TAG, "Model: " + Build.MODEL);
        Log.i(TAG, "Android version: " + Build.VERSION.RELEASE);
        Log.i(TAG, "SDK level: " + Build.VERSION.SDK_INT);
        Log.i(TAG, "App: " + context.getPackageName() + " " + BuildConfig.VERSION_NAME
                + " (" + BuildConfig.VERSION_CODE + ")");
    }

    public static String collectLogCat() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return "";
        }
    }
}
