/*
 * Builds the managed profile's settings screen from XML preferences and routes each preference key
 * to a device policy call, a navigation URI, a dialog or an intent sent to the primary profile.
 * onCreate starts the app-list loader. When loading finishes, the apps, messages and network
 * categories are enabled and an anonymous Firebase user is ensured, then the stored disguise
 * purchase status is fetched; its callbacks enable the disguise switch and hide the progress bar.
 * Turning on the disguise switch depends on mDidPurchaseDisguise. Without that flag, a dialog
 * leads through sign-in and billing to a fresh status fetch. The host activity must implement both
 * listener interfaces: onAttach enforces this and onDetach clears them.
 */
package com.caltaria.android.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.common.AppInfoArrayAdapter;
import com.zalnevik.testdpc.common.BaseSearchablePolicyPreferenceFragment;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltaria.android.R;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.loaders.AppEntry;
import com.caltaria.android.loaders.AppListLoader;
import com.caltaria.android.managers.PermissionsManager;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.managers.billing.IPurchaseListener;
import com.caltaria.android.services.Constants;
import com.caltaria.android.services.StatusService;
import com.caltaria.android.ui.UIUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own click, change, purchase-status and loader callback. Every preference
 * registered in onCreatePreferences therefore dispatches back into onPreferenceClick or
 * onPreferenceChange, which switch on the preference key.
 */
