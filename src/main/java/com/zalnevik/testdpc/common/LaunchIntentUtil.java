/*
 * Three keyed reads of a PersistableBundle: two boolean flags that default to false, and an
 * account name that is null when absent.
 */
package com.zalnevik.testdpc.common;

import android.os.PersistableBundle;

/** Reads the provisioning admin extras; every method accepts a missing bundle. */
public class LaunchIntentUtil {
    private static final String EXTRA_SYNCHRONOUS_AUTH = "is_setup_wizard";
    private static final String EXTRA_COSU = "is_cosu_launch";
    private static final String EXTRA_ADDED_ACCOUNT = "added_account_name";

    public static boolean isSynchronousAuthLaunch(PersistableBundle bundle) {
        return bundle != null && bundle.getBoolean(EXTRA_SYNCHRONOUS_AUTH, false);
    }

    public static boolean isCosuLaunch(PersistableBundle bundle) {
        return bundle != null && bundle.getBoolean(EXTRA_COSU, false);
    }

    public static String getAddedAccountName(PersistableBundle bundle) {
        // Null both for a missing bundle and for a missing key.
        return bundle == null ? null : bundle.getString(EXTRA_ADDED_ACCOUNT);
    }
}
