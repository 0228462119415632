/*
 * Runs the install steps in a fixed order on a worker thread: the data folder, then the obb
 * folder, then the APK. All three steps share one progress callback. The target's package name,
 * read from resources, picks both destination folders under the external storage root. The
 * activity decides whether each listing exists, and a missing listing skips its step. Any
 * exception ends the run at that step and is logged, and the install button is enabled again
 * either way.
 */
package com.lanredex.container;

import android.os.Environment;
import android.util.Log;

import com.pixel.gun3d.m1.R;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The install that installTargetApp starts on a background executor: extracts the listed data and
 * obb files to the target app's folders on shared storage, then hands the APK to the installer.
 */
public final class InstallTask implements Runnable {
    private final MainActivity activity;
    private final Function1<? super Integer, Unit> onProgress;

    public InstallTask(MainActivity activity, Function1<? super Integer, Unit> onProgress) {
        this.activity = activity;
        this.onProgress = onProgress;
    }

    @Override
    public void run() {
        // One try covers every step, so the finally block runs after a success, an exception or an
        // early stop.
        try {
            String packageName = activity.getString(R.string.target_app_package_name);
            File storage = Environment.getExternalStorageDirectory();
            if (activity.hasExternalDataJson()) {
                activity.extractAssetFiles("external_data", "json_info/external_data.json",
                        new File(storage, "Android/data/" + packageName), onProgress);
            }
            if (activity.hasObbJson()) {
                activity.extractAssetFiles("obb", "json_info/obb.json",
                        new File(storage, "Android/obb/" + packageName), onProgress);
            }
            // This step runs even when neither listing exists, so an APK-only install still works.
            // It never runs after an extraction has thrown.
            activity.copyApkAndInstall(onProgress);
        } catch (Exception e) {
            Log.e("Container", "install failed", e);
        } finally {
            // Lets a failed or cancelled install be tried again.
            activity.runOnUiThread(() -> activity.views.installAppLayout.setEnabled(true));
        }
    }
}
