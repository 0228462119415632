/*
 * Robolectric tests that drive MainActivity through its bound views and onActivityResult. The
 * shadow package manager stands in for installed packages, install rights and permission answers.
 * setUp clears the state that survives between tests, and launch runs the activity up to onResume.
 * The helpers read the newest material dialog, answer the pending storage request, and wait for
 * the background install. They then check the installer intent and compare the copied APK bytes.
 * Expected values come from the test build's resources and assets: the target name, version and
 * size text, the website, install.apk, mod.apk, and the external_data and obb files.
 */
package com.lanredex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pixel.gun3d.m1.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String TARGET = "com.example.target";
    /**
     * Ids of the title and message text views inside a material dialog, read through dialogText.
     */
    private static final int TITLE = com.afollestad.materialdialogs.R.id.md_text_title;
    private static final int MESSAGE = com.afollestad.materialdialogs.R.id.md_text_message;

    private Application app;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        packageManager = shadowOf(app.getPackageManager());
        // Robolectric does not reset this between tests.
        packageManager.setCanRequestPackageInstalls(false);
        // FileProvider keeps its roots across tests, but every test has a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of FileProvider, so it is reached through reflection.
        // Clearing it makes the provider resolve its roots again under this test's folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * The MAIN/LAUNCHER intent that a home-screen tap sends. The relaunch test uses a plain intent
     * with extras instead.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static MainActivity launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity has
        // bound its views and run its onResume checks.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void allowStorageAndInstalls() {
        // Both are needed for a click to reach the installer with no dialog: storage for the
        // extraction, and install rights for the installer.
        shadowOf(app).grantPermissions(STORAGE);
        packageManager.setCanRequestPackageInstalls(true);
    }

    /** Answers the pending system permission request as the permission controller would. */
    private void answerStorageRequest(MainActivity activity, int result) {
        // The storage request is recorded as an activity started for result with request code 1.
        // It is consumed here, so each request can be answered only once.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is recorded before the result is delivered, so any permission check made
            // while the result is handled already sees it.
            shadowOf(app).grantPermissions(STORAGE);
        }
        // The names and results arrays match by position, with one entry each here.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** The dialog shown last (getLatestDialog misses a dialog made not cancelable). */
    private static Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Throws if no dialog has been shown yet. It only looks at order, not at whether the
        // dialog is still showing.
        return shown.get(shown.size() - 1);
    }

    private static String dialogText(int id) {
        // For example, passing TITLE returns the title of the newest material dialog.
        return ((TextView) latestDialog().findViewById(id)).getText().toString();
    }

    private static void clickPositive() {
        latestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_button_positive).performClick();
    }

    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            // The whole asset is read into memory so it can be compared byte for byte with the
            // extracted or copied file.
            return in.readAllBytes();
        }
    }

    /** Waits for the started install to end and checks that the installer got the given APK. */
    private static void expectInstallOf(MainActivity activity, String apk) throws Exception {
        // Polls up to 1000 times at 10 ms each, about ten seconds. InstallTask enables the button
        // through runOnUiThread, and that only happens when the main looper is idled here.
        for (int i = 0; i < 1000 && !activity.views.installAppLayout.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait ran out, no installer was started, this returns null, and the next line
        // throws.
        IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, installer.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        assertTrue(installer.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        Uri uri = installer.intent.getData();
        // The APK reaches the installer as a content URI from the app's FileProvider, so the bytes
        // are read back through the content resolver, not by path.
        assertEquals("com.pixel.gun3d.m1.fileprovider", uri.getAuthority());
        try (InputStream copy = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset(apk), copy.readAllBytes());
        }
    }

    @Test
    public void mainScreenShowsTargetAndInstallOrUpdateLabel() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity activity = controller.get();
        assertEquals("Example Target", activity.views.targetAppName.getText().toString());
        assertEquals("Version 1.1, 50.0 MiB", activity.views.targetAppAdditionalInfo.getText().toString());
        // Free space depends on the machine running the test, so only the shape is checked: a
        // possibly negative number, a space, and a unit.
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("-?[0-9.]+ (B|kB|MB|GB|TB|PB|EB)"));
        assertTrue(activity.views.remainingCapacityCheckbox.isChecked());
        assertEquals("Permission not granted", activity.views.sdPermissionsStatus.getText().toString());
        assertTrue(shadowOf(activity.views.helpTextWeb).getLastLoadData().data.contains("<h3>"));
        assertEquals("Install", activity.views.installAppText.getText().toString());
        // Mode 0 goes with the Install label.
        assertEquals(0, activity.mode);

        // An installed copy with versionCode 1 switches onResume to mode 1 and the Update label.
        // versionCode 2 switches it back to Install, so the result depends on the installed
        // versionCode and not only on whether the package is present.
        PackageInfo installed = new PackageInfo();
        installed.packageName = TARGET;
        installed.versionCode = 1;
        packageManager.installPackage(installed);
        // Pausing and resuming runs the onResume check again without recreating the activity.
        controller.pause().resume();
        assertEquals("Update", activity.views.installAppText.getText().toString());
        assertEquals(1, activity.mode);

        installed.versionCode = 2;
        packageManager.installPackage(installed);
        controller.pause().resume();
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals(0, activity.mode);
    }

    /** Asset streams that return at most 1000 bytes a read, as a compressed asset's stream can. */
    @Implements(AssetManager.AssetInputStream.class)
    public static class ShortReadAssets extends ShadowArscAssetInputStream {
        /**
         * Robolectric injects the real stream that this shadow wraps.
         */
        @RealObject private AssetManager.AssetInputStream stream;

        @Implementation
        protected int read(byte[] buffer, int offset, int length) throws IOException {
            // Caps each read at 1000 bytes and calls the real read through the @Direct reflector,
            // which skips this shadow and so avoids calling itself. Copy code must then keep
            // reading until -1 and must not expect one read to return a whole asset.
            return reflector(AssetStream.class, stream).read(buffer, offset, Math.min(length, 1000));
        }

        @ForType(AssetManager.AssetInputStream.class)
        interface AssetStream {
            @Direct
            int read(byte[] buffer, int offset, int length) throws IOException;
        }
    }

    @Test
    @Config(shadows = ShortReadAssets.class)
    public void installExtractsPayloadAndStartsInstaller() throws Exception {
        allowStorageAndInstalls();
        MainActivity activity = launch(launcherIntent());
        // The click disables the button at once, while the install is still running in the
        // background.
        activity.views.installAppLayout.performClick();
        assertFalse(activity.views.installAppLayout.isEnabled());
        expectInstallOf(activity, "install.apk");

        File storage = Environment.getExternalStorageDirectory();
        // Each listed file must land at the same relative path under the target's data folder,
        // nested folders included.
        for (String name : new String[]{"settings.cfg", "files/level1.dat"}) {
            assertArrayEquals(asset("external_data/" + name),
                    Files.readAllBytes(new File(storage, "Android/data/" + TARGET + "/" + name).toPath()));
        }
        String obb = "main.2.com.example.target.obb";
        assertArrayEquals(asset("obb/" + obb),
                Files.readAllBytes(new File(storage, "Android/obb/" + TARGET + "/" + obb).toPath()));
        // The last progress post leaves the label at 100%.
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());
    }

    @Test
    public void installWithoutRoomOrInstallRightShowsItsDialog() {
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity activity = launch(launcherIntent());

        // With the capacity box cleared, the click shows the Not enough space dialog before
        // install rights are checked.
        activity.views.remainingCapacityCheckbox.setChecked(false);
        activity.views.installAppLayout.performClick();
        assertEquals("Not enough space", dialogText(TITLE));

        activity.views.remainingCapacityCheckbox.setChecked(true);
        activity.views.installAppLayout.performClick();
        // setUp left installs disallowed, so the second click stops at this dialog and leaves the
        // button enabled.
        assertEquals("Allow app installs", dialogText(TITLE));
        assertTrue(activity.views.installAppLayout.isEnabled());
        clickPositive();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.pixel.gun3d.m1", settings.intent.getDataString());
    }

    @Test
    public void installerResultRemovesCopyAndLaunchesTarget() throws Exception {
        ComponentName game = new ComponentName(TARGET, TARGET + ".Game");
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);
        MainActivity activity = launch(launcherIntent());
        File temp = activity.getTempFolder();
        assertTrue(new File(temp, "sub").mkdirs());
        assertTrue(new File(temp, "sub/app1.apk").createNewFile());

        // A cancelled installer result still deletes the whole temp folder, nested files included,
        // and keeps the activity open.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertFalse(temp.exists());
        assertFalse(activity.isFinishing());

        // RESULT_OK starts the target's MAIN/LAUNCHER activity, registered above, and finishes
        // this activity.
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndAGrantResumesTheInstall() {
        MainActivity activity = launch(launcherIntent());
        // A touch-down on the checkbox starts the request. A click is not what triggers it.
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The box stays unchecked until the answer arrives.
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);

        // Clicking install without the permission asks again. A grant then lets the install go on,
        // which stops at the install-rights dialog.
        activity.views.installAppLayout.performClick();
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals("Allow app installs", dialogText(TITLE));
    }

    @Test
    public void refusalDialogsAskAgainOrOpenAppDetails() {
        MainActivity activity = launch(launcherIntent());
        activity.views.installAppLayout.performClick();
        // With a rationale expected, a denial shows the not-granted message, and its button sends
        // the request again for the next answer.
        packageManager.setShouldShowRequestPermissionRationale(STORAGE, true);
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_not_granted_message),
                dialogText(MESSAGE));
        clickPositive();

        // With no rationale, a denial shows the disabled message, and its button opens the app
        // details page.
        packageManager.setShouldShowRequestPermissionRationale(STORAGE, false);
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        Dialog disabled = latestDialog();
        assertEquals(app.getString(R.string.permission_disabled_message),
                dialogText(MESSAGE));
        clickPositive();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.pixel.gun3d.m1", details.getDataString());

        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
        // A later grant adds no new dialog, so the newest shown dialog is still the disabled one.
        assertSame(disabled, latestDialog());
    }

    @Test
    public void modPromptYesMakesTheInstallCopyTheMod() throws Exception {
        allowStorageAndInstalls();
        MainActivity activity = launch(launcherIntent());
        // Launch shows a plain AlertDialog about the mod. Its positive button makes the next
        // install copy mod.apk instead of install.apk.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper before the install is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.views.installAppLayout.performClick();
        expectInstallOf(activity, "mod.apk");
    }

    @Test
    public void relaunchAfterUnknownSourcesInstallsTheModAtOnce() throws Exception {
        allowStorageAndInstalls();
        // With the install_app and selected_mod extras, the activity skips the mod prompt and
        // starts the mod install during launch, with no click.
        MainActivity activity = launch(new Intent(app, MainActivity.class)
                .putExtra("install_app", true).putExtra("selected_mod", true));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        expectInstallOf(activity, "mod.apk");
    }

    @Test
    public void websiteIconOpensTheWebsite() {
        MainActivity activity = launch(launcherIntent());
        activity.views.websiteImage.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected URL is the test build's website string.
        assertEquals("https://example.com", browser.getDataString());
    }
}
