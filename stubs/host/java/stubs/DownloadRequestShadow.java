package stubs;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Stands in for the device's download request where Robolectric's own shadow falls short: from
 * Android 10 on, that shadow takes only the standard public folders, as a device does for an app
 * with scoped storage; an app that targets an Android before 10 (Flute targets 25) keeps legacy
 * storage, and the device makes any folder under the public one, as it did before 10.
 * Registered for every run in robolectric.properties.
 */
@Implements(DownloadManager.Request.class)
public class DownloadRequestShadow extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath)
            throws Exception {
        File file = Environment.getExternalStoragePublicDirectory(dirType);
        if (!file.isDirectory() && !file.mkdirs())
            throw new IllegalStateException("Unable to create directory: " + file.getAbsolutePath());
        setDestinationFromBase(file, subPath);
        return request;
    }
}
