package com.caltaria.android.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.caltaria.android.services.Constants;

public class ProfileUtils {
    public static boolean isManagedProfile(Context context) {
        DevicePolicyManager manager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();

        // Managed profiles have the profile owner app as admin.
        if (manager.isProfileOwnerApp(packageName) || manager.isDeviceOwnerApp(packageName)) {
            return true;
        }

        return false;
    }

    public static boolean isPrimaryProfile(Context context) {
        return !isManagedProfile(context);
    }

    public static boolean isManagedProfileActive(Context context) {
        Intent intent = new Intent(Constants.ACTION_ACTIVATE_APP);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The text/plain type must match the data type in the registered filter, or nothing
        // resolves.
        intent.setType("text/plain");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isBatSignalInstalled(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("batsignal://primary"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void openUrlInPrimaryProfile(Context context, String url) {
        try {
            Uri uri = Uri.parse("batphone://primary");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Constants.CUSTOM_ACTION, Constants.ACTION_OPEN_URL);
            intent.putExtra(Constants.EXTRA_URL_TO_OPEN, url);
            // Any failure, such as no handler for the URI, is printed and swallowed, so the caller
            // gets no signal.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enableMailToCrossProfileComponent(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        enableMailToCrossProfileComponent(context, manager);
    }

    public static void enableMailToCrossProfileComponent(Context context, DevicePolicyManager manager) {
        // Application will support ACTION_SENDTO for the mailTo scheme in the managed profile.

        Uri mailTo = Uri.parse("mailto:support@company.example?subject=BatApps%20Support");
        String schemeMailTo = mailTo.getScheme();
        // The scheme-specific part holds the address and query, and is matched literally below, so
        // only SENDTO intents with that exact URI are forwarded.
        String schemeSpecificPartMailTo = mailTo.getSchemeSpecificPart();
        IntentFilter domainFilterMailTo = new IntentFilter(Intent.ACTION_SENDTO);
        try {
            domainFilterMailTo.addDataScheme(schemeMailTo);
            domainFilterMailTo.addDataSchemeSpecificPart(schemeSpecificPartMailTo, PatternMatcher.PATTERN_LITERAL);

            // FLAG_PARENT_CAN_ACCESS_MANAGED lets intents sent in the primary profile resolve to
            // handlers in the managed profile; a SecurityException from a non-owner is printed and
            // swallowed.
            manager.addCrossProfileIntentFilter(DeviceAdminReceiver.getComponentName(context), domainFilterMailTo, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void enableBatSignalCrossProfileComponent(Context context, DevicePolicyManager manager) {
        // ACTION_VIEW for the BatSignal Uri sent from the primary profile can resolve in the managed profile.

        IntentFilter domainFilterBatSignal = new IntentFilter();
        domainFilterBatSignal.addAction(Intent.ACTION_VIEW);
        domainFilterBatSignal.addDataScheme("batsignal");
        domainFilterBatSignal.addDataAuthority("primary", null);
        // Not wrapped in try, so a SecurityException when this app is not the owner reaches the
        // caller.
        manager.addCrossProfileIntentFilter(DeviceAdminReceiver.getComponentName(context), domainFilterBatSignal, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    }

    public static void configureSettingsCrossProfileIntent(Context context, DevicePolicyManager manager) {
        // Activate app intent sent from the managed profile can resolve in the primary profile.
        IntentFilter activateIntentFilter = new IntentFilter();
        activateIntentFilter.addAction(Constants.ACTION_ACTIVATE_APP);
        activateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType declares a checked exception; if it were thrown, the filter would be
            // registered without any data type.
            activateIntentFilter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) { }
        // FLAG_MANAGED_CAN_ACCESS_PARENT is the opposite direction to the other filters:
        // managed-profile intents resolve in the primary profile.
        manager.addCrossProfileIntentFilter(
                DeviceAdminReceiver.getComponentName(context), activateIntentFilter,
                DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
    }

    public static void torCrossProfileComponent(Context context) {

    }
}
