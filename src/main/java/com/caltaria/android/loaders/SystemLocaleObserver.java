/*
 * Tells an AppListLoader to reload when the system locale changes. The constructor registers the
 * receiver on the loader's context right away, and each locale broadcast leads to onContentChanged
 * on the loader.
 */
package com.caltaria.android.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class SystemLocaleObserver extends BroadcastReceiver {
    private static final String TAG = "ADP_SystemLocaleObserver";
    private static final boolean DEBUG = true;
    
    private AppListLoader mLoader;
    
    public SystemLocaleObserver(AppListLoader loader) {
        mLoader = loader;
        
        // Register for events related to locale changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        mLoader.getContext().registerReceiver(this, filter);
    }

    /**
     * Only the locale action was registered, so every broadcast that reaches here is treated as a
     * locale change without checking the intent.
     */
    @Override public void onReceive(Context context, Intent intent) {
        if (DEBUG) Log.i(TAG, "+++ The observer has detected a locale change! Notifying Loader... +++");
        
        // Tell the loader about the change.
        mLoader.onContentChanged();
    }
}
