// Stand-in for the device's DownloadManager, beside Robolectric's shadow: its query cursor has no media
// type column, so getMimeTypeForDownloadedFile answers the MIME type that the download was given.
package stubs;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        CharSequence mimeType = Shadow.<ShadowRequest>extract(getRequest(id)).getMimeType();
        return mimeType == null ? null : mimeType.toString();
    }
}
