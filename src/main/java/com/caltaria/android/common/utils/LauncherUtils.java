/*
 * Checks whether this app is the current HOME launcher and sends the user to pick one.
 * isMyAppLauncherDefault resolves the HOME intent and compares packages. setDefaultIfRequested
 * uses that check on an activity's launch intent: it clears the notification that launched the
 * activity and opens either the HOME chooser or the home settings screen.
 * resetPreferredLauncherAndOpenChooser enables FakeLauncherActivity just around sending a HOME
 * intent.
 */
package com.caltaria.android.common.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.os.BuildCompat;

import com.caltaria.android.common.CommonConstants;
import com.caltaria.android.common.ui.FakeLauncherActivity;

public class LauncherUtils {
    /**
     * Boolean extra; only a true value makes setDefaultIfRequested act.
     */
    public static final String EXTRA_SET_DEFAULT = "com.caltaria.android.ui.common.util.EXTRA_SET_DEFAULT";

    public static boolean isMyAppLauncherDefault(Context ctx) {
        final String packageName = ctx.getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY yields the preferred HOME handler, so when another launcher or the
        // system chooser resolves, the packages differ and the method returns false.
        ResolveInfo res = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = res.activityInfo.packageName;

        return packageName.equalsIgnoreCase(currentHomePackage);
    }

    public static void resetPreferredLauncherAndOpenChooser(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        ComponentName componentName = new ComponentName(ctx, FakeLauncherActivity.class);
        // Enabling the stub HOME activity adds a second HOME candidate before the HOME intent is
        // sent.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(selector);
        // Puts the stub back to its manifest default state right after the HOME intent has been
        // started.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    public static void setDefaultIfRequested(Activity activity) {
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null && extras.getBoolean(EXTRA_SET_DEFAULT)) {
            // -1 means no notification id was supplied, so nothing is cancelled.
            int notificationId = activity.getIntent().getIntExtra(CommonConstants.EXTRA_NOTIFICATION_ID, -1);
            if (notificationId != -1) {
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notificationId);
            }
            boolean isMyAppLauncherDefault = LauncherUtils.isMyAppLauncherDefault(activity);
            if (!isMyAppLauncherDefault) {
                // Pre-Q opens the HOME chooser, Q and later the home settings screen
                final Intent intent;
                // Both checks must report pre-Q for the chooser path; if either reports Q or
                // later, the home settings screen opens instead.
                if (!BuildCompat.isAtLeastQ() && Build.VERSION.SDK_INT < 29) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                } else {
                    intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                }
                activity.startActivity(intent);
            }
        }
    }
}
