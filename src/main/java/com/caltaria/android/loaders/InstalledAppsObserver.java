/*
 * Relays package install, removal, change and external-storage availability broadcasts to an
 * AppListLoader as content changes. The constructor registers the receiver twice on the loader's
 * context, once per filter, so it listens as soon as it is built. onReceive handles every
 * broadcast the same way by calling onContentChanged.
 */
package com.caltaria.android.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class InstalledAppsObserver extends BroadcastReceiver {
    private static final String TAG = "ADP_InstalledAppsObserver";
    private static final boolean DEBUG = true;
    
    private AppListLoader mLoader;
    
    public InstalledAppsObserver(AppListLoader loader) {
        mLoader = loader;
        
        // Register for package added, removed and changed events
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // The package actions carry a package: URI as their data, and a filter with no data scheme
        // does not match intents that have data, so without this line none of the three actions
        // would arrive.
        filter.addDataScheme("package");

        mLoader.getContext().registerReceiver(this, filter);
        
        // Register for events related to sdcard installation.
        IntentFilter sdFilter = new IntentFilter();
        // External-storage broadcasts carry no package URI, so they need a separate filter without
        // the data scheme.
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        mLoader.getContext().registerReceiver(this, sdFilter); 
    }

    @Override 
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) Log.i(TAG, "+++ The observer has detected an application change! Notifying Loader... +++");
        
        // Tell the loader about the change.
        mLoader.onContentChanged();
    }
}
