/*
 * Installs or updates a target app whose APK ships inside this app's assets. onCreate binds the
 * layout by hand, loads icons and help HTML, and calls refreshStatus. refreshStatus compares the
 * installed version with the bundled version code, checks storage permission and free space, and
 * sets mode and the status checkboxes. A tap on the install layout leads to installTargetApp,
 * which checks permission, space and install-source rights, then runs InstallTask on a background
 * thread with a progress callback. copyApkAndInstall copies the chosen APK to a temp folder and
 * starts the system installer with request code 2, which onActivityResult handles by deleting the
 * folder and launching the target app.
 */
package com.lanredex.container;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pixel.gun3d.m1.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

/**
 * Single screen of the installer; statics selectedMod and modPromptShown are shared with any later
 * instance, so the constructor resets them.
 */
public final class MainActivity extends Activity {

    /**
     * Value of mode when the target app is missing or not older than the bundled one; 1 means
     * update, and installTargetApp rejects any other value.
     */
    public static final int INSTALL_MODE = 0;
    /**
     * Chooses mod.apk over install.apk in copyApkAndInstall; set by the mod prompt's yes button or
     * restored from the "selected_mod" extra after a restart.
     */
    public static boolean selectedMod = false;
    /**
     * Makes showModPrompt a no-op after its first call, so the prompt appears at most once per
     * instance.
     */
    public static boolean modPromptShown = false;
    /**
     * Holds the views bound in onCreate; null until then, so no method that reads views may run
     * before onCreate.
     */
    public ActivityMainBinding views;
    /**
     * Set by refreshStatus; installTargetApp picks the install or update label from it.
     */
    public int mode = INSTALL_MODE;

    /**
     * Set to 1 when installTargetApp starts so onRequestPermissionsResult can resume the install
     * after a grant; cleared to 0 when the permission is refused with no rationale.
     */
    public int pendingInstall;

    public MainActivity() {
        selectedMod = false;
        modPromptShown = false;
    }

