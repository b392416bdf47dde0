/*
 * When accessibility touch exploration is on, this turns a hover over a view into lift-to-click.
 * On hover enter it saves and clears the view's clickable flag. On hover exit it performs a click
 * if the finger left inside the padded content area, then restores the saved flag, so enter must
 * come before exit. Every hover event, whether handled or not, is passed on to the view and
 * reported as consumed.
 */
package com.caltaria.android.ui.keyguard;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

class LiftToActivateListener implements View.OnHoverListener {
    private boolean mCachedClickableState;
    private final AccessibilityManager mAccessibilityManager;

    public LiftToActivateListener(Context context) {
        mAccessibilityManager = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        if (mAccessibilityManager.isEnabled()
                && mAccessibilityManager.isTouchExplorationEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    mCachedClickableState = view.isClickable();
                    view.setClickable(false);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    // The bounds are strict, so a lift exactly on a padding edge performs no
                    // click.
                    if (x > view.getPaddingLeft() && y > view.getPaddingTop() &&
                            x < (view.getWidth() - view.getPaddingRight()) &&
                            y < (view.getHeight() - view.getPaddingBottom())) {
                        view.performClick();
                    }
                    view.setClickable(mCachedClickableState);
                    break;
            }
        }
        view.onHoverEvent(event);
        return true;
    }
}
