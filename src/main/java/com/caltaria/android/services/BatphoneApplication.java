package com.caltaria.android.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.caltaria.android.common.managers.AnalyticsManager;
import com.google.firebase.FirebaseApp;

/**
 * Holds the application context for code without one, starts Firebase and analytics, and registers
 * ProfileStateReceiver: profile added and removed broadcasts reach registered receivers only.
 */
public class BatphoneApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        FirebaseApp.initializeApp(this);
        AnalyticsManager.getInstance().init(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_MANAGED_PROFILE_ADDED);
        filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        registerReceiver(new ProfileStateReceiver(), filter);
    }
}
