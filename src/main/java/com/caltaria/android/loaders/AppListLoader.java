/*
 * Loads the installed applications in the background as AppEntry objects sorted by label, and
 * caches the last list so it can be handed back again. onStartLoading returns the cached list at
 * once and creates the two observers if they are missing. It forces a load when there is no list
 * yet or a content change was flagged. deliverResult stores every list but forwards it only while
 * the loader is started. onReset cancels work, drops the cache and unregisters both observers, so
 * a later start creates new ones.
 */
package com.caltaria.android.loaders;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.loader.content.AsyncTaskLoader;

import com.caltaria.android.managers.PurchasesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads this profile's apps; each load also fills PurchasesManager's device app lists. While
 * started it watches installs and locale changes and reloads when they happen.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {
    private List<AppEntry> mApps;
    private InstalledAppsObserver mAppsObserver;
    private SystemLocaleObserver mLocaleObserver;

    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    public List<AppEntry> loadInBackground() {
        // Runs on the loader's worker thread before the app scan, so the device app lists are
        // refreshed on every load, reloads included.
        PurchasesManager.getInstance(getContext()).loadDeviceAppLists();

        PackageManager packageManager = getContext().getPackageManager();
        List<AppEntry> entries = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            entries.add(new AppEntry(info, packageManager));
        }
        // Case-insensitive order by label, so "apple" sorts before "Banana" even though 'B' comes
        // before 'a' in raw character order.
        entries.sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));
        return entries;
    }

    @Override
    public void deliverResult(List<AppEntry> apps) {
        // Cached even while stopped, so the next onStartLoading can hand it back without a new
        // scan.
        mApps = apps;
        if (isStarted()) {
            super.deliverResult(apps);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mApps != null) {
            deliverResult(mApps);
        }
        if (mAppsObserver == null) {
            mAppsObserver = new InstalledAppsObserver(this);
        }
        if (mLocaleObserver == null) {
            mLocaleObserver = new SystemLocaleObserver(this);
        }
        // takeContentChanged also clears the flag, so one flagged change causes one reload.
        if (takeContentChanged() || mApps == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any load in progress before the cache and observers are dropped.
        onStopLoading();
        mApps = null;
        if (mAppsObserver != null) {
            getContext().unregisterReceiver(mAppsObserver);
            mAppsObserver = null;
        }
        if (mLocaleObserver != null) {
            getContext().unregisterReceiver(mLocaleObserver);
            mLocaleObserver = null;
        }
    }
}
