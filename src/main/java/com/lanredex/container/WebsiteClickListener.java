/*
 * Opens the URL from the website string with a plain ACTION_VIEW intent, so the system picks the
 * app that shows it. The string is read on each click, not when the listener is created.
 */
package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pixel.gun3d.m1.R;

/** The website icon's click listener: opens the website in the browser. */
public final class WebsiteClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public WebsiteClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Uri.parse does not check the string, so whatever the resource holds is passed to the
        // browser unchanged.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.website))));
    }
}
