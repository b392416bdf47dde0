/*
 * Static checks of this app's owner role and the platform level, plus a helper that stores a
 * device owner state string in the app's own application restrictions through DevicePolicyManager.
 * The helper reads, edits and writes back the whole bundle, so other restriction keys are kept.
 */
package com.zalnevik.testdpc.common;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

public class Util {
    private static final String KEY_PERSISTENT_DO_STATE = "persistent_device_owner_state";

    /** This app owns the managed profile it runs in. */
    public static boolean isManagedProfileOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Both must hold: being profile owner is not enough when the current user is not a managed
        // profile.
        return dpm.isProfileOwnerApp(context.getPackageName()) && userManager.isManagedProfile();
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Keeps the device owner state handed over at provisioning in this app's own restrictions. */
    public static void setPersistentDoStateWithApplicationRestriction(
            Context context, DevicePolicyManager dpm, ComponentName admin, String state) {
        // Read, modify, write: setting restrictions replaces the whole bundle, so the current one
        // is fetched first.
        Bundle restrictions = dpm.getApplicationRestrictions(admin, context.getPackageName());
        // A null state removes the key instead of storing a null value.
        if (state == null) {
            restrictions.remove(KEY_PERSISTENT_DO_STATE);
        } else {
            restrictions.putString(KEY_PERSISTENT_DO_STATE, state);
        }
        dpm.setApplicationRestrictions(admin, context.getPackageName(), restrictions);
    }
}
