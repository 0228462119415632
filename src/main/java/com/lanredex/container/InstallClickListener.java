/*
 * Sends every click to MainActivity.installTargetApp and ignores which view was clicked, because
 * the activity holds all install state and checks.
 */
package com.lanredex.container;

import android.view.View;

/** The install button's click listener. */
public final class InstallClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public InstallClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.installTargetApp();
    }
}
