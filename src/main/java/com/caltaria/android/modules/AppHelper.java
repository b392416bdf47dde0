/*
 * Abstract base whose hooks all default to doing nothing, so a subclass overrides only the ones it
 * needs; getTorApps yields null and attachBaseContext returns its argument unchanged.
 */
package com.caltaria.android.modules;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

public abstract class AppHelper {

    public void onCreate(ContextWrapper context){};
    public void onConfigurationChanged(ContextWrapper context, Configuration cfg){};
    public void startTorIfEnabled(Context context){};
    public void stopTor(Context context){};
    public String getTorApps(Context context){ return null;};
    public Context attachBaseContext(Context base){ return base;}
}
