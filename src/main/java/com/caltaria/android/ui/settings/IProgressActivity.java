/*
 * Declares the progress controls an activity offers: showing a Snackbar status message with an
 * action button, updating its text, hiding it, and toggling a progress bar.
 */
package com.caltaria.android.ui.settings;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public interface IProgressActivity {
    void hideStatusBar();
    Snackbar showStatusBar(
            View messageLayout,
            String message,
            String btnCaption,
            int duration,
            int actionTextColor,
            View.OnClickListener actionClickListener);
    void updateStatusBarWithAction(String message);
    void updateProgressBarState(boolean show);
}
