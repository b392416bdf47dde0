/*
 * Runs the managed-profile session as a singleton: a session flag and an encrypted PIN in shared
 * preferences, a login that starts an activity through a custom URI, and a logout that locks the
 * profile down. Logout clears the flag, may hand anonymous contacts to another activity, then
 * through DevicePolicyManager cancels notifications, stops StatusService, turns off cross-profile
 * sharing, cancels the timeout alarm and hides launchable apps and the settings icon. The session
 * timeout is an exact alarm broadcasting ACTION_DISABLE to AlarmReceiver; its PendingIntent is
 * cached in a field that setSessionTimeoutAlarm and cancelSessionTimeoutAlarm share.
 */
package com.caltaria.android.managers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.services.AlarmReceiver;
import com.caltaria.android.services.AnonymousContactsProvider;
import com.caltaria.android.services.Constants;
import com.caltaria.android.services.ProfileStateReceiver;
import com.caltaria.android.services.StatusService;
import com.caltaria.android.ui.UIUtils;
import com.caltaria.android.ui.settings.ManagedProfileSettingsFragment;
import com.caltaria.android.utils.AppUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AuthManager {
    public final static String TAG = AuthManager.class.getSimpleName();

    private static AuthManager instance;

    /**
     * Wall-clock milliseconds set by startLogin and zeroed by logout.
     */
    private long sessionStartTime = 0;
    /**
     * Shared by setSessionTimeoutAlarm and cancelSessionTimeoutAlarm so a later cancel can target
     * the alarm set earlier.
     */
    private PendingIntent mSessionTimeoutPendingIntent = null;

    protected AuthManager() {

    }

    public static AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }

        return instance;
    }

    public boolean isSessionActive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                ProfileStateReceiver.PREFERENCES, Context.MODE_PRIVATE);
        // Returns false when the flag has never been written.
        return prefs.getBoolean(ProfileStateReceiver.MANAGED_PROFILE_SESSION_STATE,
                false);
    }

    public void setSessionActive(Context context, boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(
                ProfileStateReceiver.PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Written to the same preferences file and key that isSessionActive reads.
        editor.putBoolean(ProfileStateReceiver.MANAGED_PROFILE_SESSION_STATE, status);

        //noinspection ApplySharedPref
        editor.commit();
        editor.apply();
    }

    /**
     * checks the PIN against the stored one
     */
    public boolean validatePin(Context context, String pin) {
        SharedPreferences prefs = context.getSharedPreferences(
                ProfileStateReceiver.PREFERENCES, Context.MODE_PRIVATE);

        String hashedPin = prefs.getString(ProfileStateReceiver.MANAGED_PROFILE_PIN, null);

        // A missing or empty stored value means no PIN is set, so every input is rejected.
        if (hashedPin != null && !hashedPin.isEmpty()) {

            var result = ObfuscationManager.EncryptionResult.fromJsonString(hashedPin);
            byte[] utf8data = ObfuscationManager.getInstance().decrypt(result.iv, result.data);
            String pinToBeChecked = new String(utf8data, StandardCharsets.UTF_8);

            // An empty input is rejected even if it would match; pin must be non-null here, since
            // isEmpty is called on it.
            return (!pin.isEmpty() && pinToBeChecked.equals(pin));
        }

        return false;
    }

    public void relaunchServices(Context context) {
        //start service
        StatusService.startService(context);

        //start up Tor and other enabled services while profile active
        startTorIfEnabled(context);
    }

    public void setSessionTimeoutAlarm (Context context, SharedPreferences prefs) {
        String strSessionTimeoutInMin = prefs.getString(ManagedProfileSettingsFragment.SESSION_TIMEOUT_KEY,
                ManagedProfileSettingsFragment.SESSION_TIMEOUT_DISABLED_VALUE);

        // The disabled value means no alarm is set at all.
        if (!strSessionTimeoutInMin.equals(ManagedProfileSettingsFragment.SESSION_TIMEOUT_DISABLED_VALUE))
        {

            // The preference holds minutes as text: "15" gives now + 15 * 60 * 1000, that is
            // 900000 ms ahead. Text that is not a number throws NumberFormatException.
            Long sessionTimeoutMin = Long.parseLong(strSessionTimeoutInMin);

            getInstance().setSessionTimeoutAlarm(context,
                    System.currentTimeMillis() + sessionTimeoutMin * 60L * 1000L);
        }
    }

    public void login(Context context)
    {
        login(context, Constants.ACTION_NONE);
    }

    public void login(Context context, int postLoginAction) throws ActivityNotFoundException {
        /* This intent passes the ENABLE custom action
         * together with the action to run after login
         * */

        startLogin(context);

        // startLogin has already run, so the session is marked active before this launch is tried;
        // if nothing handles the URI, startActivity throws ActivityNotFoundException to the
        // caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("batphone://protected"));
        intent.putExtra(Constants.CUSTOM_ACTION, Constants.ACTION_ENABLE);
        intent.putExtra(Constants.EXTRA_POST_LOGIN_ACTION, postLoginAction);
        context.startActivity(intent);
    }

    public void startLogin(Context context)
    {
        sessionStartTime = System.currentTimeMillis();
        setSessionActive(context, true);
    }

    public void logout (final Context context) {

        logout (context, Constants.EXTRA_SOURCE_UNKNOWN);
    }

    public void logout (final Context context, String trigger)
    {

        // The session flag is cleared before the contacts handoff and the profile lockdown.
        sessionStartTime = 0;

        setSessionActive(context, false);

        var sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The contacts handoff runs only when the enable_messages preference is on.
        if (sharedPrefs.getBoolean("enable_messages", false))
        {
            var phoneNumbers = AnonymousContactsProvider.getAnonymousPhoneNumbers(context);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("batsignal://primary"));
            intent.putExtra(Constants.CUSTOM_ACTION, Constants.ACTION_SAVE_CONTACTS);
            // The phone numbers travel as a String array extra together with the save-contacts
            // action.
            intent.putExtra(Constants.EXTRA_CONTACTS_LIST, phoneNumbers.stream().toArray(String[]::new));
            // Needed because the context may not be an Activity, and starting an activity from
            // such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(intent);

            } catch (ActivityNotFoundException anfe) {
                // The failure is only logged, so logout still goes on to disable the profile.
                anfe.printStackTrace();//will fail gracefully


            }
        }

        ComponentName adminCN = DeviceAdminReceiver.getComponentName(context);

        //now do logout
        disableManagedProfile(context, trigger, adminCN);


    }

    private void disableManagedProfile (final Context context,
                                        final String trigger,
                                        final ComponentName adminCN) {
        DevicePolicyManager dpm =
                (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app posted before its service is stopped.
        notificationManager.cancelAll();

        StatusService.stopService(context);

        //disable bluetooth sharing access
        dpm.setBluetoothContactSharingDisabled(adminCN, true);

        //disable Caller ID cross-profile access
        dpm.setCrossProfileCallerIdDisabled(adminCN, true);

        //disable contact search cross-profile access
        dpm.setCrossProfileContactsSearchDisabled(adminCN, true);

        // Cancelled here so the timeout alarm cannot fire after the session has ended.
        cancelSessionTimeoutAlarm(context);

        // DONT_KILL_APP keeps this app's process alive when the settings icon is disabled, so
        // the log and the Tor stop below still run.
        hideApps(context, dpm, adminCN, PackageManager.DONT_KILL_APP);

        AnalyticsManager.getInstance().logSessionDeactivated(trigger);

        //stop the Tor service
        disableTor(context);

    }

    public void hideApps (Context context) {
        // Looks up the policy service and admin component itself and keeps the process alive, for
        // callers that only have a context.
        hideApps(
                context,
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE),
                DeviceAdminReceiver.getComponentName(context),
                PackageManager.DONT_KILL_APP);
    }

    private void hideApps (Context context,
                           DevicePolicyManager dpm,
                           ComponentName adminCN,
                           int killProcess) {

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> allLaunchable = AppUtils.getAllLauncherIntentResolversSorted(packageManager);

        // App stores are hidden first, before the general pass.
        hideVendingApps(allLaunchable, packageManager, dpm, adminCN, killProcess);

        var allAppsCopy = new ArrayList<String>();
        //get all launcher apps

        for (ResolveInfo resolveInfo : allLaunchable) {
            // A package with several launcher activities appears several times in the list, so the
            // copy keeps it from being hidden twice; packages already hidden are skipped.
            if (!allAppsCopy.contains(resolveInfo.activityInfo.packageName)
                    && !dpm.isApplicationHidden(adminCN, resolveInfo.activityInfo.packageName)) {
                allAppsCopy.add(resolveInfo.activityInfo.packageName);
                dpm.setApplicationHidden(adminCN, resolveInfo.activityInfo.packageName, true);
            }
        }



        //but hide the ui icon
        ComponentName cn = new ComponentName(context.getPackageName(), "com.caltaria.android.ui.settings.ProfileSettingsActivityIcon");
        // Disabling this launcher component removes the settings icon; killProcess decides whether
        // the app's process is stopped when the setting changes.
        packageManager.setComponentEnabledSetting(
                cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                killProcess);

    }

    private void hideVendingApps(List<ResolveInfo> allLaunchable, PackageManager packageManager, DevicePolicyManager dpm, ComponentName adminCN, int killProcess) {

        var popularAppStoresAllAppsCopy = new ArrayList<String>();

        allLaunchable = AppUtils.getAllLauncherIntentResolversSorted(packageManager);

        for (ResolveInfo resolveInfo : allLaunchable) {
            String packageName = resolveInfo.activityInfo.packageName;

            // The three store packages are matched ignoring case.
            boolean isAppStore = Constants.GOOGLE_PLAY_PACKAGE.equalsIgnoreCase(packageName)
                    || "com.amazon.venezia".equalsIgnoreCase(packageName)
                    || "com.sec.android.app.samsungapps".equalsIgnoreCase(packageName);

            // Each store package is hidden at most once and only when it is not hidden already.
            if (isAppStore
                    && !popularAppStoresAllAppsCopy.contains(packageName)
                    && !dpm.isApplicationHidden(adminCN, packageName)) {
                popularAppStoresAllAppsCopy.add(resolveInfo.activityInfo.packageName);
                dpm.setApplicationHidden(adminCN, resolveInfo.activityInfo.packageName, true);
            }
        }
    }

    public void setSessionTimeoutAlarm(Context context, long timeoutMs) {

        // Any earlier alarm is cancelled first, so at most one session timeout is pending.
        if (cancelSessionTimeoutAlarm(context)) {
            Log.v(TAG, "Canceled previous set timeout alarm");
        }

        Intent startIntent = new Intent();
        // AlarmReceiver is given ACTION_DISABLE when the alarm fires.
        startIntent.setClass(context, AlarmReceiver.class);
        startIntent.setAction(Constants.ACTION_DISABLE);

        // Request code 0 with the same class and action lets cancelSessionTimeoutAlarm find this
        // PendingIntent again with FLAG_NO_CREATE; FLAG_CANCEL_CURRENT replaces any earlier one.
        mSessionTimeoutPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                startIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // timeoutMs is an absolute wall-clock time, not a duration, because the alarm uses
        // RTC_WAKEUP; it wakes the device and fires even in idle mode.
        alarmMgr.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                timeoutMs,
                mSessionTimeoutPendingIntent);
    }

    public boolean cancelSessionTimeoutAlarm(Context context)  {

        // After a process restart the field is empty, so the alarm set earlier is looked up.
        if (mSessionTimeoutPendingIntent == null) {
            mSessionTimeoutPendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, AlarmReceiver.class).setAction(Constants.ACTION_DISABLE),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        }
        // Reports whether an alarm was set. The field is never cleared, so once set this keeps
        // returning true.
        boolean existingTimeout = (mSessionTimeoutPendingIntent != null);

        // With no cached or recovered PendingIntent, nothing is cancelled and false is returned.
        if (mSessionTimeoutPendingIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(mSessionTimeoutPendingIntent);
        }

        return existingTimeout;
    }

    public boolean cancelSelfDestructAlarm(Context context)  {

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The self-destruct alarm is cancelled whether or not self-destruct is enabled.
        alarmMgr.cancel(UIUtils.getSelfDestructPendingIntent(context));

        // Returns whether self-destruct was enabled before this call, and resets the setting when
        // it was.
        var isSelfDestructEnabled = UIUtils.isSelfDestructEnabled(context);
        if (isSelfDestructEnabled)
            UIUtils.resetSelfDestructEnabled(context);

        return isSelfDestructEnabled;
    }

    private void disableTor (Context context) {
    }

    public void startTorIfEnabled (Context context)
    {
    }
}
