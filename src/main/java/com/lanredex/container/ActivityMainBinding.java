/*
 * Holds the views of the main screen that the rest of the code reads, and is built once by
 * MainActivity. InstallTask, ProgressUpdater and the tests all reach the views through the
 * activity's views field. The enabled state of installAppLayout tells whether an install is
 * running: a click disables it, and InstallTask enables it again on the UI thread once it ends.
 * installAppText carries the Install or Update label, and later the progress percentage.
 */
package com.lanredex.container;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The views of activity_main that MainActivity binds in onCreate. Only the views the code reads are
 * kept.
 */
public final class ActivityMainBinding {
    public final CircleImageView appIcon;
    public final WebView helpTextWeb;
    public final LinearLayout installAppLayout;
    public final TextView installAppText;
    public final TextView remainingCapacity;
    public final CheckBox remainingCapacityCheckbox;
    public final CheckBox sdCardPermissionsCheckbox;
    public final TextView sdPermissionsStatus;
    public final TextView targetAppAdditionalInfo;
    public final TextView targetAppName;
    public final ImageView websiteImage;

    /**
     * Takes every view of the layout in the layout's order but keeps only eleven of them. root,
     * divider, both guidelines, rootLayout, topBar and topBarBottom are accepted and then dropped,
     * so a caller must still pass all eighteen in this order.
     */
    public ActivityMainBinding(ConstraintLayout root, CircleImageView appIcon, View divider,
                               WebView helpTextWeb, LinearLayout installAppLayout,
                               TextView installAppText, Guideline middleGuideline,
                               TextView remainingCapacity, CheckBox remainingCapacityCheckbox,
                               ConstraintLayout rootLayout, CheckBox sdCardPermissionsCheckbox,
                               TextView sdPermissionsStatus, TextView targetAppAdditionalInfo,
                               TextView targetAppName, View topBar, View topBarBottom,
                               Guideline topBarGuideline, ImageView websiteImage) {
        this.appIcon = appIcon;
        this.helpTextWeb = helpTextWeb;
        this.installAppLayout = installAppLayout;
        this.installAppText = installAppText;
        this.remainingCapacity = remainingCapacity;
        this.remainingCapacityCheckbox = remainingCapacityCheckbox;
        this.sdCardPermissionsCheckbox = sdCardPermissionsCheckbox;
        this.sdPermissionsStatus = sdPermissionsStatus;
        this.targetAppAdditionalInfo = targetAppAdditionalInfo;
        this.targetAppName = targetAppName;
        this.websiteImage = websiteImage;
    }
}
