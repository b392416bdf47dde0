/*
 * Pairs an ApplicationInfo with its label, which is resolved once through the PackageManager when
 * the entry is built, so sorting and display read the stored string instead of loading it again.
 */
package com.caltaria.android.loaders;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * One installed app as the AppListLoader reports it.
 */
public class AppEntry {
    private final ApplicationInfo mInfo;
    private final String mLabel;

    public AppEntry(ApplicationInfo info, PackageManager packageManager) {
        mInfo = info;
        mLabel = info.loadLabel(packageManager).toString();
    }

    public ApplicationInfo getApplicationInfo() {
        return mInfo;
    }

    public String getLabel() {
        return mLabel;
    }
}