    /**
     * Matches by substring, not equality: with ["mod.apk.bak"] and "mod.apk" it returns true, and
     * an empty array gives false.
     */
    public static boolean ExistsInArray(String[] arr, String str) {
        boolean result = false;
        for (String entry : arr) {
            if (entry.contains(str)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Offers the mod variant only when the asset root lists a matching entry; any exception from
     * listing is printed and no prompt is shown.
     */
    private void showModPrompt() {
        if (modPromptShown) return;
        modPromptShown = true;
        AssetManager assets = getAssets();
        try {
            // Lists the asset root. The prompt appears only if an entry containing
            // "mod.apk", the APK that copyApkAndInstall opens for the mod, exists.
            if (ExistsInArray(assets.list(""), "mod.apk")) {
                // Not cancelable, so the user must press a button; only the positive button
                // changes selectedMod.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.want_mod))
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes_mod, (dialog, id) -> {
                            dialog.dismiss();
                            selectedMod = true;
                        })
                        .setNegativeButton(R.string.no_mod, (dialog, id) -> dialog.dismiss())
                        .create()
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when neither json_info/external_data.json nor json_info/obb.json is bundled, since then
     * no external storage write is needed, or when the write permission is granted.
     */
    public final boolean hasStoragePermission() {
        return !(hasExternalDataJson() || hasObbJson())
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Entry point for the install; it may stop at a permission request, a dialog, or hand off to a
     * background task.
     */
    public final void installTargetApp() {
        // Marks the install as pending so a later permission grant in onRequestPermissionsResult
        // calls this method again.
        pendingInstall = 1;
        final String modeLabel;

        // Picks the label shown with progress; the mode comes from the last refreshStatus call.
        switch (mode) {
            case INSTALL_MODE: {
                modeLabel = getString(R.string.install_app);
                break;
            }
            case 1: {
                modeLabel = getString(R.string.update_app);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown mode: " + mode);
            }
        }
        // Runs on the copying thread and posts each progress value, with the label, to the UI
        // thread through ProgressUpdater.
        final var onProgress = new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer progress) {
                runOnUiThread(new ProgressUpdater(MainActivity.this, modeLabel, progress));
                return Unit.INSTANCE;
            }
        };

        // pendingInstall stays 1, so a grant from this request resumes the install.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            MaterialDialog dialogBuilder;

            // The checkbox reflects refreshStatus's free-space check; unchecked means the target
            // size exceeds usable space, so only a warning dialog is shown.
            if (!views.remainingCapacityCheckbox.isChecked()) {
                dialogBuilder = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                dialogBuilder.title(R.string.need_space_on_device_title, null);
                dialogBuilder.message(R.string.need_space_on_device_message, null, null);
                dialogBuilder.positiveButton(R.string.need_space_on_device_positive_button, null, null);
            } else {
                // Below Android O there is no per-app install-sources setting, so the check counts
                // as passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getPackageManager().canRequestPackageInstalls() : true) {
                    // Disables the layout so a second tap cannot start another copy while this one
                    // runs.
                    views.installAppLayout.setEnabled(false);
                    Executors.newSingleThreadExecutor()
                            .execute(new InstallTask(this, onProgress));
                    // Returns early so the dialog code below only runs for the two refusal
                    // branches.
                    return;
                } else {
                    // Asks the user to allow installs from this app; the positive button goes
                    // through OpenSettingsListener.
                    dialogBuilder = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                    dialogBuilder.title(R.string.manage_package_installation_title, null);
                    dialogBuilder.message(R.string.manage_package_installation_message, null, null);
                    dialogBuilder.negativeButton(R.string.manage_package_installation_negative_button, null, null);
                    dialogBuilder.positiveButton(R.string.manage_package_installation_positive_button,
                            null, new OpenSettingsListener(this));
                }
            }

            // Both dialogs are non-cancelable, so the user must press one of their buttons.
            dialogBuilder.setCancelable(false);
            dialogBuilder.show();
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult handles.
     */
    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            // Below M runtime requests do not exist, so the call only logs.
            Log.e("Container", "calling `requestPermissions` from lower api");
        }
    }

    /**
     * Rebuilds every status field from the package manager, permissions and storage; called from
     * onCreate, onResume and after a permission result.
     */
    public final void refreshStatus() {
        final var targetAppPackageName = getString(R.string.target_app_package_name);
        PackageInfo targetAppInfo;

        try {
            // Throws NameNotFoundException when the target app is not installed, which leads to
            // install mode below.
            targetAppInfo = getPackageManager().getPackageInfo(targetAppPackageName, 0);

            final var bundledVersionCode = getString(R.string.target_app_version_code);

            // Update mode only when the bundled code is higher: bundled 120 against installed 115
            // gives mode 1, while 115 against 115 gives install mode.
            if (Integer.parseInt(bundledVersionCode) <= targetAppInfo.versionCode) {
                views.installAppText.setText(getString(R.string.install_app));
                mode = INSTALL_MODE;
            } else {
                views.installAppText.setText(getString(R.string.update_app));
                mode = 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            views.installAppText.setText(getString(R.string.install_app));
            mode = INSTALL_MODE;
        }

        if (hasStoragePermission()) {
            views.sdCardPermissionsCheckbox.setChecked(true);
            views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
        } else {
            views.sdCardPermissionsCheckbox.setChecked(false);
            views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
        }

        // Target size is stored as a byte count string; a non-numeric value throws
        // NumberFormatException here.
        final var targetAppSize = Long.parseLong(getString(R.string.target_size));
        // Converts to MiB for display, e.g. 52428800 bytes gives 50.0.
        final double targetAppSizeMibs = (double) targetAppSize / 1024 / 1024;

        // Null when external storage is unavailable; free space then counts as 0 bytes.
        final var sdCardRoot = getExternalFilesDir(null);
        final var sdCardAvailableBytes =
                sdCardRoot == null ? 0 : sdCardRoot.getUsableSpace();

        views.targetAppAdditionalInfo.setText(getString(R.string.target_app_additional_info,
                getString(R.string.target_app_version_name), targetAppSizeMibs));

        // Human-readable free space with SI units
        final String sign = sdCardAvailableBytes < 0 ? "-" : "";
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is mapped to Long.MAX_VALUE.
        long absBytes = sdCardAvailableBytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(sdCardAvailableBytes);
        String availableText;
        // Values under 1000 print as plain bytes with their own sign.
        if (absBytes < 1000L) {
            availableText = sdCardAvailableBytes + " B";
        } else if (absBytes < 999950L) {
            availableText = String.format("%s%.1f kB", sign, absBytes / 1000.0);
        } else if ((absBytes /= 1000L) < 999950L) {
            availableText = String.format("%s%.1f MB", sign, absBytes / 1000.0);
        } else if ((absBytes /= 1000L) < 999950L) {
            availableText = String.format("%s%.1f GB", sign, absBytes / 1000.0);
        } else if ((absBytes /= 1000L) < 999950L) {
            availableText = String.format("%s%.1f TB", sign, absBytes / 1000.0);
        } else if ((absBytes /= 1000L) < 999950L) {
            availableText = String.format("%s%.1f PB", sign, absBytes / 1000.0);
        } else {
            // After four divisions absBytes is in units of 10^12 bytes, so dividing by 10^6 gives
            // exabytes.
            availableText = String.format("%s%.1f EB", sign, absBytes / 1E06);
        }

        views.remainingCapacity.setText(availableText);
        // Checked when the target fits, e.g. a 50 MB target with 2 GB free; installTargetApp reads
        // this state.
        views.remainingCapacityCheckbox.setChecked(targetAppSize <= sdCardAvailableBytes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 is the system installer started by copyApkAndInstall.
        if (requestCode == 2) {
            // The temp copy is no longer needed whatever the installer returned, so the folder is
            // removed first.
            File tempFolder = getTempFolder();

            if (tempFolder.exists()) {
                // Delete the temp folder bottom-up
                Iterator<File> iterator = new FileTreeWalk(tempFolder, FileWalkDirection.BOTTOM_UP).iterator();
                boolean deleted = true;
                while (iterator.hasNext()) {
                    File file = iterator.next();
                    // Counts a file as done if it was deleted or is already gone.
                    deleted = (file.delete() || !file.exists()) && deleted;
                }
            }

            // RESULT_OK arrives because the install intent sets EXTRA_RETURN_RESULT; on failure or
            // cancel the activity stays open.
            if (resultCode == RESULT_OK) {
                final var launchIntent = getPackageManager().getLaunchIntentForPackage(
                        getString(R.string.target_app_package_name));

                if (launchIntent != null) {
                    try {
                        // A missing launcher activity is ignored, and the activity still finishes.
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }

                finish();
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// Restart in a new task and start the install from there
					Context context = getApplicationContext();
					// The extras make the new instance's onCreate restore selectedMod and tap the
					// install layout itself.
					Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
					restartIntent.putExtra("install_app", true);
					restartIntent.putExtra("selected_mod", selectedMod);
					// NEW_TASK is needed when starting from the application context; CLEAR_TASK
					// removes this task's old activities.
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(restartIntent);
					// Ends the current process right after the restart intent is sent.
					System.exit(0);
				} else {
					installTargetApp();
				}
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates without a parent; the view becomes the content view below.
        View root = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        ActivityMainBinding views = null;
        // Holds the ID being looked up, so after a break it names the first view that was not
        // found.
        int missingId;
        // Bind the layout's views, remembering the first one that is missing
        bind: {
            missingId = R.id.app_icon;
            CircleImageView appIcon = root.findViewById(R.id.app_icon);
            if (appIcon == null) break bind;
            missingId = R.id.divider;
            View divider = root.findViewById(R.id.divider);
            if (divider == null) break bind;
            missingId = R.id.help_text_web;
            WebView helpTextWeb = root.findViewById(R.id.help_text_web);
            if (helpTextWeb == null) break bind;
            missingId = R.id.install_app_layout;
            LinearLayout installAppLayout = root.findViewById(R.id.install_app_layout);
            if (installAppLayout == null) break bind;
            missingId = R.id.install_app_text;
            TextView installAppText = root.findViewById(R.id.install_app_text);
            if (installAppText == null) break bind;
            missingId = R.id.middle_guideline;
            Guideline middleGuideline = root.findViewById(R.id.middle_guideline);
            if (middleGuideline == null) break bind;
            missingId = R.id.remaining_capacity;
            TextView remainingCapacity = root.findViewById(R.id.remaining_capacity);
            if (remainingCapacity == null) break bind;
            missingId = R.id.remaining_capacity_checkbox;
            CheckBox remainingCapacityCheckbox = root.findViewById(R.id.remaining_capacity_checkbox);
            if (remainingCapacityCheckbox == null) break bind;
            // The root must be a ConstraintLayout; it is passed twice to the binding, as root and
            // as a child field.
            ConstraintLayout rootLayout = (ConstraintLayout) root;
            missingId = R.id.sd_card_permissions_checkbox;
            CheckBox sdCardPermissionsCheckbox = root.findViewById(R.id.sd_card_permissions_checkbox);
            if (sdCardPermissionsCheckbox == null) break bind;
            missingId = R.id.sd_permissions_status;
            TextView sdPermissionsStatus = root.findViewById(R.id.sd_permissions_status);
            if (sdPermissionsStatus == null) break bind;
            missingId = R.id.target_app_additional_info;
            TextView targetAppAdditionalInfo = root.findViewById(R.id.target_app_additional_info);
            if (targetAppAdditionalInfo == null) break bind;
            missingId = R.id.target_app_name;
            TextView targetAppName = root.findViewById(R.id.target_app_name);
            if (targetAppName == null) break bind;
            missingId = R.id.top_bar;
            View topBar = root.findViewById(R.id.top_bar);
            if (topBar == null) break bind;
            missingId = R.id.top_bar_bottom;
            View topBarBottom = root.findViewById(R.id.top_bar_bottom);
            if (topBarBottom == null) break bind;
            missingId = R.id.top_bar_guideline;
            Guideline topBarGuideline = root.findViewById(R.id.top_bar_guideline);
            if (topBarGuideline == null) break bind;
            missingId = R.id.website_image;
            ImageView websiteImage = root.findViewById(R.id.website_image);
            if (websiteImage == null) break bind;
            views = new ActivityMainBinding(rootLayout, appIcon, divider, helpTextWeb,
                    installAppLayout, installAppText, middleGuideline, remainingCapacity,
                    remainingCapacityCheckbox, rootLayout, sdCardPermissionsCheckbox,
                    sdPermissionsStatus, targetAppAdditionalInfo, targetAppName, topBar,
                    topBarBottom, topBarGuideline, websiteImage);
        }
        // views is still null only if a lookup broke out of the block.
        if (views == null) {
            String resourceName = root.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        this.views = views;
        setContentView(root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            View decorView = getWindow().getDecorView();
            // ORs in the light navigation bar flag, keeping the flags already set.
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        views.targetAppName.setText(getString(R.string.target_app_name));

        // The same click path is used by performClick below when the activity is restarted to
        // install.
        views.installAppLayout.setOnClickListener(new InstallClickListener(this));
        views.websiteImage.setOnClickListener(new WebsiteClickListener(this));

        final var assets = getAssets();

        final var appIconImage = views.appIcon;
        final var websiteImage = views.websiteImage;

        // A missing icon asset leaves the default image
        try (final var appIconStream = assets.open("app_icon.png")) {
            appIconImage.setImageDrawable(
                    Drawable.createFromStream(appIconStream, null));
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            // Other read errors are rethrown unchecked through sneakyThrow.
            throw sneakyThrow(e);
        }

        try (final var websiteIconStream = assets.open("website_icon.png")) {
            websiteImage.setImageDrawable(
                    Drawable.createFromStream(websiteIconStream, null));
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        // The listener acts on the down event and consumes it, so the checkbox's own touch
        // handling never receives it; its checked state comes from refreshStatus.
        views.sdCardPermissionsCheckbox.setOnTouchListener(
                new TouchDownListener(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        if (!hasStoragePermission()) {
                            requestStoragePermission();
                        }

                        return Unit.INSTANCE;
                    }
                }
        ));

        // Help text is an HTML string resource shown in the WebView.
        views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");

        // Runs before the extras are read so mode and the space checkbox are set before an
        // automatic click.
        refreshStatus();

        final var intent = getIntent();
        // Restores the mod choice passed through the restart intent; false on a normal launch.
        selectedMod = intent.getBooleanExtra("selected_mod", false);
        if(intent.getBooleanExtra("install_app", false)) {
            // Set only by the request code 3 restart path; it skips the mod prompt and starts the
            // install at once.
            views.installAppLayout.performClick();
        } else {
            showModPrompt();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Matches the request code used by requestStoragePermission.
        if (requestCode == 1) {
            refreshStatus();

            if (hasStoragePermission()) {
                    // A grant from the checkbox alone does not start an install; only one already
                    // pending is resumed.
                    if (pendingInstall == 1) {
                        installTargetApp();
                    }
            } else {
                MaterialDialog builder;

                // The rationale flag is true after an earlier denial that can still be asked
                // again; below M it is taken as false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        : false) {
                    builder = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                    builder.title(R.string.permission_disabled_title, null);
                    builder.message(R.string.permission_not_granted_message, null, null);
                    builder.negativeButton(R.string.permission_disabled_negative_button, null, null);
                    // PermissionDialogListener gets 0 for the rationale case and 1 for the other,
                    // and the install stays pending here.
                    builder.positiveButton(R.string.permission_disabled_positive_button, null, new PermissionDialogListener(0, this));
                    builder.show();
                } else {
                    builder = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
                    builder.title(R.string.permission_disabled_title, null);
                    builder.message(R.string.permission_disabled_message, null, null);
                    builder.negativeButton(R.string.permission_disabled_negative_button, null, null);
                    builder.positiveButton(R.string.permission_disabled_positive_button, null, new PermissionDialogListener(1, this));
                    builder.show();

                    // Without a rationale the install is dropped, so a later grant does not start
                    // it by itself.
                    pendingInstall = 0;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds status each time the activity returns, e.g. after a settings screen or the
        // installer.
        refreshStatus();
    }

    /**
     * Runs off the UI thread; it copies the chosen APK asset to a temp file, reports whole-percent
     * progress, then starts the installer for a result.
     */
    public final void copyApkAndInstall(Function1<? super Integer, Unit> onProgress) {
        try {
		File tempFolder = getTempFolder();
		// Creates the folder that onActivityResult later deletes.
		tempFolder.mkdirs();

		// Gives each run its own file name with the prefix "app" and the suffix ".apk" inside the
		// temp folder.
		File target = File.createTempFile("app", ".apk", tempFolder);

		String name = (selectedMod) ? "mod.apk" : "install.apk";

		long totalBytes;

		// openFd gives the asset's length for percentages; it fails for compressed assets, so the
		// APK must be stored uncompressed.
		AssetFileDescriptor afd =
                getAssets().openFd(name);
        try {
            totalBytes = afd.getLength();
        } catch (Throwable e) {
            // closeFinally closes the descriptor and adds any close error to e as suppressed
            // before e is rethrown.
            CloseableKt.closeFinally(afd, e);
            throw e;
        }
        CloseableKt.closeFinally(afd, null);

        InputStream input = getAssets().open(name);
        try {
            OutputStream output = new FileOutputStream(target);
            try {
                long copiedBytes = 0;

                final int BUFFER_SIZE = 8192;
                int lastProgress = 0;
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead = input.read(buffer);

                // read returns -1 at end of stream, which ends the loop.
                while (bytesRead > 0) {
                    copiedBytes += bytesRead;
                    output.write(buffer, 0, bytesRead);

                    // Whole percent of the asset: 409600 of 1000000 bytes gives 40; progress is
                    // reported only when it changes.
                    int progress = (int) (100 * copiedBytes / totalBytes);
                    if (progress != lastProgress) {
                        onProgress.invoke(progress);
                        lastProgress = progress;
                    }

                    bytesRead = input.read(buffer);
                }
            } catch (Throwable e) {
                CloseableKt.closeFinally(output, e);
                throw e;
            }
            CloseableKt.closeFinally(output, null);
        } catch (Throwable e) {
            CloseableKt.closeFinally(input, e);
            throw e;
        }
        CloseableKt.closeFinally(input, null);

        var installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

        Uri uri;

        // From Android N a file URI passed to another app throws FileUriExposedException, so a
        // FileProvider content URI with authority packageName.fileprovider is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", target);
        } else {
            uri = Uri.fromFile(target);
        }

        installIntent.setData(uri);
        // Lets the installer read the content URI.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        // Request code 2 routes the result to the cleanup and launch code in onActivityResult.
        startActivityForResult(installIntent, 2);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
	}

	/**
	 * Reads a JSON array of {name, size} objects from infoFile, then copies each
	 * assetsDirPath/name into outDir/name, reporting percent of the summed sizes.
	 */
	public final void extractAssetFiles(String assetsDirPath, String infoFile, File outDir, Function1<? super Integer, Unit> onProgress) {
		try {
		InputStream infoStream = getAssets().open(infoFile);

		List<AssetEntry> assetList = new ArrayList<>();
		try {
			JsonReader json = new JsonReader(new InputStreamReader(infoStream, Charsets.UTF_8));
			json.beginArray();
			while(json.hasNext()) {
				// A missing key leaves its default: an empty name or a size of 0, which copies
				// nothing.
				String name = "";
				long size = 0;
				json.beginObject();
				while(json.hasNext()) {
					var objName = json.nextName();
					switch(objName) {
						case "name":
							name = json.nextString();
							break;
						case "size":
							size = json.nextLong();
							break;
					}
				}
				assetList.add(new AssetEntry(name, size));
				json.endObject();
			}
			json.endArray();
		} catch (Throwable e) {
			CloseableKt.closeFinally(infoStream, e);
			throw e;
		}
		CloseableKt.closeFinally(infoStream, null);

		// Total of the declared sizes; if it is 0 the division below throws ArithmeticException.
		long totalBytes = 0;
		Iterator<AssetEntry> it = assetList.iterator();
		while(it.hasNext()) {
			totalBytes += it.next().size;
		}
		long copiedBytes = 0;

		final long BUFFER_SIZE = 8192;

		// Starting at -1 makes the first 0% report go out before any byte is copied.
		long lastProgress = -1;
		long progress = 100 * copiedBytes / totalBytes;
		if (progress > lastProgress) {
			onProgress.invoke(((int)progress));
			lastProgress = progress;
		}

		byte[] buffer = new byte[(int)BUFFER_SIZE];

		InputStream assetsStream = null;
		int assetStreamCount = 0;
		try {
			Iterator<AssetEntry> iterator = assetList.iterator();
			while(iterator.hasNext()) {
				AssetEntry asset = iterator.next();
				// Names may contain subdirectories; the parent folders are created before the file
				// is opened.
				File outputFile = new File(outDir, asset.name);
				File outputDir = outputFile.getParentFile();
				if(outputDir != null) outputDir.mkdirs();
				OutputStream output = new FileOutputStream(outputFile);
				try {
					// Copies exactly the size declared in the JSON, not the asset's own length.
					long fileSize = asset.size;
					while(fileSize > 0) {
						// Chunks are at most the buffer size: a 20000-byte file copies as 8192,
						// 8192 and 3616.
						long chunkSize = buffer.length > fileSize ? fileSize : buffer.length;

						if (chunkSize > buffer.length) {
							throw new IllegalArgumentException("Failed requirement.");
						}
						int readSize = (int)chunkSize;
						int dst = 0;
						// Loops until the whole chunk is filled, since a single read may return
						// fewer bytes.
						while(readSize > 0) {
							// The asset stream is shared across all entries and is opened here
							// only for the first one. A later entry gets its own stream only after
							// a read on the previous asset's stream comes back at end of stream.
							if(assetsStream == null) {
								assetsStream = getAssets().open(assetsDirPath + "/" + asset.name);
								assetStreamCount++;
							}
							int readSizePost = assetsStream.read(buffer, dst, readSize);
							// EOF: open the current asset's stream; a short read just continues
							if(readSizePost < 0) {
								assetsStream.close();
								assetsStream = getAssets().open(assetsDirPath + "/" + asset.name);
								assetStreamCount++;
							}
							if(readSizePost > 0) {
								dst += readSizePost;
								readSize -= readSizePost;
							}
						}

						// Writes only after the chunk is filled, so a written chunk is always
						// chunkSize bytes.
						output.write(buffer, 0, (int)chunkSize);
						copiedBytes += chunkSize;

						// Percent of all files together: 20000 copied of 50000 total gives 40.
						progress = 100 * copiedBytes / totalBytes;
						if (progress > lastProgress) {
							onProgress.invoke((int)progress);
							lastProgress = progress;
						}

						fileSize -= chunkSize;
					}
				} catch (Throwable e) {
					CloseableKt.closeFinally(output, e);
					throw e;
				}
				CloseableKt.closeFinally(output, null);
			}
		} finally {
			// Closes the stream left open by the last entry, even on failure.
			if(assetsStream != null)
				assetsStream.close();
		}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Pairs with copyApkAndInstall's URI choice: from N a FileProvider content URI for a folder in
	 * the internal cache, below N a plain file URI for a folder in the external cache.
	 */
	public final File getTempFolder() {
		File tempFolder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			tempFolder = new File(getCacheDir(), "target_app");
		} else {
			File externalCacheDir = getExternalCacheDir();
			if (externalCacheDir == null) {
				// Below N there is no fallback when external storage is unavailable.
				throw new NullPointerException();
			}
			tempFolder = new File(externalCacheDir, ".temp");
		}

		return tempFolder;
	}

    /**
     * Exact name match in the json_info asset folder; a null listing counts as empty.
     */
    public final boolean hasExternalDataJson() {
        try {
            String[] files = getAssets().list("json_info");
            return ArraysKt.contains(files == null ? new String[0] : files, "external_data.json");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same check as hasExternalDataJson for obb.json; either one makes hasStoragePermission
     * require the write permission.
     */
    public final boolean hasObbJson() {
        try {
            String[] files = getAssets().list("json_info");
            return ArraysKt.contains(files == null ? new String[0] : files, "obb.json");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // return type only lets callers write "throw".
        throw (T) throwable;
    }

    /**
     * Runs a callback on the first touch instead of waiting for a click.
     */
    public static final class TouchDownListener implements View.OnTouchListener {
        public final Function0<Unit> onTouchDown;

        public TouchDownListener(Function0<Unit> onTouchDown) {
            this.onTouchDown = onTouchDown;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the down event runs the callback and is consumed; later events of the gesture
            // return false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchDown.invoke();
                return true;
            }

            return false;
        }
    }
}
