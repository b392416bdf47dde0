/*
 * Runs one profile-management command per launch and then finishes without staying on screen.
 * onCreate reads a custom action string from the intent and dispatches it. The commands enable the
 * protected session, log out, swap the launcher icon between the calculator and PIN aliases, open
 * system settings screens, check or set the HOME app, or open a URL. Enabling needs a signed-in
 * Firebase user; it unhides apps through DevicePolicyManager, including purchase-unlocked ones,
 * applies cross-profile sharing preferences, starts StatusService and logs analytics. Only the
 * is-home request returns a result, through setResult before finish.
 */
package com.caltaria.android.crossprofile;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.FinalizeActivity;
import com.caltaria.android.R;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.common.models.AnalyticsEvents;
import com.caltaria.android.common.utils.LauncherUtils;
import com.caltaria.android.managers.AppsManager;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.models.PurchaseInfo;
import com.caltaria.android.services.Constants;
import com.caltaria.android.services.StatusService;
import com.caltaria.android.ui.settings.ManagedProfileSettingsFragment;
import com.caltaria.android.ui.settings.ProfileSettingsActivity;
import com.caltaria.android.utils.DebugUtils;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Map;

public class CrossProfileActivity extends Activity {
    /**
     * Log tag for the purchase-related messages below.
     */
    private static final String TAG = "CrossProfileActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable);

        // The policy manager and admin component are fetched for every action but are used only by
        // enableManagedProfile.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName componentName = DeviceAdminReceiver.getComponentName(this);

