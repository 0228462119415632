/*
 * Supplies the dialog's button action as a Kotlin Function1 so that MaterialDialog can call it. It
 * returns Unit.INSTANCE because a Kotlin function with no result must still return Unit.
 */
package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Positive button of the dialog shown when this app may not install packages: opens Settings'
 * "install unknown apps" page for this app. onActivityResult handles request code 3.
 */
public final class OpenSettingsListener implements Function1<MaterialDialog, Unit> {
    private final MainActivity activity;

    public OpenSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        // Request code 3 sets this result apart from the permission request (1) and the installer
        // (2), which use the same onActivityResult. The package: URI limits the settings page to
        // this app.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), 3);
        return Unit.INSTANCE;
    }
}
