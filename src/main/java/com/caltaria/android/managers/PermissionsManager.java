/*
 * Grants this app its own runtime permissions through the device policy service, acting as the
 * admin component of DeviceAdminReceiver. autoGrantRequestedPermissionsToSelf reads the
 * permissions the package requests from the package manager and keeps those whose base protection
 * level is dangerous. It then asks DevicePolicyManager to set each one to granted.
 * grantPermissions does the same for one named permission and returns the result. Both log every
 * outcome, and a failed grant does not stop the loop. getInstance creates the shared instance on
 * first use, and the class keeps no other state.
 */
package com.caltaria.android.managers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.Log;

import com.zalnevik.testdpc.DeviceAdminReceiver;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
    public static final String TAG = PermissionsManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused; the instance holds no fields, so
     * every call works only from the context passed in.
     */
    private static PermissionsManager instance = null;
    protected PermissionsManager() {
        // empty
    }
    public static PermissionsManager getInstance() {
        if(instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }


    /**
     * A false result for one permission is logged as an error, and the loop goes on to the next.
     * If the package lookup fails, the list is empty and no grant calls are made.
     */
    public void autoGrantRequestedPermissionsToSelf(Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        final String callingPackageName = context.getPackageName();
        final ComponentName admin = DeviceAdminReceiver.getComponentName(context);
        for (String permission : getRuntimePermissions(context.getPackageManager(),
                callingPackageName)) {
            boolean success = dpm.setPermissionGrantState(admin, callingPackageName,
                    permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            Log.d(TAG, "Auto-granting " + permission + ", success: " + success);
            if (!success) {
                Log.e(TAG, "Failed to auto grant permission to self: " + permission);
            }
        }
    }

    /**
     * Retrieves all runtime permissions for the app identified with packageName.
     */
    private List<String> getRuntimePermissions(PackageManager pm, String packageName) {
        List<String> permissionList = new ArrayList<String>();
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in; if the package
            // is not found, the empty list is returned at once.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve info about the package: "
                  + packageName, e);
            return permissionList;
        }
        // requestedPermissions can be null, for example when the package requests nothing, so that
        // case also ends in an empty list.
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String permission : packageInfo.requestedPermissions) {
                if (isRuntimePermission(pm, permission)) {
                    permissionList.add(permission);
                }
            }
        }
        return permissionList;
    }

    /**
     * Returns if the permission is a runtime permission or not.
     */
    private boolean isRuntimePermission(PackageManager pm, String permission) {
        try {
            final PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
            if (permissionInfo != null) {
                // Masking with PROTECTION_MASK_BASE removes the flag bits so that only the base
                // level is compared; a dangerous permission that also carries extra flags still
                // yields PROTECTION_DANGEROUS.
                final int basePermissionType =
                        permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                return basePermissionType == PermissionInfo.PROTECTION_DANGEROUS;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A permission the package manager does not know is logged and counted as not runtime,
            // so it is never granted.
            Log.i(TAG, "Could not retrieve info about the permission: "
                    + permission);
        }
        return false;
    }


    /**
     * Grants the given permission to this app through the device admin.
     * Returns whether the grant succeeded.
     */
    public boolean grantPermissions(Context context, String permission) {
        final String callingPackageName = context.getPackageName();
        // Builds the admin component directly from the receiver class, while
        // autoGrantRequestedPermissionsToSelf gets it from DeviceAdminReceiver.getComponentName.
        final ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        final boolean success = dpm.setPermissionGrantState(admin, callingPackageName,
                permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        Log.d(TAG, "Auto-granting " + permission + ", success: " + success);
        if (!success) {
            Log.e(TAG, "Failed to auto grant permission to self: " + permission);
        }
        return success;
    }
}
