/*
 * Shows and manages the protected-apps settings screen as up to four preference categories:
 * installed, pending, suggested and other apps. The lists come from maps keyed by package name on
 * the shared PurchasesManager singleton, and this code edits those maps directly. Clicking an
 * available app adds it to an unlimited subscription, enables it as a free app, or opens a
 * purchase dialog. Enabling an app moves it into activeApps, unhides it through
 * DevicePolicyManager and rebuilds the screen. onStart asks for subscription status; the callback
 * redraws the lists, offers to validate pending purchases, and then handles any package passed to
 * newInstance.
 */
package com.caltaria.android.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.common.BaseSearchablePolicyPreferenceFragment;
import com.android.billingclient.api.Purchase;
import com.caltaria.android.R;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.managers.AppsManager;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.managers.billing.IPurchaseListener;
import com.caltaria.android.models.AppInfo;
import com.caltaria.android.models.PurchaseInfo;
import com.caltaria.android.services.Constants;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Registers itself in onStart as the IAppSubscriptionPurchaseListener, so subscription status
 * results arrive in onAppSubscriptionStatusReceived. The host activity must implement both
 * ISettingsFragmentInteractionListener and IProgressActivity, which onAttach enforces.
 */
public class ApplicationsFragment extends BaseSearchablePolicyPreferenceFragment
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, PurchasesManager.IAppSubscriptionPurchaseListener {
    public static final String TAG = "ApplicationsFragment";
    public static final String FRAGMENT_TAG = "ApplicationsFragment";
    /**
     * Keys that updateAppPreferenceScreen uses with findPreference to locate, create or remove
     * each category. They must match the keys passed to addNewPreferenceCategory, or a category
     * would be created a second time instead of reused.
     */
    public static final String INSTALLED_CATEGORY_KEY = "applications_installed_category";
    public static final String PENDING_CATEGORY_KEY = "applications_pending_category";
    public static final String SUGGESTED_CATEGORY_KEY = "applications_suggested_category";
    public static final String OTHERS_CATEGORY_KEY = "applications_others_category";

    /**
     * Both host references are cast from the context in onAttach and set back to null in onDetach.
     */
    private ISettingsFragmentInteractionListener mNavigationListener;
    private IProgressActivity mProgressInterface;
    /**
     * Shared singleton holding activeApps, pendingApps, suggestedApps and otherApps, each keyed by
     * package name. Moving an app between sections means removing it from one map and putting it
     * in another, then rebuilding the screen.
     */
    private PurchasesManager mPurchaseManager;

    private PackageManager mPackageManager;

    /**
     * App a purchase was started for, stored by purchaseItem and read when the purchase status
     * comes back. It is null for the unlimited-only dialog, and then enableApp only stops the
     * progress bar and shows the status text.
     */
    private AppInfo mPendingApp;
    /**
     * Package handed to newInstance, consumed by checkForPendingActivation once a dialog for it
     * can be shown.
     */
    protected String mPendingPackageToActivate;

    /**
     * Installed-apps click handler. It reads the AppInfo at the clicked position from the sorted
     * list the preference holds, not from the manager map. A click on this app's own package
     * closes the screen. Any other package is launched, and the launch is logged.
     */
    private final ApplicationsPreference.AppsClickListener mInstalledAppsClickListener = new ApplicationsPreference.AppsClickListener() {
        @Override
        public void onAppClick(ApplicationsPreference appsPreference, int appPosition) {
            List<AppInfo> installedApps = appsPreference.getAppsList();
            AppInfo appAtPosition = installedApps.get(appPosition);

            String appPackage = getActivity().getPackageName();
            // Entries with no package name are ignored entirely.
            if (appAtPosition.getPackageName() != null) {
                if (appAtPosition.getPackageName().equals(appPackage)) {
                    // Main app has been clicked so just close this activity
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                } else {
                    // Returns null for packages with no launchable activity; then nothing is
                    // logged or started.
                    Intent intent = mPackageManager.getLaunchIntentForPackage(appAtPosition.getPackageName());
                    if (intent != null) {
                        AnalyticsManager.getInstance().logAppLaunched(appAtPosition.getPackageName());
                        startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Pending apps take no action from the list. They leave pendingApps only through the
     * validation flow in onAppSubscriptionStatusReceived.
     */
    private final ApplicationsPreference.AppsClickListener mPendingAppsClickListener = new ApplicationsPreference.AppsClickListener() {
        @Override
        public void onAppClick(ApplicationsPreference appsPreference, int appPosition) {
        }
    };

    /**
     * Shared by the suggested and other lists. The checks run in a fixed order: an unlimited
     * subscription wins, then a free slot, then a purchase. For example, with no unlimited
     * subscription and a free slot left, the free-app dialog opens instead of the purchase dialog.
     */
    private final ApplicationsPreference.AppsClickListener mAvailableAppsClickListener = new ApplicationsPreference.AppsClickListener() {
        @Override
        public void onAppClick(ApplicationsPreference appsPreference, int appPosition) {
            List<AppInfo> otherApps = appsPreference.getAppsList();
            AppInfo appAtPosition = otherApps.get(appPosition);
            if (mPurchaseManager.hasUnlimitedSubscription()) {
                addAppToUnlimitedSubscription(appAtPosition, false);
            }
            else if (AppsManager.getInstance(getContext()).freeAppAvailable()) {
                showFreeAppsDialog(appAtPosition);
            }
            else {
                showPurchaseRequiredDialog(appAtPosition);
            }
        }
    };

    /**
     * Adds the package to the unlimited PurchaseInfo through an asynchronous update. On success
     * the app is enabled with no status text, so only the progress bar is cleared. On failure only
     * a toast is shown and no map changes.
     */
    private void addAppToUnlimitedSubscription(final AppInfo app, boolean showPurchaseConfirmDialog) {
        PurchaseInfo unlimited = mPurchaseManager.getUnlimitedPurchaseInfo();
        mPurchaseManager.addAppToSubscription(app.getPackageName(), unlimited, new PurchasesManager.IFirestoreUpdateListener() {
            @Override
            public void onUpdateCompleted(Boolean success) {
                if (success) {
                    enableApp(app, null);
                }
                else {
                    Toast.makeText(getActivity(), "Failed to Update Subscription", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Takes the app out of suggestedApps or otherApps depending on isSuggested, unhides it on the
     * device, refreshes its installed state and puts it into activeApps before redrawing. A null
     * app skips all of that, but the progress bar is still stopped and any status text shown,
     * which the unlimited purchase path relies on.
     */
    private void enableApp(AppInfo app, String statusText) {
        if (app != null) {
            if (app.isSuggested()) {
                mPurchaseManager.suggestedApps.remove(app.getPackageName());
            }
            else {
                mPurchaseManager.otherApps.remove(app.getPackageName());
            }
            // Unhides the package on the device before its AppInfo is refreshed and moved into
            // activeApps.
            enableSystemApp(app,false);
            app.updateInstalledState(mPackageManager, true);
            mPurchaseManager.activeApps.put(app.getPackageName(), app);
            // Redraws every section, since the app has left one list and joined another.
            updateAppPreferenceScreen(mPurchaseManager.activeApps,
                    mPurchaseManager.pendingApps,
                    mPurchaseManager.suggestedApps,
                    mPurchaseManager.otherApps);

            AnalyticsManager.getInstance().logSystemAppEnabled(app.getPackageName(), true);
        }
        if (mProgressInterface != null) {
            mProgressInterface.updateProgressBarState(false);
            if (statusText != null) {
                mProgressInterface.updateStatusBarWithAction(statusText);
            }
        }
    }


    /**
     * Uses this app's device admin component. enableSystemApp runs only for system packages;
     * setApplicationHidden(false) runs for every app. These DevicePolicyManager calls need the
     * admin to be a device or profile owner; the platform throws SecurityException otherwise. If
     * the fragment is detached, nothing happens.
     */
    private void enableSystemApp(AppInfo appInfo, boolean showToast) {
        Activity activity = getActivity();
        if (activity != null) {
            ComponentName admin = DeviceAdminReceiver.getComponentName(activity);
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (appInfo.isSystem()) {
                devicePolicyManager.enableSystemApp(admin, appInfo.getPackageName());
            }
            devicePolicyManager.setApplicationHidden(admin, appInfo.getPackageName(), false);
            if (showToast) {
                Toast.makeText(
                        getActivity(),
                        getActivity()
                                .getString(
                                        R.string.enable_system_apps_by_package_name_success_msg,
                                        appInfo.getPackageName()),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }


    public ApplicationsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ApplicationsFragment.
     */
    public static ApplicationsFragment newInstance() {
        return new ApplicationsFragment();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ApplicationsFragment.
     */
    public static ApplicationsFragment newInstance(String packageToAdd) {
        // A null package leaves the field null, so checkForPendingActivation does nothing.
        ApplicationsFragment fragment = new ApplicationsFragment();
        if (packageToAdd != null) {
            fragment.mPendingPackageToActivate = packageToAdd;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The singleton and package manager are needed by the click listeners and by every screen
        // rebuild.
        mPurchaseManager = PurchasesManager.getInstance(getContext());
        mPackageManager = getContext().getPackageManager();

        // The screen is drawn here only if all four maps already exist. Otherwise the lists first
        // appear when the status callback from onStart arrives.
        if (mPurchaseManager.activeApps != null &&
                mPurchaseManager.pendingApps != null &&
                mPurchaseManager.suggestedApps != null &&
                mPurchaseManager.otherApps != null) {
            updateAppPreferenceScreen(mPurchaseManager.activeApps,
                    mPurchaseManager.pendingApps,
                    mPurchaseManager.suggestedApps,
                    mPurchaseManager.otherApps);
        }
        AnalyticsManager.getInstance().logApplicationsSettingsShown();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen queries the subscription status again.
        // With no signed-in user nothing is queried, and the pending package from newInstance is
        // not handled on this start.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            PurchasesManager.getInstance(getContext()).fetchLocalAppSubscriptionPurchaseStatus(user, this);
        }
        else {
            Log.v(TAG, "Unable to query app subscriptions because there is no user");
        }
    }

    /**
     * Status callback for the onStart query. If purchases are pending, an indefinite snackbar with
     * a Validate action is shown and the lists are not redrawn yet. Otherwise the lists are
     * redrawn at once. Either way checkForPendingActivation runs last, after the maps reflect the
     * latest status.
     */
    @Override
    public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> active, final Map<String, PurchaseInfo> pending) {
        if (!pending.isEmpty()) {
            // Cast again from the current activity rather than using mProgressInterface.
            IProgressActivity progressInterface = (IProgressActivity) getActivity();
            progressInterface.showStatusBar(null,
                    "Subscription Validation Required",
                    "Validate",
                    Snackbar.LENGTH_INDEFINITE,
                    0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looked up again at click time and checked for null, because the
                            // click can come long after the snackbar was shown.
                            IProgressActivity progressInterface = (IProgressActivity)getActivity();
                            if (progressInterface != null) {
                                progressInterface.updateProgressBarState(true);
                            }
                            // Three steps run in a chain. updatePurchaseStatus revalidates the
                            // pending purchases and returns the updated ones. fetchPurchaseStatus
                            // then returns fresh active and pending maps. Finally each updated
                            // purchase's packages are moved out of pendingApps. The inner active
                            // and pending parameters shadow the outer ones.
                            mPurchaseManager.updatePurchaseStatus(pending.values(), new PurchasesManager.IPurchaseStatusUpdateListener() {
                                @Override
                                public void onUpdatedPurchaseStatusReceived(final Map<String, PurchaseInfo> updated) {
                                    mPurchaseManager.fetchPurchaseStatus(null, new PurchasesManager.IAppSubscriptionPurchaseListener() {
                                        @Override
                                        public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> active, Map<String, PurchaseInfo> pending) {
                                            Context context = getContext();
                                            // If the fragment is no longer attached, the callback
                                            // returns before any map changes.
                                            if (context == null)
                                                return;
                                            DevicePolicyManager devicePolicyManager =
                                                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                            ComponentName admin = DeviceAdminReceiver.getComponentName(context);
                                            // Example: updated holds product P with isActive()
                                            // true, and active maps P to packages a and b. If a is
                                            // in pendingApps it is unhidden and moved to
                                            // activeApps; if b is not in pendingApps it is only
                                            // logged.
                                            for (PurchaseInfo info : updated.values()) {
                                                // Looks up the matching active purchase by product
                                                // id to get its package list. A product missing from
                                                // active leaves its packages in pendingApps.
                                                PurchaseInfo activeInfo = active.get(info.productId);
                                                    if (activeInfo != null) {
                                                        for (String packageName : activeInfo.getSubscriptionPackageNames()) {
                                                            AppInfo app = mPurchaseManager.pendingApps.remove(packageName);
                                                            if (app != null) {
                                                                // Unhides the package whatever happens next, even
                                                                // when it goes back to suggested or other.
                                                                devicePolicyManager.setApplicationHidden(admin, app.getPackageName(), false);
                                                                // The destination depends on isActive() of the
                                                                // updated purchase, not of the entry found in
                                                                // active.
                                                                if (info.isActive()) {
                                                                    mPurchaseManager.activeApps.put(app.getPackageName(), app);
                                                                } else if (app.isSuggested()) {
                                                                    mPurchaseManager.suggestedApps.put(app.getPackageName(), app);
                                                                } else {
                                                                    mPurchaseManager.otherApps.put(app.getPackageName(), app);
                                                                }
                                                            }
                                                            else {
                                                                Log.v(TAG, String.format("onAppSubscriptionStatusReceived() called with '%s' but it was not found in the pendingApps map", info));
                                                            }
                                                        }
                                                    }
                                            }
                                            // One redraw after all moves, rather than one per
                                            // package.
                                            updateAppPreferenceScreen(mPurchaseManager.activeApps,
                                                    mPurchaseManager.pendingApps,
                                                    mPurchaseManager.suggestedApps,
                                                    mPurchaseManager.otherApps);
                                            // Clears the spinner started when Validate was
                                            // pressed.
                                            progressInterface.updateProgressBarState(false);
                                        }
                                        @Override
                                        public void onPurchaseStatusReceived(PurchasesManager purchaseManager) {

                                        }
                                    });
                                }
                            });
                        }
                    });
        }
        else {
            // With no pending purchases the current maps are shown as they are.
            updateAppPreferenceScreen(mPurchaseManager.activeApps, mPurchaseManager.pendingApps, mPurchaseManager.suggestedApps, mPurchaseManager.otherApps);
        }
        checkForPendingActivation();
    }
    /**
     * Handles the package given to newInstance. The own package or a free app opens the unlimited
     * dialog. Any other package opens the single-purchase dialog, but only once it is found in
     * otherApps or suggestedApps. The field is cleared only when a dialog is shown, so a package
     * not yet in either is retried on the next status callback.
     */
    protected void checkForPendingActivation() {
        if (mPendingPackageToActivate != null) {
            Activity activity = getActivity();
            if (activity != null) {
                if (mPendingPackageToActivate.equalsIgnoreCase(activity.getPackageName()) ||
                        AppsManager.getInstance(activity).isFreeApp(mPendingPackageToActivate)) {
                    showPurchaseUnlimitedDialog(activity);
                    mPendingPackageToActivate = null;
                }
                else {
                    // otherApps is checked before suggestedApps.
                    AppInfo appInfo = mPurchaseManager.otherApps.get(mPendingPackageToActivate);
                    if (appInfo == null) {
                        appInfo = mPurchaseManager.suggestedApps.get(mPendingPackageToActivate);
                    }
                    if (appInfo != null) {
                        showPurchaseRequiredDialog(appInfo);
                        mPendingPackageToActivate = null;
                    }
                }
            }
        }
    }

    /**
     * True while a package from newInstance is still waiting for its dialog.
     */
    private boolean hasPendingActivation() {
        return mPendingPackageToActivate != null;
    }

    /**
     * Inflates the static category layout from XML. mPackageManager is also set in onCreate from
     * the same context.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // platform
        addPreferencesFromResource(R.xml.applications_preferences);

        // custom
        mPackageManager = getContext().getPackageManager();
    }

    /**
     * Copies each map's values into a new list, so the sorting done later never touches the
     * manager's maps. All four maps must be non-null here.
     */
    private void updateAppPreferenceScreen(Map<String, AppInfo> installedAppsMap, Map<String, AppInfo> pendingAppsMap, Map<String, AppInfo> suggestedAppsMap,  Map<String, AppInfo> otherAppsMap) {
        updateAppPreferenceScreen(new ArrayList<>(installedAppsMap.values()),
                new ArrayList<>(pendingAppsMap.values()),
                new ArrayList<>(suggestedAppsMap.values()),
                new ArrayList<>(otherAppsMap.values()));
    }

    /**
     * A null list leaves its section untouched. An empty list removes its category and preference.
     * A non-empty list creates the section if it is missing, sorts the list and hands it over. The
     * orders 0 to 3 keep installed, pending, suggested and other in that sequence. Calls made
     * while the fragment is not added are ignored, since status callbacks can arrive after detach.
     */
    private void updateAppPreferenceScreen(List<AppInfo> installedAppsList, List<AppInfo> pendingAppsList, List<AppInfo> suggestedAppsList, List<AppInfo> otherAppsList) {
        if (!isAdded()) {
            return;
        }
        PreferenceScreen root = getPreferenceScreen();
        if (installedAppsList != null) {
            PreferenceCategory installedAppsCategory = findPreference(INSTALLED_CATEGORY_KEY);
            ApplicationsPreference installedAppsPreference = findPreference(ApplicationsPreference.INSTALLED_APPLICATIONS_KEY);
            // Removal happens only if the category exists. Afterwards findPreference returns null,
            // so a later non-empty list rebuilds the section through addNewPreferenceCategory.
            if (installedAppsList.size() == 0) {
                // remove the category and the preference
                if (installedAppsCategory != null) {
                    installedAppsCategory.removePreference(installedAppsPreference);
                    root.removePreference(installedAppsCategory);
                }
            } else {
                // Creation is keyed on the preference, not the category, because the preference is
                // what receives the list.
                if (installedAppsPreference == null) {
                    installedAppsPreference = addNewPreferenceCategory(0, getString(R.string.installed_applications), INSTALLED_CATEGORY_KEY, ApplicationsPreference.INSTALLED_APPLICATIONS_KEY);
                }
                // Sorts in AppInfo's natural order, which AppInfo must provide by being
                // Comparable.
                Collections.sort(installedAppsList);

                // Only the installed list reads the anonymize_network setting from default shared
                // preferences, with false when it is unset; the other lists pass false. Every list
                // passes true as the third argument.
                installedAppsPreference.setAppsList(
                        installedAppsList, PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("anonymize_network",
                                        false),
                        true,
                        mInstalledAppsClickListener);
            }
        }

        if (pendingAppsList != null) {
            PreferenceCategory pendingAppsCategory = findPreference(PENDING_CATEGORY_KEY);
            ApplicationsPreference pendingAppsPreference = findPreference(ApplicationsPreference.PENDING_APPLICATIONS_KEY);
            if (pendingAppsList.size() == 0) {
                // remove the category and the preference
                if (pendingAppsCategory != null) {
                    pendingAppsCategory.removePreference(pendingAppsPreference);
                    root.removePreference(pendingAppsCategory);
                }
            } else {
                if (pendingAppsPreference == null) {
                    pendingAppsPreference = addNewPreferenceCategory(1, getString(R.string.pending_applications), PENDING_CATEGORY_KEY, ApplicationsPreference.PENDING_APPLICATIONS_KEY);
                }
                Collections.sort(pendingAppsList);
                pendingAppsPreference.setAppsList(
                        pendingAppsList, false, true, mPendingAppsClickListener);
            }
        }
        // Example: an empty suggested list titles the last section available_applications; a
        // non-empty or null suggested list uses other_available_applications.
        int otherApplicationsTitle;
        if (suggestedAppsList != null) {
            PreferenceCategory suggestedAppsCategory = findPreference(SUGGESTED_CATEGORY_KEY);
            ApplicationsPreference suggestedAppsPreference = findPreference(ApplicationsPreference.SUGGESTED_APPLICATIONS_KEY);
            if (suggestedAppsList.size() == 0) {
                otherApplicationsTitle = R.string.available_applications;
                // remove the category and the preference
                if (suggestedAppsCategory != null) {
                    suggestedAppsCategory.removePreference(suggestedAppsPreference);
                    root.removePreference(suggestedAppsCategory);
                }
            } else {
                if (suggestedAppsPreference == null) {
                    suggestedAppsPreference = addNewPreferenceCategory(2, getString(R.string.suggested_applications), SUGGESTED_CATEGORY_KEY, ApplicationsPreference.SUGGESTED_APPLICATIONS_KEY);
                }
                Collections.sort(suggestedAppsList);
                suggestedAppsPreference.setAppsList(
                        suggestedAppsList, false, true, mAvailableAppsClickListener);
                otherApplicationsTitle = R.string.other_available_applications;
            }
        }
        else {
            otherApplicationsTitle = R.string.other_available_applications;
        }

        if (otherAppsList != null) {
            PreferenceCategory otherAppsCategory = findPreference(OTHERS_CATEGORY_KEY);
            ApplicationsPreference otherAppsPreference = findPreference(ApplicationsPreference.OTHER_APPLICATIONS_KEY);
            if (otherAppsList.size() == 0) {
                // remove the category and the preference
                if (otherAppsCategory != null) {
                    otherAppsCategory.removePreference(otherAppsPreference);
                    root.removePreference(otherAppsCategory);
                }
            } else {
                if (otherAppsPreference == null) {
                    otherAppsPreference = addNewPreferenceCategory(3, getString(otherApplicationsTitle), OTHERS_CATEGORY_KEY, ApplicationsPreference.OTHER_APPLICATIONS_KEY);
                }
                else {
                    // An existing category is retitled here, so the heading follows changes in the
                    // suggested list. This expects the category to be present whenever its
                    // preference is found, which holds because addNewPreferenceCategory creates
                    // the two together.
                    otherAppsCategory.setTitle(otherApplicationsTitle);
                }
                Collections.sort(otherAppsList);
                otherAppsPreference.setAppsList(
                        otherAppsList, false, true, mAvailableAppsClickListener);
            }
        }
    }


    /**
     * Builds a category with the given title, key and order, with no icon space reserved, and puts
     * one new ApplicationsPreference inside it. The category is attached to the screen before the
     * child is added, because androidx preference groups must be in the hierarchy before they take
     * children.
     */
    private ApplicationsPreference addNewPreferenceCategory(int order, String title, String preferenceCategoryKey, String preferenceKey) {
        PreferenceScreen addTo = getPreferenceScreen();
        PreferenceCategory preferenceCategory = new PreferenceCategory(addTo.getContext());
        preferenceCategory.setTitle(title);
        preferenceCategory.setKey(preferenceCategoryKey);
        preferenceCategory.setOrder(order);
        preferenceCategory.setIconSpaceReserved(false);
        addTo.addPreference(preferenceCategory);

        ApplicationsPreference applicationsPreference = new ApplicationsPreference(addTo.getContext());
        applicationsPreference.setKey(preferenceKey);
        preferenceCategory.addPreference(applicationsPreference);

        return applicationsPreference;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the base class view unchanged.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        // Adds nothing to the base resume; the lists are refreshed from the onStart status query
        // instead.
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // No key is matched, so false is returned and the click is left to default handling.
        boolean handled = false;
        switch (preference.getKey()) {
        }
        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // No key is matched, so false is returned for every change.
        boolean handled = false;
        switch (preference.getKey()) {
        }
        return handled;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item is consumed by returning true without doing anything, so it never
        // reaches super.onOptionsItemSelected.
        switch (item.getItemId()) {
            case android.R.id.home: {
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the uri to the host activity, if one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mNavigationListener != null) {
            mNavigationListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws RuntimeException at attach time if the host lacks either interface, rather than
        // failing later on a cast.
        if (context instanceof ISettingsFragmentInteractionListener) {
            mNavigationListener = (ISettingsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof IProgressActivity) {
            mProgressInterface = (IProgressActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IProgressActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach these are null; enableApp checks mProgressInterface before using it.
        mNavigationListener = null;
        mProgressInterface = null;
    }

    /**
     * Offers three choices. Single buys the next free single-app subscription id, Unlimited buys
     * the unlimited product, and Cancel only logs. In both purchase cases the app is kept as the
     * pending app. The purchase-required event is logged when the dialog is shown, not when it is
     * built.
     */
    private void showPurchaseRequiredDialog(final AppInfo info)
    {
        final String packageName = info.getPackageName();
        String title = "App Subscription Required";
        String message = String.format("Enabling a protected app requires a subscription. When enabled, a separate protected instance of '%s' will be added to your app drawer. The protected version will have its own data and will only be accessible when %s is activated from the PIN screen.\n\nAlternatively, an unlimited apps subscription will allow enabling any number of apps.", info.getName(), getString(R.string.app_name));
        AlertDialog.Builder dialogBuilder =  new  AlertDialog.Builder(getActivity())
                .setIcon(info.getIcon())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Single", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        // allow for more than one subscription
                        AnalyticsManager.getInstance().logAppPurchaseConfirmed(packageName);
                        PurchasesManager purchaseManager = PurchasesManager.getInstance(getContext());
                        // The manager chooses the product id, so a user can hold several
                        // single-app subscriptions at once.
                        String nextAvailableSubscriptionId = purchaseManager.getNextAvailableSubscriptionId();
                        purchaseItem(info, nextAvailableSubscriptionId);
                    }
                })
                .setNeutralButton("Unlimited", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        purchaseItem(info, "subscription.app.annual.unlimited");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        AnalyticsManager.getInstance().logAppPurchaseCanceled(packageName);
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface  dialog) {
                AnalyticsManager.getInstance().logAppPurchaseRequired(packageName);
            }
        });
        dialog.show();
    }

    /**
     * Offers only the unlimited subscription with no app attached. After purchase, enableApp
     * receives null and just shows the completion status. The icon is taken from the Google Play
     * package named in Constants; if that package is missing, the exception is printed and the
     * dialog shows no icon.
     */
    private void showPurchaseUnlimitedDialog(final Context context) {

        PackageManager pm = context.getPackageManager();
        Drawable appIcon = null;
        try {
            appIcon = pm.getApplicationIcon(pm.getApplicationInfo(Constants.GOOGLE_PLAY_PACKAGE, 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String title = "Unlimited App Subscription";
        // The count shown is the free-app limit string from AppsManager.
        String message = String.format("Enabling more than %s protected apps requires a subscription. When enabled, a separate protected instance of each app will be added to your app drawer. The protected version will have its own data and will only be accessible when %s is activated from the PIN screen.", AppsManager.getInstance(context).getAppsCountString(), getString(R.string.app_name));
        final String productId = "subscription.app.annual.unlimited";
        AlertDialog.Builder dialogBuilder =  new  AlertDialog.Builder(getActivity())
                .setIcon(appIcon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        AnalyticsManager.getInstance().logAppPurchaseConfirmed(productId);
                        purchaseItem(null, productId);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        AnalyticsManager.getInstance().logAppPurchaseCanceled(productId);
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface  dialog) {
                AnalyticsManager.getInstance().logAppPurchaseRequired(productId);
            }
        });
        dialog.show();
    }

    /**
     * Enable records the package as a free app in AppsManager before calling enableApp, so the
     * next freeAppAvailable check counts it. No purchase is involved. Subscribe buys the unlimited
     * product with this app kept as the pending app.
     */
    private void showFreeAppsDialog(final AppInfo info)
    {
        final String packageName = info.getPackageName();
        String title = "Enable Protected App";
        String message = String.format("A maximum of %s protected apps can be enabled without a subscription. When enabled, a separate protected instance of '%s' will be added to your app drawer. The protected version will have its own data and will only be accessible when %s is activated from the PIN screen.\n\nA subscription will allow enabling any number of apps and allow installing apps from the other sources such as the Google Play Store.", AppsManager.getInstance(getActivity()).getAppsCountString(), info.getName(), getString(R.string.app_name));
        AlertDialog.Builder dialogBuilder =  new  AlertDialog.Builder(getActivity())
                .setIcon(info.getIcon())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        AnalyticsManager.getInstance().logFreeAppConfirmed(packageName);
                        AppsManager.getInstance(getActivity()).addFreeApp(packageName);
                        enableApp(info, String.format("'%s' Enabled", info.getName()));
                    }
                })
                .setNeutralButton("Subscribe", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        AnalyticsManager.getInstance().logUnlimitedPurchasePressed();
                        purchaseItem(info, "subscription.app.annual.unlimited");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface  dialog, int  whichButton) {
                        AnalyticsManager.getInstance().logAppPurchaseCanceled(packageName);
                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface  dialog) {
                AnalyticsManager.getInstance().logAppPurchaseRequired(packageName);
            }
        });
        dialog.show();
    }


    private void purchaseItem(AppInfo pendingApp, final String subscriptionSKU) {
        // A signed-in Firebase user is required. Without one only a Login Required toast appears
        // and mPendingApp is left as it was.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Stored in the field rather than captured, so the status callback enables whichever
            // app the most recent purchaseItem call stored.
            mPendingApp = pendingApp;
            String pendingPackageName = pendingApp == null ? null : pendingApp.getPackageName();
            Activity activity = getActivity();
            PurchasesManager.getInstance(activity).purchaseItem(activity, subscriptionSKU, "subs", pendingPackageName, new IPurchaseListener() {
                @Override
                public void onWillValidatePurchase(Purchase purchase) {
                    // Shows the progress bar while the purchase is validated. The bar is cleared
                    // by enableApp on success or by onPurchaseFailed.
                    mProgressInterface.updateProgressBarState(true);
                }

                @Override
                public void onPurchaseValidated(Purchase purchase) {
                    // Verify that the purchased sku matches the requested one.
                    String activePurchaseSku = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
                    if (activePurchaseSku != null && subscriptionSKU.equals(activePurchaseSku)) {
                        AnalyticsManager.getInstance().logPurchaseItemSucceeded(subscriptionSKU);
                        // Refreshes the purchase status for the same user before enabling, so the
                        // manager's subscription state is current when the app moves to
                        // activeApps.
                        PurchasesManager.getInstance(getContext()).fetchPurchaseStatus(user, null, new PurchasesManager.IAppSubscriptionPurchaseListener() {
                            @Override
                            public void onPurchaseStatusReceived(PurchasesManager purchasesManager) {
                                // Now that the purchase status has been updated, enable the pending app.
                                enableApp(mPendingApp, "Purchase Complete");
                            }

                            @Override
                            public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> active, Map<String, PurchaseInfo> pending) {

                            }
                        });
                    }
                }

                @Override
                public void onPurchaseCancelled() {
                    // A cancelled purchase is only logged; the progress bar is not touched here.
                    AnalyticsManager.getInstance().logPurchaseItemCanceled(subscriptionSKU);
                }

                @Override
                public void onPurchaseFailed(String skuFailure) {
                    // Stops the progress bar turned on in onWillValidatePurchase and logs the
                    // requested SKU, not the reported failure.
                    mProgressInterface.updateProgressBarState(false);
                    AnalyticsManager.getInstance().logPurchaseItemFailed(subscriptionSKU);
                }
            });
        }
        else {
            Toast.makeText(getContext(), "Login Required", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public boolean isAvailable(Context context) {
        // Reports this screen as available in any context.
        return true;
    }

    @Override
    public void onPurchaseStatusReceived(PurchasesManager purchasesManager) {

    }

    public void onWindowFocusChanged(boolean hasFocus) {

    }
}
