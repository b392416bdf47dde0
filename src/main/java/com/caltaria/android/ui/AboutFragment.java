/*
 * Shows the About screen as a searchable policy preference page built from the about_preferences
 * XML resource, and reports itself available whatever context it is given.
 */
package com.caltaria.android.ui;

import android.content.Context;
import android.os.Bundle;

import com.zalnevik.testdpc.common.BaseSearchablePolicyPreferenceFragment;
import com.caltaria.android.R;

/**
 * Fragment showing the About section.
 */
public class AboutFragment extends BaseSearchablePolicyPreferenceFragment {
    public static final String FRAGMENT_TAG = "AboutFragment";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.about_preferences);
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }
}
