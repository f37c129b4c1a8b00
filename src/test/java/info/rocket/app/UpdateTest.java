package info.rocket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends RunningApp {
    /** Publishes app-24.apk, lets the update check run and answers "Sí". */
    private AlertDialog publishNewerAndAnswerYes() throws IOException {
        Files.writeString(new File(www, "app-24.apk").toPath(), "no package");
        runTasks();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        return dialog;
    }

    /** The device's part: DownloadManager fetches the update through the stub server. */
    private void downloadTheUpdate() throws IOException {
        ShadowDownloadManager.ShadowRequest request = shadowOf(lastDownload());
        assertEquals("http://api.streaming.example/app-24.apk", request.getUri().toString());
        downloads.mkdirs();
        Files.writeString(new File(request.getDestination().getPath()).toPath(), PluginTools.read(request.getUri().toString()));
        lastDownload().setMimeType("application/vnd.android.package-archive");
        complete(DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndRefusedWhenNotThisApp() throws IOException {
        grantStorage();
        AlertDialog dialog = publishNewerAndAnswerYes();
        assertEquals("Actualización", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("false", PluginTools.getSetting(activity, "ask_for_update", "true"));
        assertEquals("http://api.streaming.example/app-24.apk", PluginTools.getSetting(activity, "update_url", ""));
        assertEquals("Descargando 'app-24.apk'", activity.bottom_message.getText().toString());

        downloadTheUpdate();
        assertFalse(new File(downloads, "app-24.apk").exists());
        assertEquals("La actualización descargada no es válida", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUpdateSignedAsThisAppIsOfferedForInstall() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        grantStorage();
        Signature[] signatures = {new Signature("0a0b0c")};
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("info.rocket.app").signatures = signatures;
        PackageInfo update = new PackageInfo();
        update.packageName = "info.rocket.app";
        update.signatures = signatures;
        shadowOf(pm).setPackageArchiveInfo(new File(downloads, "app-24.apk").getAbsolutePath(), update);

        publishNewerAndAnswerYes();
        downloadTheUpdate();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://info.rocket.app.fileprovider/downloads/app-24.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void nothingNewerPublishedAsksNothing() throws IOException {
        Files.writeString(new File(www, "app-23.apk").toPath(), "no package");
        runTasks();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("true", PluginTools.getSetting(activity, "ask_for_update", "true"));
    }

    @Test
    public void permissionAnswersStartTheUpdateOrAreToldOfAndOtherDownloadsLeaveIt() throws IOException {
        publishNewerAndAnswerYes();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, storage, denied);
        assertEquals("Tienes que habilitar los permisos de escritura para descargar la actualización",
                ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(2, storage, granted);
        assertEquals("Permiso concedido, ya puedes iniciar la descarga", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(2, storage, denied);
        assertEquals("Tienes que habilitar los permisos de escritura para descargar", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1, storage, granted);
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        grantStorage();
        proxy.startDownload("http://files.example/movie.mp4", "Movie");
        runTasks();
        complete(DownloadManager.STATUS_FAILED);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
