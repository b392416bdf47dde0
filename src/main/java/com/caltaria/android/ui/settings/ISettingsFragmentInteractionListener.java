/*
 * Declares callbacks for passing a URI with extra parameters, and for reporting window focus
 * changes.
 */
package com.caltaria.android.ui.settings;

import android.net.Uri;

public interface ISettingsFragmentInteractionListener {
    void onFragmentInteraction(Uri uri, Object... params);
    void onWindowFocusChanged(boolean hasFocus);
}
