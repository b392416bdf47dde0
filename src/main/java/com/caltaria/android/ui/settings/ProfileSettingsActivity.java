/*
 * Hosts the settings fragments in one container using the framework fragment manager. The first
 * fragment is added without a back stack entry on first creation. Every later screen, from a
 * settings link or the About item, replaces it on the back stack so the home button can pop back.
 * Window focus changes are passed on to whichever of the three known fragment types is showing.
 * The snackbar used as a status bar is held in one field, so showing a new one dismisses the old
 * one.
 */
package com.caltaria.android.ui.settings;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.caltaria.android.R;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.services.Constants;
import com.caltaria.android.ui.AboutFragment;
import com.caltaria.android.ui.MessagesFragment;
import com.caltaria.android.ui.UIUtils;
import com.google.android.material.snackbar.Snackbar;

/**
 * The protected profile's settings. It shows ManagedProfileSettingsFragment, or the applications
 * screen for an ACTION_ACTIVATE_APP request, and the screens the settings links open.
 */
public class ProfileSettingsActivity extends AppCompatActivity
        implements ISettingsFragmentInteractionListener, IProgressActivity {
    private static final String TAG = "ProfileSettingsActivity";

    private Snackbar mSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);
        AnalyticsManager.getInstance().logSettingsShown(getIntent().getStringExtra("source"));

        // Skipped on recreation because the fragment manager restores the existing fragment, and
        // adding again would stack a duplicate in the container.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (Constants.ACTION_ACTIVATE_APP.equals(getIntent().getAction())) {
                // The package name extra may be absent, and then null is passed.
                fragment = ApplicationsFragment.newInstance(getIntent().getStringExtra(Constants.EXTRA_PACKAGENAME));
            } else {
                fragment = ManagedProfileSettingsFragment.newInstance(null, null);
            }
            // add rather than replace, with no back stack entry, so pressing back from here leaves
            // the activity.
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri, Object... params) {
        Fragment fragment;
        // Only the last path segment is matched, so any uri ending in "applications" or "messages"
        // works, and params are ignored.
        if ("applications".equals(uri.getLastPathSegment())) {
            fragment = ApplicationsFragment.newInstance();
        } else if ("messages".equals(uri.getLastPathSegment())) {
            fragment = MessagesFragment.newInstance();
        } else {
            // Unknown links are only logged and leave the current screen as it is.
            Log.w(TAG, String.format("No screen for '%s' in this build", uri));
            return;
        }
        showOnBackStack(fragment);
    }

    private void showOnBackStack(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the fragment now in the container gets the focus change, not the ones further down
        // the back stack.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof ManagedProfileSettingsFragment) {
            ((ManagedProfileSettingsFragment) fragment).onWindowFocusChanged(hasFocus);
        } else if (fragment instanceof ApplicationsFragment) {
            ((ApplicationsFragment) fragment).onWindowFocusChanged(hasFocus);
        } else if (fragment instanceof MessagesFragment) {
            ((MessagesFragment) fragment).onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_deactivate) {
            UIUtils.showDeactivateDialog(this);
            return true;
        } else if (id == R.id.action_about) {
            showOnBackStack(new AboutFragment());
            return true;
        } else if (id == android.R.id.home) {
            // Pops one entry, and on the first screen the back stack is empty, so nothing is
            // popped.
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void hideStatusBar() {
        // Clearing the field makes repeated calls harmless and lets showStatusBar start from no
        // snackbar.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    @Override
    public Snackbar showStatusBar(View messageLayout, String message, String btnCaption, int duration,
                                  int actionTextColor, View.OnClickListener actionClickListener) {
        hideStatusBar();
        // A null layout anchors the snackbar to the fragment container.
        View parent = messageLayout != null ? messageLayout : findViewById(R.id.container);
        mSnackbar = Snackbar.make(parent, message, duration).setAction(btnCaption, actionClickListener);
        // 0 keeps the theme's default action color.
        if (actionTextColor != 0) {
            mSnackbar.setActionTextColor(actionTextColor);
        }
        mSnackbar.show();
        return mSnackbar;
    }

    @Override
    public void updateStatusBarWithAction(String message) {
        // The OK button dismisses through hideStatusBar, so the held reference is cleared as well.
        showStatusBar(null, message, "OK", Snackbar.LENGTH_LONG, 0, view -> hideStatusBar());
    }

    @Override
    public void updateProgressBarState(boolean show) {
        // GONE rather than INVISIBLE, so the bar takes no space while hidden.
        findViewById(R.id.progress_bar).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