public class ManagedProfileSettingsFragment extends BaseSearchablePolicyPreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, PurchasesManager.IDisguiseCalcPurchaseListener,
                   LoaderManager.LoaderCallbacks<List<AppEntry>>{

    // The interface that handles navigation between settings screens.
    private ISettingsFragmentInteractionListener mNavigationListener;

    // The interface that updates the UI progress bit.
    private IProgressActivity mProgressInterface;

    // The tag used to identify the fragment.
    public static final String FRAGMENT_TAG = "ManagedProfileSettingsFragment";

    // The tag used to identify logs within this class.
    public static final String TAG = "ManagedSettingsFragment";

    // Firebase anonymous user authentication.
    private FirebaseAuth mFirebaseAuth;

    // Flags to track the purchase states in this session.
    private Boolean mDidPurchaseDisguise = false;
    /**
     * Set to true when a validated purchase starts a status re-fetch, and set back to false when
     * that re-fetch reports. While it is true, fetchPurchaseStatus does not start a second local
     * status fetch.
     */
    private boolean purchaseInProgress = false;

    // Preference Keys
    private static final String DISGUISE_AUTH_KEY = "disguise_calculator";
    /**
     * These keys must match the keys in the preference XML. findPreference returns null for a key
     * that is not in the hierarchy, which is why most lookups below check for null.
     */
    private static final String SHOW_SYSTEM_CAL_KEY = "system_calculator_settings";
    public static final String SESSION_TIMEOUT_KEY = "session_timeout";
    public static final String SCREEN_LOGOUT_KEY = "screen_logout";
    private static final String ENABLE_APPS_KEY = "enable_managed_apps";
    private static final String ENABLE_MESSAGES_KEY = "enable_managed_messages";
    public static final String CONTACTS_SEARCH_KEY = "cross_profile_contacts_search";
    public static final String CALLER_ID_KEY = "cross_profile_caller_id";
    public static final String BLUETOOTH_CONTACTS_KEY = "bluetooth_contact_sharing";
    public static final String STATUS_NOTIFICATION_KEY = "status_notification";
    private static final String CONFIGURE_NETWORK_KEY = "configure_network";
    private static final String ANONYMIZE_NETWORK_KEY = "anonymize_network";
    public static final String SELF_DESTRUCT_KEY = "self_destruct";
    public static final String UNINSTALL_KEY = "uninstall_settings";

    // App list section params.
    private static final int APPS_LOADER_ID = 1;
    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Admin component passed to every DevicePolicyManager setter and getter below. It is resolved
     * in onCreate, before any preference change can arrive.
     */
    private ComponentName mAdminComponentName;
    private String mParam1;
    private String mParam2;
    private DevicePolicyManager mDevicePolicyManager;
    public static final String SESSION_TIMEOUT_DISABLED_VALUE = "0";

    /**
     * Use this factory method to create a new instance of
     * the fragment using the provided parameters.
     *
     * @return A new instance of fragment ManagedProfileSettingsFragment.
     */

    public static ManagedProfileSettingsFragment newInstance(String param1, String param2) {
        // Values are passed through the arguments Bundle so the framework can restore them when it
        // recreates the fragment with the no-argument constructor.
        ManagedProfileSettingsFragment fragment = new ManagedProfileSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // Arguments are null when the fragment is created directly rather than through
        // newInstance. In that case both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // DeviceAdminReceiver and the policy service are looked up once here. getActivity is
        // non-null at this point because onAttach runs before onCreate.
        mAdminComponentName = DeviceAdminReceiver.getComponentName(getActivity());
        mDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        // Using Firebase to authenticate a anonymous user that must be checked before purchases.
        mFirebaseAuth = FirebaseAuth.getInstance();

        // This has the side effect of loading the app list.
        LoaderManager.getInstance((AppCompatActivity)getActivity()).initLoader(APPS_LOADER_ID, null,
                this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu before calling the base class, so the base class can add to or adjust
        // the same menu afterwards.
        inflater.inflate(R.menu.menu_scrolling, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<List<AppEntry>> onCreateLoader(int loaderId, Bundle args) {
        // onAttach has already set this by the time onCreate starts the loader. The null check
        // only matters after detach. The bar stays visible until onPurchaseStatusReceived or a
        // purchase failure hides it.
        if (mProgressInterface != null){
            mProgressInterface.updateProgressBarState(true);
        }
        // The loader is created with the activity, so enumeration follows the loader manager's
        // lifecycle rather than this callback.
        return new AppListLoader(getActivity());
    }

    /**
     * The loaded list itself is not read here. Load completion only serves as the signal to unlock
     * the sections and to begin the purchase check.
     */
    @Override
    public void onLoadFinished(Loader<List<AppEntry>> onLoadedListener, List<AppEntry> appList) {
        // Now that the apps are enumerated, we can actually enable the apps section.
        enableAppsPreference();

        // The purchase lookup needs a FirebaseUser. With no cached user, an anonymous sign-in runs
        // first. Its listener is bound to the activity, so the Tasks API drops the listener when
        // that activity stops.
        FirebaseUser currentUser = mFirebaseAuth.getCurrentUser();
        if(currentUser == null){
            this.mFirebaseAuth.signInAnonymously()
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Log.d(TAG, "signInAnonymously:success");
                                FirebaseUser user = mFirebaseAuth.getCurrentUser();
                                // After a successful sign-in, the new current user is passed on.
                                // This is the same path as when a user was already signed in.
                                fetchPurchaseStatus(user);
                            } else {
                                // If sign in fails, display a message to the user.
                                Log.w(TAG, "signInAnonymously:failure", task.getException());
                                Toast.makeText(getContext(), "Failed to create anonymous id",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else{
            fetchPurchaseStatus(currentUser);
        }
    }

    /**
     * Shows progress, then asks PurchasesManager for the locally stored disguise status with this
     * fragment as listener. The answer comes back through onFeatureStatusReceived and then
     * onPurchaseStatusReceived.
     */
    private void fetchPurchaseStatus(FirebaseUser user){
        if(mProgressInterface != null) {
            mProgressInterface.updateProgressBarState(true);
        }
        // Skipped while a post-purchase re-fetch is pending. The re-fetch's own listener reports
        // the result in that case.
        if (!purchaseInProgress){
            PurchasesManager.
                    getInstance(getContext()).
                    fetchLocalDisguiseFeaturePurchaseStatus(user, this);
        }
    }

    @Override
    public void onFeatureStatusReceived(boolean status) {
        // Both onPreferenceClick and onPreferenceChange read this flag to decide whether the
        // disguise switch may change.
        this.mDidPurchaseDisguise = status;
    }

    /**
     * Completion signal of the status fetch. The disguise switch is only enabled here, after the
     * purchase flag has been delivered.
     */
    @Override
    public void onPurchaseStatusReceived(PurchasesManager pm) {
        // Now that we've loaded all the data, we can enable the last section.
        enableCalcPreference();
        // Safe to dismiss loading screen.
        if(mProgressInterface != null) {
            mProgressInterface.updateProgressBarState(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AppEntry>> list) {
        // This is deliberately empty.
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the preference hierarchy. Every findPreference call below depends on it.
        addPreferencesFromResource(R.xml.managed_profile_settings_preferences);

        SwitchPreference disguisePreference =
                findPreference(DISGUISE_AUTH_KEY);
        // The icon is chosen from the persisted checked state, so the screen opens showing the
        // disguise that is currently recorded.
        if (disguisePreference.isChecked()) {
            disguisePreference.setIcon(R.mipmap.ic_launcher_calculator);
        } else {
            disguisePreference.setIcon(R.drawable.ic_launcher_gradient);
        }
        disguisePreference.setOnPreferenceClickListener(this);
        disguisePreference.setOnPreferenceChangeListener(this);
        // Sets up the system-calculator row. Its title depends on whether the system calculator
        // package is currently enabled.
        refreshCalPreferenceState();

        Preference appsPreference = findPreference(ENABLE_APPS_KEY);
        if (appsPreference != null){
            appsPreference.setIconSpaceReserved(false);
            appsPreference.setOnPreferenceClickListener(this);
        }

        Preference messagesPreference = findPreference(ENABLE_MESSAGES_KEY);
        if (messagesPreference != null){
            messagesPreference.setIconSpaceReserved(false);
            messagesPreference.setOnPreferenceClickListener(this);
        }

        Preference statusNotificationPreference = findPreference(STATUS_NOTIFICATION_KEY);
        if (statusNotificationPreference != null){
            statusNotificationPreference.setIconSpaceReserved(false);
            statusNotificationPreference.setOnPreferenceClickListener(this);
            statusNotificationPreference.setOnPreferenceChangeListener(this);
        }

        Preference screenLogoutPreference = findPreference(SCREEN_LOGOUT_KEY);
        if (screenLogoutPreference != null){
            screenLogoutPreference.setIconSpaceReserved(false);
            screenLogoutPreference.setOnPreferenceClickListener(this);
            screenLogoutPreference.setOnPreferenceChangeListener(this);
        }

        ListPreference sessionTimeoutPreference = findPreference(SESSION_TIMEOUT_KEY);
        // The dialog title reuses the summary format string with an empty argument in place of a
        // duration label.
        sessionTimeoutPreference.setDialogTitle(getString(R.string.session_timeout_summary, ""));

        if (sessionTimeoutPreference != null){
            // Fills the summary from the stored value before any change arrives. Later changes
            // refresh it through onPreferenceChange.
            refreshTimeoutPreferenceState(sessionTimeoutPreference);
            sessionTimeoutPreference.setIconSpaceReserved(false);
            sessionTimeoutPreference.setOnPreferenceClickListener(this);
            sessionTimeoutPreference.setOnPreferenceChangeListener(this);
        }

        // Both listeners are registered for the anonymize switch. Neither onPreferenceClick nor
        // onPreferenceChange has a case for its key, so both calls reach the default branch.
        Preference anonymizePreference = findPreference(ANONYMIZE_NETWORK_KEY);
        if (anonymizePreference != null){
            anonymizePreference.setOnPreferenceClickListener(this);
            anonymizePreference.setOnPreferenceChangeListener(this);
        }

        Preference networkPreference = findPreference(CONFIGURE_NETWORK_KEY);
        if (networkPreference != null){
            networkPreference.setIconSpaceReserved(false);
            networkPreference.setOnPreferenceClickListener(this);
        }

        // The three contact-sharing switches get only change listeners. Each change is written to
        // DevicePolicyManager and the switch is then re-read from the policy.
        Preference bluetoothPreference = this.findPreference(BLUETOOTH_CONTACTS_KEY);
        if (bluetoothPreference != null){
            bluetoothPreference.setIconSpaceReserved(false);
            bluetoothPreference.setOnPreferenceChangeListener(this);
        }

        Preference callerIdPreference = this.findPreference(CALLER_ID_KEY);
        if (callerIdPreference != null){
            callerIdPreference.setIconSpaceReserved(false);
            callerIdPreference.setOnPreferenceChangeListener(this);
        }


        Preference contactPreference = this.findPreference(CONTACTS_SEARCH_KEY);
        if (contactPreference != null){
            contactPreference.setIconSpaceReserved(false);
            contactPreference.setOnPreferenceChangeListener(this);
        }

        // Uninstall and self-destruct are action rows: only clicks matter, and they open dialogs
        // through UIUtils.
        Preference uninstallPreference = findPreference(UNINSTALL_KEY);
        if (uninstallPreference != null){
            uninstallPreference.setIconSpaceReserved(false);
            uninstallPreference.setOnPreferenceClickListener(this);
        }

        Preference selfDestructPreference = this.findPreference(SELF_DESTRUCT_KEY);
        if(selfDestructPreference != null){
            selfDestructPreference.setIconSpaceReserved(false);
            selfDestructPreference.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Unlocks the three categories after the app list has loaded. setShouldDisableView(false)
     * stops the rows from being drawn greyed out. A category key missing from the hierarchy is
     * simply skipped.
     */
    public void enableAppsPreference(){
        Preference appsCategory = this.findPreference("enable_managed_apps_category");
        if (appsCategory != null){
            appsCategory.setEnabled(true);
            appsCategory.setShouldDisableView(false);
        }
        Preference messagesCategory = this.findPreference("messages_and_contacts_category");
        if (messagesCategory != null){
            messagesCategory.setEnabled(true);
            messagesCategory.setShouldDisableView(false);
        }
        Preference networkCategory = this.findPreference("network_settings_category_key");
        if (networkCategory != null){
            networkCategory.setEnabled(true);
            networkCategory.setShouldDisableView(false);
        }
    }

    /**
     * Called after the status fetch finishes and after every purchase outcome: validated,
     * cancelled or failed.
     */
    public void enableCalcPreference(){
        Preference disguisePreference =
                this.findPreference(DISGUISE_AUTH_KEY);
        if (disguisePreference != null){
            disguisePreference.setEnabled(true);
            disguisePreference.setShouldDisableView(false);
        }
    }

    /**
     * Called at the start of performPurchase, so the switch cannot be toggled while billing is
     * running.
     */
    public void disableCalcPreference(){
        // Disable the disguise preference while a purchase is in progress.
        Preference disguisePreference =
                this.findPreference(DISGUISE_AUTH_KEY);
        if (disguisePreference != null){
            disguisePreference.setEnabled(false);
            disguisePreference.setShouldDisableView(true);
        }
    }

    /**
     * Finds the system calculator with an ACTION_MAIN intent in CATEGORY_APP_CALCULATOR.
     * MATCH_SYSTEM_ONLY limits the search to system packages, and MATCH_DISABLED_COMPONENTS still
     * finds a calculator that is switched off. The row title then offers the opposite of the
     * package's current state.
     */
    private void refreshCalPreferenceState() {
        Preference preference = this.findPreference(SHOW_SYSTEM_CAL_KEY);
        if (preference != null){
            Context context = this.getActivity();
            String displayText = "";
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
            ResolveInfo info =
                    context.getPackageManager().resolveActivity(intent,
                            PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DISABLED_COMPONENTS);
            if (info != null) {
                String pkgName = info.activityInfo.packageName;
                boolean enabled = true;
                // If the package lookup throws, enabled stays true and the title offers the
                // disable action.
                try {
                    ApplicationInfo calculatorAppInfo =
                            context.getPackageManager().getApplicationInfo(pkgName, 0);
                    enabled = calculatorAppInfo.enabled;
                } catch (PackageManager.NameNotFoundException exception) {
                    exception.printStackTrace();
                }
                preference.setIconSpaceReserved(false);
                String suggestedString;
                // Example: if the calculator's ApplicationInfo.enabled is false, suggestedString
                // is the enable_title text, which is formatted into system_calculator_title.
                if (enabled) {
                    suggestedString = context.getString(R.string.disable_title);
                } else {
                    suggestedString = context.getString(R.string.enable_title);
                }
                preference.setTitle(context.getString(R.string.system_calculator_title, suggestedString));
                displayText = suggestedString;
            } else {
                // When no system calculator resolves at all, the title falls back to the disable
                // wording.
                displayText = context.getString(R.string.disable_title);
                preference.setIconSpaceReserved(false);
            }
            preference.setTitle(
                    context.getString(
                            R.string.system_calculator_title, displayText));
            // Clicks reach the SHOW_SYSTEM_CAL_KEY case, which asks the primary profile to open
            // the calculator settings.
            preference.setOnPreferenceClickListener(this);
        }
    }

    /**
     * Passing null makes the two-argument version use the stored value instead of a pending one.
     */
    private void refreshTimeoutPreferenceState(ListPreference preference) {
        refreshTimeoutPreferenceState(preference, null);
    }

    /**
     * During onPreferenceChange the new value is not stored yet, so getEntry still returns the old
     * label. The loop maps the new entry value to the label at the same index. Example: with entry
     * values {"0","60"} and entries {"Off","1 minute"}, a newValue of "60" matches index 1, so
     * displayText becomes "1 minute".
     */
    private void refreshTimeoutPreferenceState(ListPreference preference, Object newValue) {
        CharSequence displayText = preference.getEntry();
        if (newValue != null) {
            CharSequence[] values = preference.getEntries();
            CharSequence[] keys = preference.getEntryValues();

            // Loops through the displayed and the actual values of preference to find a match.
            for (int i = 0; i < keys.length; i++) {
                if (newValue.equals(keys[i])) {
                    displayText = values[i].toString();
                    break;
                }
                else{
                    Log.e("ProfileSettingsFragment", "Entry not found");
                }
            }
        } else {
            // With no pending value, the stored value is compared against the first entry value
            // below.
            newValue = preference.getValue();
        }

        // Index 0 of the entry values is treated as the disabled choice. A null label also
        // produces the disabled summary instead of a formatted duration.
        if(newValue.equals(preference.getEntryValues()[0]) ||  displayText == null) {
            // If the value is "disabled", then not add any text that might confuse the user
            preference.setSummary(R.string.disabled_title);
        } else {
            // The resolved label is formatted into session_timeout_summary.
            preference.setSummary(getString(R.string.session_timeout_summary, displayText));
        }
    }

    /**
     * For a switch, androidx toggles the switch and runs onPreferenceChange before this click
     * listener. So isChecked here already reflects an accepted change. Returning true marks the
     * click handled. Returning false lets default click handling continue.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        switch(key) {
            case DISGUISE_AUTH_KEY:
                SwitchPreference disguiseAuthPreference = (SwitchPreference) preference;
                PackageManager pm = this.getActivity().getPackageManager();
                // The intent is only used to test whether a primary-profile handler resolves. It
                // is not started here.
                Intent intent = getCalculatorIntent(disguiseAuthPreference.isChecked());
                if (intent.resolveActivity(pm) == null) {
                    // No handler resolves, so the user is told the primary profile cannot be found
                    // and nothing else happens.
                    UIUtils.showPrimaryProfileNotFound(this.getActivity());
                } else if (!mDidPurchaseDisguise) {
                    // Reset the purchase switch until the purchase is complete.
                    disguiseAuthPreference.setChecked(false);
                    // The dialog starts the sign-in and billing path, which eventually enables the
                    // feature.
                    this.showPurchaseRequiredDialog(disguiseAuthPreference);
                } else {
                    // The feature is purchased and a handler exists. The change listener has
                    // already applied the new state, so nothing is left to do here.
                    return false;
                }
                break;
            case SHOW_SYSTEM_CAL_KEY:
                showSystemCalculatorSettings();
                break;
            case ENABLE_APPS_KEY:
                showEnableSystemAppsFragment();
                break;
            case ENABLE_MESSAGES_KEY:
                showMessagesFragment();
                break;
            case CONFIGURE_NETWORK_KEY:
                showTorFragment();
                break;
            case UNINSTALL_KEY:
                UIUtils.showUninstallProtectedProfile(this.getContext());
                break;
            case SELF_DESTRUCT_KEY:
                SwitchPreference disguiseAuthPref = findPreference(DISGUISE_AUTH_KEY);
                // Passes the current disguise state to the dialog, using false when the switch is
                // absent.
                UIUtils.showSelfDestructDialog(this.getActivity(), disguiseAuthPref != null ? disguiseAuthPref.isChecked() : false);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Swaps the icon and sends the matching disguise or undisguise action to the primary profile
     * through updateCalculatorState.
     */
    private void refreshDisguiseAuthPreference(SwitchPreference disguiseAuthPreference, boolean disguiseAuthState) {
        if (disguiseAuthState) {
            disguiseAuthPreference.setIcon(R.mipmap.ic_launcher_calculator);
            this.updateCalculatorState(true);
        } else {
            disguiseAuthPreference.setIcon(R.drawable.ic_launcher);
            this.updateCalculatorState(false);
        }
    }
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        switch(key) {
            case BLUETOOTH_CONTACTS_KEY:
                // The switches mean "enabled", but these DevicePolicyManager APIs take "disabled",
                // so each value is inverted on the way in and again when it is read back.
                boolean enableSharing = (boolean) newValue;
                mDevicePolicyManager.setBluetoothContactSharingDisabled(mAdminComponentName,
                        !enableSharing);
                reloadBluetoothContactSharing((SwitchPreference) preference);
                break;
            case SESSION_TIMEOUT_KEY:
                refreshTimeoutPreferenceState((ListPreference) preference, newValue);
                break;
            case SCREEN_LOGOUT_KEY:
                // Accepted and stored with no side effect in this class.
                break;
            case CALLER_ID_KEY:
                boolean showCallerId = (boolean) newValue;
                mDevicePolicyManager.setCrossProfileCallerIdDisabled(mAdminComponentName, !showCallerId);
                reloadCrossProfileCallerIdUi((SwitchPreference) preference);
                break;
            case STATUS_NOTIFICATION_KEY:
                // If the app's notifications are off, this first tries to grant POST_NOTIFICATIONS
                // through PermissionsManager. If the grant fails, the change is rejected.
                NotificationManager notifManager = getContext().getSystemService(NotificationManager.class);
                if(!notifManager.areNotificationsEnabled()) {
                    boolean success = PermissionsManager.getInstance().grantPermissions(this.getContext(), Manifest.permission.POST_NOTIFICATIONS);
                    Log.d(TAG, "Auto-granting " + Manifest.permission.POST_NOTIFICATIONS + ", success: " + success);
                    if(!success) {
                        Log.e(TAG, "Failed to auto grant permission to self: " + Manifest.permission.POST_NOTIFICATIONS);
                        return false;
                    }
                }
                boolean showStatusBar = (boolean) newValue;
                // The warning helper is only called when the switch is being turned off, because
                // of short-circuit evaluation. If it returns true, the change is rejected here and
                // the switch keeps its value.
                boolean displayErrorDialog = !showStatusBar && UIUtils.showStatusNotificationWarningDialog(getActivity(), (SwitchPreference) preference);
                if(displayErrorDialog) {
                    return false;
                }
                // Reached for any accepted change in either direction, so the service is started
                // whether the notification is being turned on or off.
                StatusService.startService(this.getActivity());
                break;
            case CONTACTS_SEARCH_KEY:
                boolean showSearch = (boolean) newValue;
                mDevicePolicyManager.setCrossProfileContactsSearchDisabled(
                        mAdminComponentName, !showSearch);
                reloadCrossProfileContactsSearchUi((SwitchPreference) preference);
                break;
            case DISGUISE_AUTH_KEY:
                // Change listeners run before the switch toggles, so the new state is the negation
                // of isChecked. Example: an unchecked switch leads to a call with true, which sets
                // the calculator icon and sends ACTION_DISGUISE. Before the purchase, the change
                // is rejected.
                if (mDidPurchaseDisguise) {
                    SwitchPreference disguiseAuthPreference = (SwitchPreference) preference;
                    refreshDisguiseAuthPreference(disguiseAuthPreference,
                    !disguiseAuthPreference.isChecked());
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
        return true;
    }

    /**
     * Forwards any URI to the host. It is a no-op once the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mNavigationListener != null) {
            mNavigationListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks either interface fails immediately with a
        // RuntimeException, so later code can rely on both references until onDetach.
        if (context instanceof ISettingsFragmentInteractionListener) {
            mNavigationListener = (ISettingsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof IProgressActivity) {
            mProgressInterface = (IProgressActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IProgressActivity");
        }
    }

    private Intent getCalculatorIntent(boolean addDisguise) {
        // A VIEW intent on the app's custom scheme. The CUSTOM_ACTION extra tells the receiving
        // screen whether to apply or remove the disguise.
        Intent refreshIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("batphone://primary"));
        if (addDisguise) {
            refreshIntent.putExtra(Constants.CUSTOM_ACTION,
                    Constants.ACTION_DISGUISE);
        } else {
            refreshIntent.putExtra(Constants.CUSTOM_ACTION,
                    Constants.ACTION_UNDISGUISE);
        }
        return refreshIntent;
    }

    /**
     * Sends the intent. If no activity handles it, the exception goes to Crashlytics and the user
     * sees the profile-not-found message instead of a crash.
     */
    private void updateCalculatorState(boolean addDisguise) {
        // Inform the UI via an implicit intent that a UI refresh is needed.
        Intent refreshIntent = getCalculatorIntent(addDisguise);
        try {
            startActivity(refreshIntent);
        } catch(ActivityNotFoundException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
            UIUtils.showPrimaryProfileNotFound(this.getActivity());
        }
    }

    private void showSystemCalculatorSettings() {
        // Ask the primary profile via an implicit intent to open the calculator settings.
        try{
            // Same scheme and URI as getCalculatorIntent, but the extra asks the receiver to open
            // the calculator settings.
            Intent systemCalculatorSettingsIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("batphone://primary"));
            systemCalculatorSettingsIntent.putExtra(Constants.CUSTOM_ACTION,
                    Constants.ACTION_SHOW_CALC_SETTINGS);
            this.startActivity(systemCalculatorSettingsIntent);
        } catch (ActivityNotFoundException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            exception.printStackTrace();
            UIUtils.showPrimaryProfileNotFound(this.getActivity());
        }
    }

    /**
     * Lists every package with MATCH_UNINSTALLED_PACKAGES, sorted by display name, and then lists
     * the installed packages with flags 0. System packages that appear only in the first list are
     * offered in a dialog. Choosing one calls enableSystemApp for that package.
     */
    private void showEnableSystemAppsPrompt() {
        final PackageManager pm = getActivity().getPackageManager();
        final List<String> disabledVisibleApps = new ArrayList<String>();
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);
        Collections.sort(list, new ApplicationInfo.DisplayNameComparator(pm));
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        Set<String> visibleApps = new HashSet<String>();
        for (ApplicationInfo ai : apps) {
            visibleApps.add(ai.packageName);
        }
        for (ApplicationInfo ai : list) {
            if (!visibleApps.contains(ai.packageName) && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                disabledVisibleApps.add(ai.packageName);
            }
        }
        if (disabledVisibleApps.isEmpty()) {
            Toast.makeText(getActivity(), R.string.no_disabled_system_apps,
                    Toast.LENGTH_SHORT).show();
        } else {
            AppInfoArrayAdapter adapter = new AppInfoArrayAdapter(getActivity(),
                    R.id.pkg_name, disabledVisibleApps, true);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(
                    getString(R.string.enable_managed_app_title)).setAdapter(adapter,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The adapter was built from disabledVisibleApps in the same order, so
                            // which indexes that list directly.
                            final String pkgName = disabledVisibleApps.get(which);
                            mDevicePolicyManager.enableSystemApp(mAdminComponentName, pkgName);
                        }
                    });
            builder.show();
        }
    }

    public void showEnableSystemAppsFragment() {
        // Navigation to the other screens goes through showFragment's URI rather than a fragment
        // transaction.
        showFragment("applications");
    }

    public void showMessagesFragment() {
        showFragment("messages");
    }

    public void showTorFragment() {
        // The tor module is delivered on demand, so install it before showing its screen.
        SplitInstallManager manager = SplitInstallManagerFactory.create(getContext());
        SplitInstallRequest request =
                SplitInstallRequest.newBuilder().addModule("tor").build();

        // If the module is already present, this navigates at once and registers no listener.
        if (manager.getInstalledModules().contains("tor")) {
            showFragment("tor");
            return;
        }
        // Success only means the request was accepted; the screen opens once the module is in.
        SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(SplitInstallSessionState state) {
                // Ignores updates for other modules and non-final states. Installed, failed and
                // canceled are terminal statuses. The listener removes itself on any of them, but
                // only navigates when the status is INSTALLED.
                if (state.moduleNames().contains("tor") && state.hasTerminalStatus()) {
                    manager.unregisterListener(this);
                    if (state.status() == SplitInstallSessionStatus.INSTALLED) {
                        showFragment("tor");
                    }
                }
            }
        };
        // The listener is registered before startInstall so no state update from the new session
        // is missed.
        manager.registerListener(listener);
        manager.startInstall(request)
                .addOnSuccessListener(sessionId -> {
                    Log.v(TAG, String.format("Install started: %s", sessionId));
                })
                .addOnFailureListener(exception -> {
                    // If the request itself is refused, no session updates will come, so the
                    // listener is removed here and the user is told.
                    manager.unregisterListener(listener);
                    Log.v(TAG, String.format("Install failed: %s", exception));
                    Toast.makeText(this.getActivity(),
                            "Failed to Install Module", Toast.LENGTH_LONG).show();
        });
    }

    public void showFragment(String fragmentName) {
        // Formats the name into the settings path. For example, "tor" becomes the segment after
        // settings/. The host's onFragmentInteraction decides what to show. Nothing happens after
        // detach.
        Uri link = Uri.parse(String.format("batphone://settings/%s", fragmentName));
        if(mNavigationListener != null){
            mNavigationListener.onFragmentInteraction(link);
        }
    }

    /**
     * A disabled switch is left untouched. Otherwise the switch shows the policy as
     * DevicePolicyManager reports it, not the value that was just requested.
     */
    private void reloadBluetoothContactSharing(SwitchPreference preference) {
        if (!preference.isEnabled()) {
            return;
        }
        boolean disabled =
                mDevicePolicyManager.getBluetoothContactSharingDisabled(mAdminComponentName);
        preference.setChecked(!disabled);
    }

    /**
     * Same read-back pattern as the Bluetooth switch, applied to caller-ID display across
     * profiles.
     */
    private void reloadCrossProfileCallerIdUi(SwitchPreference preference) {
        if (!preference.isEnabled()) {
            return;
        }
        boolean disabled =
                mDevicePolicyManager.getCrossProfileCallerIdDisabled(mAdminComponentName);
        preference.setChecked(!disabled);
    }

    /**
     * Same read-back pattern, applied to contact search across profiles.
     */
    private void reloadCrossProfileContactsSearchUi(SwitchPreference preference) {
        if (!preference.isEnabled()) {
            return;
        }
        boolean disabled =
                mDevicePolicyManager.getCrossProfileContactsSearchDisabled(mAdminComponentName);
        preference.setChecked(!disabled);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that complete after detach, such as sign-in, billing or loader
        // callbacks, do not call into the old activity. Every use of these fields checks for null
        // first.
        mNavigationListener = null;
        mProgressInterface = null;
    }

    @Override
    public boolean isAvailable(Context context) {
        // Always reports availability, so the searchable base class includes this screen in every
        // context.
        return true;
    }

    /**
     * Shows the purchase prompt. Analytics records when the dialog is shown, confirmed or
     * canceled. Confirming makes sure an anonymous Firebase user exists before performPurchase
     * runs. Canceling leaves the switch unchecked, as onPreferenceClick set it.
     */
    private void showPurchaseRequiredDialog(SwitchPreference disguiseAuthPreference) {
        AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity())
                .setIcon(R.mipmap.ic_launcher_calculator)
                .setTitle("Purchase Required")
                .setMessage("This feature requires a one time purchase." +
                            " When enabled it will convert the PIN screen to" +
                            " a fully functional calculator. Entering your PIN" +
                            " and holding down the '=' button will reveal your hidden apps.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsManager.getInstance().logDisguisePurchaseConfirmed();
                        FirebaseUser currentUser = mFirebaseAuth.getCurrentUser();
                        // Same sign-in fallback as in onLoadFinished. If sign-in fails, no
                        // purchase is attempted.
                        if (currentUser == null) {
                            mFirebaseAuth.signInAnonymously()
                                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            if (task.isSuccessful()) {
                                                // Sign in success, update UI with the signed-in user's information.
                                                Log.d(TAG, "signInAnonymously:success");
                                                FirebaseUser user = mFirebaseAuth.getCurrentUser();
                                                // The user is fetched again after sign-in because
                                                // the task result is not read directly.
                                                performPurchase(disguiseAuthPreference, user);
                                            } else {
                                                // If sign in fails, display a message to the user.
                                                Log.w(TAG, "signInAnonymously:failure", task.getException());
                                                Toast.makeText(getContext(), "Failed to create anonymous id",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                        } else {
                            performPurchase(disguiseAuthPreference, currentUser);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsManager.getInstance().logDisguisePurchaseCanceled();
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AnalyticsManager.getInstance().logDisguisePurchaseRequired();
            }
        });
        alertDialog.show();
    }

    private void performPurchase(SwitchPreference disguiseAuthPreference, FirebaseUser user){
        // Disables the switch first. Every listener outcome below re-enables it, so it cannot stay
        // locked after billing ends.
        this.disableCalcPreference();
        // Launch the billing flow.
        Activity activity = getActivity();

        IPurchaseListener listener = new IPurchaseListener() {
            @Override
            public void onWillValidatePurchase(Purchase purchase) {
                if (ManagedProfileSettingsFragment.this.mProgressInterface != null){
                    mProgressInterface.updateProgressBarState(true);
                }
            }
            @Override
            public void onPurchaseValidated(Purchase purchase) {
                AnalyticsManager.getInstance().logPurchaseItemSucceeded("feature.disguise.calculator");
                // On the first validated purchase this session, the status is re-fetched remotely.
                // purchaseInProgress holds off the local fetch path until that re-fetch reports
                // back.
                if (!mDidPurchaseDisguise){
                    purchaseInProgress = true;
                    PurchasesManager.
                            getInstance(getContext()).fetchPurchaseStatus(user,
                            new PurchasesManager.IDisguiseCalcPurchaseListener() {
                        @Override
                        public void onFeatureStatusReceived(boolean status) {
                            // Hides progress, shows "Purchase Complete", marks the feature as
                            // purchased and re-enables the switch. The user still has to toggle
                            // the switch to apply the disguise.
                            if (ManagedProfileSettingsFragment.this.mProgressInterface != null){
                                mProgressInterface.updateProgressBarState(false);
                                mProgressInterface.
                                        updateStatusBarWithAction("Purchase Complete");
                            }
                            mDidPurchaseDisguise = true;
                            enableCalcPreference();
                        }
                        @Override
                        public void onPurchaseStatusReceived(PurchasesManager pm) {
                            // Second callback of the re-fetch. It clears the in-progress flag so
                            // later local fetches run again.
                            purchaseInProgress = false;
                        }
                    }, null);
                } else {
                    // The feature was already purchased, so only the switch needs to be
                    // re-enabled.
                    enableCalcPreference();
                }


            }
            @Override
            public void onPurchaseCancelled() {
                // A cancelled purchase re-enables the switch and logs the cancellation. The
                // purchase flag stays unchanged.
                enableCalcPreference();
                AnalyticsManager.getInstance().logPurchaseItemCanceled("feature.disguise.calculator");
            }
            @Override
            public void onPurchaseFailed(String sku) {
                // Logs the failed item, re-enables the switch and hides the progress bar.
                AnalyticsManager.getInstance().logPurchaseItemFailed(sku);
                enableCalcPreference();
                if (mProgressInterface != null){
                    mProgressInterface.updateProgressBarState(false);
                }
            }
        };
        // Starts billing for the in-app item. Its id is the same string used in the analytics
        // calls above.
        PurchasesManager.getInstance(activity).purchaseItem(activity,
                "feature.disguise.calculator",
                BillingClient.SkuType.INAPP,
                null,
                listener);
    }
}
