/*
 * One class serves both refusal dialogs, and the int action chooses what happens when the button
 * is clicked. Any action other than 0 opens Settings, not only action 1.
 */
package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Positive button of the storage permission refusal dialogs. Action 0 (the rationale dialog) asks
 * for the permission again; action 1 (the system will not ask again) opens this app's details page
 * in Settings.
 */
public final class PermissionDialogListener implements Function1<MaterialDialog, Unit> {
    private final int action;
    private final MainActivity activity;

    public PermissionDialogListener(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Unit invoke(MaterialDialog dialog) {
        if (action == 0) {
            // Sends the system request again, and its answer comes back through request code 1.
            activity.requestStoragePermission();
        } else {
            // Uri.fromParts builds package:<this app's package> with no fragment. The tests check
            // for exactly this form.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
        return Unit.INSTANCE;
    }
}
