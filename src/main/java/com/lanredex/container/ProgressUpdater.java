/*
 * Holds one label and one percentage so a worker thread can post them to the UI thread. Each
 * update creates a new instance.
 */
package com.lanredex.container;

/** Run on the UI thread: shows the install progress on the install button. */
public final class ProgressUpdater implements Runnable {
    private final MainActivity activity;
    private final String label;
    private final int progress;

    public ProgressUpdater(MainActivity activity, String label, int progress) {
        this.activity = activity;
        this.label = label;
        this.progress = progress;
    }

    @Override
    public void run() {
        // For example, label Install and progress 100 give Install 100%, the text the install test
        // expects at the end.
        activity.views.installAppText.setText(label + " " + progress + "%");
    }
}
