package com.zalnevik.testdpc.common;

import android.content.Context;

import androidx.preference.PreferenceFragment;

/**
 * Base of the settings and policy screens: a preference screen that says whether it is available.
 */
public abstract class BaseSearchablePolicyPreferenceFragment extends PreferenceFragment {

    public abstract boolean isAvailable(Context context);
}