        // The command travels as a string extra, not as the intent action; a missing or unknown
        // value matches no branch, and the activity just finishes.
        String customAction = getIntent().getStringExtra(Constants.CUSTOM_ACTION);
        if (Constants.ACTION_ENABLE.equals(customAction)) {
            // Without a signed-in user, checkForProfile starts FinalizeActivity and this branch
            // does nothing more.
            if (checkForProfile()) {
                // ACTION_NONE is the default, so no screen opens after enabling unless the caller
                // asks for one.
                int postLoginAction = getIntent().getIntExtra(Constants.EXTRA_POST_LOGIN_ACTION,
                        Constants.ACTION_NONE);
                enableManagedProfile(devicePolicyManager, componentName, postLoginAction);
            }
        } else if (Constants.ACTION_DISABLE.equals(customAction)) {
            // The logout is credited to the notification source.
            AuthManager.getInstance().logout(this, Constants.EXTRA_SOURCE_NOTIFICATION);
        } else if (Constants.ACTION_DISGUISE.equals(customAction)) {
            enableCalculatorAuth();
        } else if (Constants.ACTION_UNDISGUISE.equals(customAction)) {
            disableCalculatorAuth();
        } else if (Constants.ACTION_SHOW_CALC_SETTINGS.equals(customAction)) {
            showSystemCalculatorSettings();
        } else if (Constants.ACTION_SHOW_MESSAGES_SETTINGS.equals(customAction)) {
            showSystemMessagesSettings();
        } else if (Constants.ACTION_SET_HOME.equals(customAction)) {
            setAsHome();
        } else if (Constants.ACTION_REQUEST_IS_HOME.equals(customAction)) {
            // The result is set before the finish below, so a caller using startActivityForResult
            // gets RESULT_OK only when this app is the default HOME.
            if (LauncherUtils.isMyAppLauncherDefault(this)) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        } else if (Constants.ACTION_GO_HOME_AND_SET_AS_DEFAULT.equals(customAction)) {
            Intent intent = new Intent(this, NexusLauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // This is the extra that LauncherUtils.setDefaultIfRequested checks; the launcher
            // opens excluded from recents.
            intent.putExtra(LauncherUtils.EXTRA_SET_DEFAULT, true);
            startActivity(intent);
        } else if (Constants.ACTION_OPEN_URL.equals(customAction)) {
            // A null or malformed URL, or no app able to view it, lands in the catch and is only
            // printed; the activity still finishes.
            try {
                String url = getIntent().getStringExtra(Constants.EXTRA_URL_TO_OPEN);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached by every branch, so this activity never remains open after handling its command.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only calls super; an intent delivered to a running instance is not dispatched, because
        // dispatch happens solely in onCreate.
        super.onNewIntent(intent);
    }

    /**
     * Activates the protected session. Apps are unhidden in three passes: apps that are always
     * available, apps unlocked by locally cached purchases, and pending purchases that turn active
     * after a refresh. StatusService is started once more at the end of whichever purchase branch
     * runs, after that branch's unhide calls.
     */
    private void enableManagedProfile(DevicePolicyManager devicePolicyManager, ComponentName componentName, int postLoginAction) {
        // The toast appears only when an armed self-destruct alarm was actually cancelled.
        if (AuthManager.getInstance().cancelSelfDestructAlarm(this))
            Toast.makeText(this, "Self Destruct Aborted", Toast.LENGTH_LONG).show();

        StatusService.startService(CrossProfileActivity.this, true);

        AuthManager.getInstance().startTorIfEnabled(this);

        // ensure the settings icon gets enabled
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(getPackageName(), "com.caltaria.android.ui.settings.ProfileSettingsActivityIcon"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Default, transparent default and free apps are unhidden unconditionally on every
        // activation.
        for (String packageName : AppsManager.getInstance(this).getDefaultAppsList()) {
            devicePolicyManager.setApplicationHidden(componentName, packageName, false);
        }
        for (String packageName : AppsManager.getInstance(this).getTransparentDefaultAppsPackageNames()) {
            devicePolicyManager.setApplicationHidden(componentName, packageName, false);
        }
        for (String packageName : AppsManager.getInstance(this).getFreeAppsList()) {
            devicePolicyManager.setApplicationHidden(componentName, packageName, false);
        }

        // Purchase-gated apps need the user's identity; without a user, only the unconditional
        // apps above are unhidden.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            PurchasesManager purchasesManager = PurchasesManager.getInstance(this);
            purchasesManager.fetchLocalAppSubscriptionPurchaseStatus(user,
                    new PurchasesManager.IAppSubscriptionPurchaseListener() {
                        @Override
                        public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> activePurchases, Map<String, PurchaseInfo> pendingPurchases) {
                            // take action based on the locally cached information
                            for (PurchaseInfo purchaseInfo : activePurchases.values()) {
                                // One purchase can cover several packages, and all of them are
                                // unhidden.
                                for (String packageName : purchaseInfo.getSubscriptionPackageNames()) {
                                    devicePolicyManager.setApplicationHidden(componentName, packageName, false);
                                    Log.v(TAG, String.format("Enabled '%s' based on offline purchase status", packageName));
                                }
                            }

                            // try to update the pending purchases, then enable the ones that became active
                            if (!pendingPurchases.isEmpty()) {
                                PurchasesManager.getInstance(CrossProfileActivity.this)
                                        .updatePurchaseStatus(pendingPurchases.values(), new PurchasesManager.IPurchaseStatusUpdateListener() {
                                            @Override
                                            public void onUpdatedPurchaseStatusReceived(Map<String, PurchaseInfo> updatedStates) {
                                                for (PurchaseInfo purchaseInfo : updatedStates.values()) {
                                                    // Only purchases that became active are unhidden;
                                                    // cancelled ones are logged at info level, and any
                                                    // other state is logged at error level with the item
                                                    // and its state.
                                                    if (purchaseInfo.isActive()) {
                                                        for (String packageName : purchaseInfo.getSubscriptionPackageNames()) {
                                                            devicePolicyManager.setApplicationHidden(componentName, packageName, false);
                                                        }
                                                    } else if (purchaseInfo.purchaseState == PurchaseInfo.STATUS.CANCELLED.getValue()) {
                                                        Log.i(TAG, "onUpdatedPurchaseStatusReceived returned cancelled items.");
                                                    } else {
                                                        Log.e(TAG, String.format("onUpdatedPurchaseStatusReceived returned item '%s' with status '%s'",
                                                                purchaseInfo, purchaseInfo.purchaseState));
                                                    }
                                                }
                                                // Runs once the whole updated map is processed; then
                                                // a full purchase status fetch starts, with null for
                                                // its two remaining arguments.
                                                StatusService.startService(CrossProfileActivity.this);
                                                PurchasesManager.getInstance(CrossProfileActivity.this)
                                                        .fetchPurchaseStatus(user, null, null);
                                            }
                                        });
                            } else {
                                // With nothing pending, the service starts right away from the
                                // cached result.
                                StatusService.startService(CrossProfileActivity.this);
                            }
                        }

                        @Override
                        public void onPurchaseStatusReceived(PurchasesManager purchasesManager) {
                            // do nothing
                        }
                    });
        } else {
            Log.v(TAG, "Unable to query app subscriptions because there is no user");
            StatusService.startService(CrossProfileActivity.this);
        }

        // The code here does not wait for the purchase callbacks above before applying
        // preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        AuthManager.getInstance().setSessionTimeoutAlarm(this, sp);
        // Each sharing feature is disabled unless its preference is true; for example, an unset
        // caller-id key leads to setCrossProfileCallerIdDisabled(componentName, true).
        devicePolicyManager.setBluetoothContactSharingDisabled(componentName,
                !sp.getBoolean(ManagedProfileSettingsFragment.BLUETOOTH_CONTACTS_KEY, false));
        devicePolicyManager.setCrossProfileCallerIdDisabled(componentName,
                !sp.getBoolean(ManagedProfileSettingsFragment.CALLER_ID_KEY, false));
        devicePolicyManager.setCrossProfileContactsSearchDisabled(componentName,
                !sp.getBoolean(ManagedProfileSettingsFragment.CONTACTS_SEARCH_KEY, false));

        DebugUtils.postNotification(this,
                getString(R.string.session_updated_notification_title),
                getString(R.string.session_activated_notification_text),
                true, false);
        AnalyticsManager.getInstance().logSessionActivated();

        // ACTION_SHOW_SETTINGS opens profile settings tagged with the auth-screen source;
        // ACTION_SHOW_APPS sends an implicit app-activation intent typed text/plain; any other
        // value opens nothing.
        if (postLoginAction == Constants.ACTION_SHOW_SETTINGS) {
            Intent profileSettingsIntent = new Intent(this, ProfileSettingsActivity.class);
            profileSettingsIntent.putExtra("source", AnalyticsEvents.Value.SOURCE_AUTH_SCREEN);
            startActivity(profileSettingsIntent);
        } else if (postLoginAction == Constants.ACTION_SHOW_APPS) {
            Intent appPicker = new Intent(Constants.ACTION_ACTIVATE_APP);
            appPicker.addCategory(Intent.CATEGORY_DEFAULT);
            appPicker.setType("text/plain");
            startActivity(appPicker);
        }
    }

    public void enableCalculatorAuth() {
        final PackageManager pm = getPackageManager();
        // Turning the calculator icon on before turning the PIN icon off keeps one of the two
        // launcher entries enabled between the two calls.
        pm.setComponentEnabledSetting(new ComponentName(this, "com.caltaria.android.ui.calculator.CalculatorActivityIcon"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, "com.caltaria.android.ui.PinAuthActivityIcon"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        AnalyticsManager.getInstance().logAppDisguised();
    }

    public void disableCalculatorAuth() {
        final PackageManager pm = getPackageManager();
        // Same swap in reverse: the PIN icon is enabled first, then the calculator icon is
        // disabled.
        pm.setComponentEnabledSetting(new ComponentName(this, "com.caltaria.android.ui.PinAuthActivityIcon"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, "com.caltaria.android.ui.calculator.CalculatorActivityIcon"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        AnalyticsManager.getInstance().logAppUndisguised();
    }

    private void showSystemCalculatorSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
        // MATCH_SYSTEM_ONLY with MATCH_DISABLED_COMPONENTS finds the preinstalled calculator even
        // when it is disabled, and ignores third-party ones.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DISABLED_COMPONENTS);
        if (resolveInfo != null) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI opens that app's system details page.
            Uri uri = Uri.fromParts("package", packageName, null);
            settingsIntent.setData(uri);
            startActivity(settingsIntent);
        } else {
            Toast.makeText(this, "There is no default calculator", Toast.LENGTH_LONG).show();
        }
        // Logged in both branches, even when no calculator was found and only the toast appeared.
        AnalyticsManager.getInstance().logCalculatorSettingsShown();
    }

    /**
     * Same lookup as showSystemCalculatorSettings for the messaging category, but it logs no
     * analytics event.
     */
    private void showSystemMessagesSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DISABLED_COMPONENTS);
        if (resolveInfo != null) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            settingsIntent.setData(uri);
            startActivity(settingsIntent);
        } else {
            Toast.makeText(this, "There is no default messages app", Toast.LENGTH_LONG).show();
        }
    }

    private void setAsHome() {
        // Opens the system home-app settings directly on every Android version, unlike
        // LauncherUtils.setDefaultIfRequested.
        startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
    }

    /**
     * Returns true when a Firebase user is signed in; otherwise it opens FinalizeActivity in a new
     * task and returns false, so the enable step is skipped.
     */
    private boolean checkForProfile() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Intent finalizeActivity = new Intent(this, FinalizeActivity.class);
            finalizeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(finalizeActivity);
            return false;
        }
        return true;
    }
}
