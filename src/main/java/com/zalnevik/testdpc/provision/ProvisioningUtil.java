/*
 * Gives the managed profile its display name from resources and then enables it, using this app's
 * admin component for both calls.
 */
package com.zalnevik.testdpc.provision;

import static com.zalnevik.testdpc.DeviceAdminReceiver.getComponentName;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.batapps.android.R;

/** A class handling routines performed during provisioning. */
public class ProvisioningUtil {

  public static void enableProfile(Context context) {
    DevicePolicyManager dpm =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName admin = getComponentName(context);
    dpm.setProfileName(admin, context.getString(R.string.profile_name));
    dpm.setProfileEnabled(admin);
  }
}
