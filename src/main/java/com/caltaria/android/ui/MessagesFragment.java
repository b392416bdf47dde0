/*
 * Hosts a preference screen that controls a messages feature and the cross-profile contact
 * policies of the profile administered through DeviceAdminReceiver's component. Clicks and value
 * changes on the registered preferences arrive at onPreferenceClick and onPreferenceChange.
 * Contact switches write the new value through DevicePolicyManager and then read it back into the
 * switch, while messages and disguise changes are sent as deep-link intents to other apps. Turning
 * messages on passes through a READ_CONTACTS permission request, then an installed-app check and a
 * subscription check, and a failed check opens a dialog that leads to installing or purchasing. On
 * start, the local subscription status is fetched; if any subscription is inactive, a snackbar
 * offers re-validation, which re-queries purchases and moves apps out of the purchase manager's
 * pending map.
 */
package com.caltaria.android.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.ListPreferenceDialogFragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.common.BaseSearchablePolicyPreferenceFragment;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.launcher3.graphics.LauncherIcons;
import com.caltaria.android.R;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.managers.billing.IPurchaseListener;
import com.caltaria.android.models.AppInfo;
import com.caltaria.android.models.PurchaseInfo;
import com.caltaria.android.services.BatphoneApplication;
import com.caltaria.android.services.Constants;
import com.caltaria.android.ui.settings.IProgressActivity;
import com.caltaria.android.ui.settings.ISettingsFragmentInteractionListener;
import com.caltaria.android.ui.settings.IconListPreferenceDialogFragment;
import com.caltaria.android.utils.ProfileUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements both preference listener interfaces, so two switch statements on the preference key
 * handle every preference registered in onCreatePreferences; it also receives subscription status
 * as the purchase manager's listener from onStart.
 */
public class MessagesFragment extends BaseSearchablePolicyPreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        PurchasesManager.IAppSubscriptionPurchaseListener {

    /**
     * Host activity cast in onAttach and cleared in onDetach, so it is non-null only while the
     * fragment is attached; onButtonPressed checks for that.
     */
    private ISettingsFragmentInteractionListener mNavigationListener;
    /**
     * Same host activity seen as a progress and snackbar host; it is set to null in onDetach,
     * which is why the purchase callbacks below that can finish after detaching test it before
     * use.
     */
    private IProgressActivity mProgressInterface;
    /**
     * Set in onCreate together with mAdminComponentName; every policy write in onPreferenceChange
     * and every read in the reload methods passes that admin component to this manager.
     */
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mAdminComponentName;
    /**
     * Singleton obtained in onCreate; besides fetching purchases, it owns the pendingApps,
     * activeApps, suggestedApps and otherApps maps that the validation flow moves entries between.
     */
    private PurchasesManager mPurchaseManager;

    /**
     * Matched against requestCode in onRequestPermissionsResult to recognise the READ_CONTACTS
     * request made from the messages switch.
     */
    private final int REQUEST_PERMISSIONS_CODE_READ_CONTACTS = 1;

    /**
     * Preference keys must equal the keys declared in messages_preferences, because findPreference
     * and the switch statements look preferences up by these strings.
     */
    public static final String CALLER_ID_KEY = "cross_profile_caller_id";

    public static final String CONTACTS_SEARCH_KEY = "cross_profile_contacts_search";

    public static final String BLUETOOTH_CONTACTS_KEY = "bluetooth_contact_sharing";

    public static final String ADD_CONTACT_KEY = "add_contact";

    /**
     * Also used as the default SharedPreferences key that a validated purchase writes the enabled
     * state to.
     */
    private static final String ENABLE_MESSAGES_KEY = "enable_messages";

    /**
     * Also read as a default SharedPreferences key in onCreatePreferences to pick the stored
     * disguise, falling back to DISGUISE_NONE when nothing is stored.
     */
    private static final String DISGUISE_MESSAGES_KEY = "disguise_messages";

    private static final String SHOW_SYSTEM_MESSAGES_KEY = "system_messages_settings";

    public static final String FRAGMENT_TAG = "MessagesFragment";

    /**
     * Log tag for the verbose message written when a purchased package is missing from the pending
     * map.
     */
    public static final String TAG = "ApplicationsFragment";

    /**
     * Takes no arguments; all state is built in onCreate and onCreatePreferences.
     */
    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses getActivity, so the fragment must already be attached; both policy fields have to
        // exist before any switch change can reach onPreferenceChange.
        mAdminComponentName = DeviceAdminReceiver.getComponentName(getActivity());
        mDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mPurchaseManager = PurchasesManager.getInstance(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Status is fetched only for a signed-in user; with this fragment as listener, the result
        // lands in onAppSubscriptionStatusReceived, and because it runs on every start the
        // validation snackbar can reappear each time the screen returns.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            mPurchaseManager.fetchLocalAppSubscriptionPurchaseStatus(user, this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Each preference below is looked up by key and configured only if present, so a key
        // missing from the XML just skips its block.
        addPreferencesFromResource(R.xml.messages_preferences);

        // The switch icon mirrors the stored disguise: DISGUISE_MESSAGES gives the messages icon,
        // DISGUISE_SIGNAL the signal icon, and DISGUISE_NONE or any unrecognised stored string
        // falls through to the batsignal icon.
        final SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
        if (enableMessagesSwitch != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String disguise = sp.getString(DISGUISE_MESSAGES_KEY, IconListPreferenceDialogFragment.DISGUISE_NONE);
            if (IconListPreferenceDialogFragment.DISGUISE_MESSAGES.equals(disguise)) {
                enableMessagesSwitch.setIcon(R.drawable.ic_launcher_messages);
            } else if (IconListPreferenceDialogFragment.DISGUISE_SIGNAL.equals(disguise)) {
                enableMessagesSwitch.setIcon(R.drawable.ic_launcher_signal);
            } else {
                enableMessagesSwitch.setIcon(R.drawable.ic_launcher_batsignal);
            }
            // Both listeners are needed: the click path handles permission and enabling checks,
            // while the change path in onPreferenceChange starts the primary-profile deep link.
            enableMessagesSwitch.setOnPreferenceClickListener(this);
            enableMessagesSwitch.setOnPreferenceChangeListener(this);
        }

        final Preference disguiseMessagesPreference = findPreference(DISGUISE_MESSAGES_KEY);
        if (disguiseMessagesPreference != null) {
            disguiseMessagesPreference.setIconSpaceReserved(false);
            disguiseMessagesPreference.setOnPreferenceChangeListener(this);
            // Starts enabled only if ProfileUtils.isBatSignalInstalled reports true; onResume
            // repeats this check.
            setDisguisePreferenceState(disguiseMessagesPreference);
        }

        final Preference showSystemMessagesPreference = findPreference(SHOW_SYSTEM_MESSAGES_KEY);
        if (showSystemMessagesPreference != null) {
            // The title is a format string filled with the disable_title text.
            showSystemMessagesPreference.setTitle(getString(R.string.system_messages_title,
                    getString(R.string.disable_title)));
            showSystemMessagesPreference.setIconSpaceReserved(false);

            // Only a click listener is set, because this entry opens another app's settings screen
            // and stores no value.
            showSystemMessagesPreference.setOnPreferenceClickListener(this);
        }

        Preference addContactPreference = findPreference(ADD_CONTACT_KEY);
        if (addContactPreference != null) {
            Context context = getActivity();

            // Resolves the system contacts app so the entry can show that app's own icon;
            // MATCH_DISABLED_COMPONENTS lets the lookup succeed even when the contacts app is
            // disabled.
            Intent mainIntent =  new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_APP_CONTACTS);
            ResolveInfo info = context.getPackageManager()
                    .resolveActivity(mainIntent,
                            PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DISABLED_COMPONENTS);
            if (info != null) {
                String packageName = info.activityInfo.packageName;
                Drawable appIcon = null;
                // If the package cannot be found, appIcon stays null and the bundled contacts icon
                // is used below.
                try {
                    ApplicationInfo applicationInfo =
                            context.getPackageManager().getApplicationInfo(packageName, 0);
                    appIcon = applicationInfo.loadUnbadgedIcon(context.getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Each of the three branches runs the icon through styleIcon, so the entry gets
                // the same badge whether the system icon or the bundled fallback is used.
                if (appIcon != null) {
                    addContactPreference.setIcon(styleIcon(context, appIcon));
                    addContactPreference.setIconSpaceReserved(true);
                } else {
                    addContactPreference.setIcon(styleIcon(context, R.drawable.ic_launcher_contacts));
                    addContactPreference.setIconSpaceReserved(true);
                }
            } else {
                addContactPreference.setIcon(styleIcon(context, R.drawable.ic_launcher_contacts));
                addContactPreference.setIconSpaceReserved(true);
            }

            addContactPreference.setOnPreferenceClickListener(this);
        }

        // These three switches take only change listeners; each one maps to a DevicePolicyManager
        // setter in onPreferenceChange.
        final Preference bluetoothContactSharingPreference = findPreference(BLUETOOTH_CONTACTS_KEY);
        if (bluetoothContactSharingPreference != null) {
            bluetoothContactSharingPreference.setIconSpaceReserved(false);
            bluetoothContactSharingPreference.setOnPreferenceChangeListener(this);
        }

        final Preference callerIdPreference = findPreference(CALLER_ID_KEY);
        if (callerIdPreference != null) {
            callerIdPreference.setIconSpaceReserved(false);
            callerIdPreference.setOnPreferenceChangeListener(this);
        }

        final Preference contactsSearchPreference = findPreference(CONTACTS_SEARCH_KEY);
        if (contactsSearchPreference != null) {
            contactsSearchPreference.setIconSpaceReserved(false);
            contactsSearchPreference.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * The disguise list opens a custom icon dialog instead of the default list dialog; the lookup
     * by tag returns early when one is already showing, so repeated taps or a restored dialog do
     * not stack a second instance.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference.getKey().equals(DISGUISE_MESSAGES_KEY)) {
            if  (getFragmentManager().findFragmentByTag(IconListPreferenceDialogFragment.TAG) != null) {
                return;
            }
            ListPreferenceDialogFragment dialog = IconListPreferenceDialogFragment.newInstance(preference.getKey());
            // Setting this fragment as target lets the dialog find the disguise preference and
            // deliver the chosen value through onPreferenceChange.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), IconListPreferenceDialogFragment.TAG);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Looks the disguise preference up again, for callers that run after onCreatePreferences.
     */
    private void setDisguisePreferenceState() {
        setDisguisePreferenceState(findPreference(DISGUISE_MESSAGES_KEY));
    }

    private void setDisguisePreferenceState(Preference disguiseMessagesPreference) {
        if (disguiseMessagesPreference != null) {
            // Enabled state follows whether the app checked by ProfileUtils.isBatSignalInstalled
            // is installed; a null preference is ignored.
            disguiseMessagesPreference.setEnabled(ProfileUtils.isBatSignalInstalled(getActivity()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on resume so an install done while the screen was in the background enables
        // the disguise entry on return.
        setDisguisePreferenceState();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        setDisguisePreferenceState();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click handled; keys not listed here return false so the default
        // handling applies.
        switch (preference.getKey()) {
            case ADD_CONTACT_KEY: {
                showAddContact();
                return true;
            }
            case DISGUISE_MESSAGES_KEY: {
                showDisguiseMessagesOptions();
                return true;
            }
            case SHOW_SYSTEM_MESSAGES_KEY: {
                showSystemMessagesSettings();
                return true;
            }
            case ENABLE_MESSAGES_KEY: {
                // androidx runs the click listener after the switch has applied its toggle, so
                // isChecked is the new state: true means the user just turned messages on.
                SwitchPreference enableMessagesSwitch = (SwitchPreference) preference;
                if (enableMessagesSwitch.isChecked()) {
                    int permissionCheck = ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_CONTACTS);
                    // Without READ_CONTACTS the request is sent and this method returns true;
                    // enabling resumes in onRequestPermissionsResult, and the switch stays on
                    // until that result arrives.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                            new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSIONS_CODE_READ_CONTACTS);
                    } else {
                        // enableMessages returns false after it has already unchecked the switch
                        // and shown the relevant dialog.
                        return enableMessages();
                    }
                } else {
                    // Turning the switch off sends the save-contacts deep link through
                    // disableMessages.
                    disableMessages();
                }
                return true;
            }
        }
        return false;
    }

    private void showSystemMessagesSettings() {
        try {
            // Opens the batphone deep link and asks it, through the CUSTOM_ACTION extra, to show
            // messages settings; if nothing handles the scheme the exception is reported to
            // Crashlytics and no screen opens.
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("batphone://primary"));
            intent.putExtra(
                    Constants.CUSTOM_ACTION,
                    Constants.ACTION_SHOW_MESSAGES_SETTINGS);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private void showAddContact() {
        // The dialog itself is built by UIUtils from the host activity.
        UIUtils.showAddContactDialog(getActivity());
    }

    /**
     * Checks run in order: the installed-app check comes first, so a user who already has a
     * subscription but lacks the app sees the app-required dialog, and the subscription dialog
     * appears only once the app is present.
     */
    private boolean enableMessages() {
        if (!ProfileUtils.isBatSignalInstalled(getActivity())) {
            // Unchecks the switch to undo the toggle the click already applied.
            SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
            enableMessagesSwitch.setChecked(false);
            showMessagesAppRequiredDialog();
            return false;
        }
        // Returns true only when both the install check and the subscription check pass.
        if (!PurchasesManager.getInstance(getContext()).hasMessagesSubscription()) {
            SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
            enableMessagesSwitch.setChecked(false);
            showMessagesSubRequiredDialog();
            return false;
        }
        return true;
    }


    private void disableMessages() {
        // Sends ACTION_SAVE_CONTACTS to the batsignal deep link when messages are turned off.
        Intent saveContactsIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("batsignal://primary"));
        saveContactsIntent.putExtra(
                Constants.CUSTOM_ACTION,
                Constants.ACTION_SAVE_CONTACTS);
        // The list is turned into a String[] so the extra is stored as a string array.
        List<String> contacts = new ArrayList<>();
        saveContactsIntent.putExtra(
                Constants.EXTRA_CONTACTS_LIST,
                contacts.stream().toArray(String[]::new));
        // NEW_TASK lets the other app's activity start in its own task; a missing handler is
        // reported to Crashlytics instead of crashing.
        saveContactsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(saveContactsIntent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a view intent for the primary-profile deep link. Failures to start it are handled in
     * updateMessagesState.
     */
    private Intent getEnableMessagesIntent(boolean enable) {
        return new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("batphone://primary"));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference store newValue; keys not listed return false and the
        // change is rejected.
        switch (preference.getKey()) {
            case BLUETOOTH_CONTACTS_KEY:
                // The policy setters take a "disabled" flag, so the switch value is inverted:
                // turning sharing on (true) calls setBluetoothContactSharingDisabled(admin,
                // false).
                final boolean enableSharing = (Boolean) newValue;
                mDevicePolicyManager.setBluetoothContactSharingDisabled(mAdminComponentName, !enableSharing);
                // Reads the policy back so the switch reflects what the device actually holds
                // after the write.
                reloadBluetoothContactSharing((SwitchPreference) preference);
                return true;
            case DISGUISE_MESSAGES_KEY:
                // Updates the switch icon for the chosen disguise; unlike onCreatePreferences
                // there is no fallback, so an unrecognised value leaves the current icon in place.
                String disguise = (String) newValue;
                SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
                if (enableMessagesSwitch != null) {
                    if (IconListPreferenceDialogFragment.DISGUISE_NONE.equals(disguise)) {
                        enableMessagesSwitch.setIcon(R.drawable.ic_launcher_batsignal);
                    } else if (IconListPreferenceDialogFragment.DISGUISE_MESSAGES.equals(disguise)) {
                        enableMessagesSwitch.setIcon(R.drawable.ic_launcher_messages);
                    } else if (IconListPreferenceDialogFragment.DISGUISE_SIGNAL.equals(disguise)) {
                        enableMessagesSwitch.setIcon(R.drawable.ic_launcher_signal);
                    }
                }

                // Forwards the chosen disguise to the batsignal deep link with
                // ACTION_DISGUISE_MESSAGES; a missing handler is only printed, and the value is
                // still accepted.
                Intent disguiseMessages = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("batsignal://primary"));
                disguiseMessages.putExtra(
                        Constants.CUSTOM_ACTION,
                        Constants.ACTION_DISGUISE_MESSAGES);
                disguiseMessages.putExtra(Constants.EXTRA_DISGUISE, disguise);
                disguiseMessages.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getActivity().startActivity(disguiseMessages);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            case ENABLE_MESSAGES_KEY:
                // While the change listener runs, isChecked still holds the old state, so
                // !isChecked is the requested one: a switch that was off gives enable = true.
                if (PurchasesManager.getInstance(BatphoneApplication.getContext()).hasMessagesSubscription()) {
                    SwitchPreference p = (SwitchPreference) preference;
                    boolean enable = !p.isChecked();
                    refreshEnableMessagesPreference(p, enable);
                }
                // Returns true even without a subscription; in that case the click path through
                // enableMessages unchecks the switch and shows the subscription dialog.
                return true;
            case CALLER_ID_KEY:
                // Same inversion as the Bluetooth case: allowing caller ID (true) writes disabled
                // = false, and the switch is then reloaded from the policy.
                final boolean areCallerIdContactsIncluded = (Boolean) newValue;
                mDevicePolicyManager.setCrossProfileCallerIdDisabled(
                        mAdminComponentName, !areCallerIdContactsIncluded);
                reloadCrossProfileCallerIdUi((SwitchPreference) preference);
                return true;
            case CONTACTS_SEARCH_KEY:
                // Same pattern for contacts search: a true value clears the disabled flag, then
                // the switch is reloaded from the policy.
                final boolean contactSearchEnabled = (Boolean) newValue;
                mDevicePolicyManager.setCrossProfileContactsSearchDisabled(
                        mAdminComponentName, !contactSearchEnabled);
                reloadCrossProfileContactsSearchUi((SwitchPreference) preference);
                return true;
        }
        return false;
    }

    private void refreshEnableMessagesPreference(SwitchPreference p, boolean enable) {
        // Both branches pass enable straight through to updateMessagesState.
        if (enable) {
            updateMessagesState(true);
        } else {
            updateMessagesState(false);
        }
    }

    private void updateMessagesState(boolean enable) {
        // Starts the primary-profile deep link; if no activity handles it, the failure is reported
        // and UIUtils tells the user the primary profile was not found.
        Intent intent = getEnableMessagesIntent(enable);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            UIUtils.showPrimaryProfileNotFound(getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the home button here without navigating; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the uri to the host only while attached.
        if (mNavigationListener != null) {
            mNavigationListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that lacks either interface throws a RuntimeException, so this
        // fragment can only live in a host that implements both
        // ISettingsFragmentInteractionListener and IProgressActivity.
        if (context instanceof ISettingsFragmentInteractionListener) {
            mNavigationListener = (ISettingsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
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
        // Dropping both references after detaching means callbacks that finish later see null
        // instead of a detached activity.
        mNavigationListener = null;
        mProgressInterface = null;
    }

    private void reloadBluetoothContactSharing(SwitchPreference pref) {
        // A disabled switch is left untouched; otherwise the checked state is the inverse of the
        // policy's "disabled" flag, so disabled = true shows the switch off.
        if (!pref.isEnabled()) {
            return;
        }
        final boolean disabled = mDevicePolicyManager.getBluetoothContactSharingDisabled(
                mAdminComponentName);
        pref.setChecked(!disabled);
    }

    @SuppressLint("WrongConstant")
    private void reloadCrossProfileCallerIdUi(SwitchPreference pref) {
        if (!pref.isEnabled()) {
            return;
        }
        final boolean contactsDisabled = mDevicePolicyManager.getCrossProfileCallerIdDisabled(
                this.mAdminComponentName);
        pref.setChecked(!contactsDisabled);
    }

    @SuppressLint("WrongConstant")
    private void reloadCrossProfileContactsSearchUi(SwitchPreference pref) {
        if (!pref.isEnabled()) {
            return;
        }
        final boolean contactsDisabled = mDevicePolicyManager.getCrossProfileContactsSearchDisabled(
                this.mAdminComponentName);
        pref.setChecked(!contactsDisabled);
    }

    private void showMessagesAppRequiredDialog() {
        // The dialog icon is the system app-store app's icon badged like the launcher entries; a
        // failed lookup or no resolved store falls back to the batsignal icon.
        PackageManager pm = getActivity().getPackageManager();

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        Intent mainIntent =  new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_APP_MARKET);
        ResolveInfo info = pm.resolveActivity(mainIntent,
                PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DISABLED_COMPONENTS);
        if (info != null) {
            String packageName = info.activityInfo.packageName;
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                Drawable appIcon = appInfo.loadUnbadgedIcon(pm);
                Bitmap appIconBitmap =
                        LauncherIcons.createBadgedIconBitmap(
                                appIcon,
                                R.drawable.badge_batapps,
                                Process.myUserHandle(),
                                getActivity(),
                                Build.VERSION_CODES.O);
                dlgAlert.setIcon(new BitmapDrawable(getActivity().getResources(), appIconBitmap));
            } catch (PackageManager.NameNotFoundException e) {
                dlgAlert.setIcon(R.drawable.ic_launcher_batsignal);
            }
        } else {
            dlgAlert.setIcon(R.drawable.ic_launcher_batsignal);
        }

        dlgAlert.setTitle("Messages App Required");
        dlgAlert.setMessage("Enabling this feature requires installing the " +
                "'Messages For BatApps' companion app on the primary profile. " +
                "Message threads that contain recipients stored in " +
                "the protected profile's contacts list will only be visible when the " +
                "protected profile is active. 'Messages For BatApps' is an encrypted " +
                "messaging app but it can also be set as the default SMS app to hide " +
                "standard non-encrypted text messages. It can also be disguised to " +
                "look like the system 'Messages' app.");
        // INSTALL builds a store details URL from Constants.BATSIGNAL_PACKAGENAME and opens it in
        // the primary profile through ProfileUtils.
        dlgAlert.setPositiveButton(
                "INSTALL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = String.format("https://play.google.com/store/apps/details?id=%s", Constants.BATSIGNAL_PACKAGENAME);
                        ProfileUtils.openUrlInPrimaryProfile(getActivity(), url);
                    }
                });
        // Cancel and show are both reported to AnalyticsManager; the show listener is attached
        // after create and before show so the event fires when the dialog actually appears.
        dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsManager.getInstance().logDisguisePurchaseCanceled();
            }
        });
        final AlertDialog dialog = dlgAlert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AnalyticsManager.getInstance().logDisguisePurchaseRequired();
            }
        });
        dialog.show();
    }

    /**
     * Offers the annual messages subscription; the SKU passed to purchaseItem must match the key
     * onPurchaseValidated later looks for in the active map.
     */
    private void showMessagesSubRequiredDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
        dlgAlert.setIcon(R.drawable.ic_launcher_batsignal);
        dlgAlert.setTitle("Messages Subscription Required");
        dlgAlert.setMessage("Enabling this feature requires a messages subscription. " +
                "When enabled, all the message threads that include recipients " +
                            "stored in the protected profile's contacts list will be hidden " +
                            "when the profile is deactivated.");
        dlgAlert.setPositiveButton(
                "Subscribe",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This SKU string is also the key checked with active.containsKey after
                        // validation; changing one without the other leaves the switch off after
                        // purchase.
                        purchaseItem("subscription.messages.annual");
                    }
                });
        dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsManager.getInstance().logDisguisePurchaseCanceled();
            }
        });
        final AlertDialog dialog = dlgAlert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AnalyticsManager.getInstance().logDisguisePurchaseRequired();
            }
        });
        dialog.show();
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // enableMessages runs only once READ_CONTACTS is granted, and its return value is ignored;
        // a refusal turns the switch back off.
        if (requestCode == REQUEST_PERMISSIONS_CODE_READ_CONTACTS) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableMessages();
            } else {
                ((SwitchPreference) findPreference(ENABLE_MESSAGES_KEY)).setChecked(false);
            }
        }
    }


    /**
     * Loads the resource with no theme and badges it through the Drawable overload.
     */
    private Drawable styleIcon(Context context, int resource) {
        Drawable icon = ResourcesCompat.getDrawable(getResources(), resource, null);
        return styleIcon(context, icon);
    }

    /**
     * Draws the icon with the badge_batapps badge for the current user handle at the O icon style,
     * then wraps the bitmap in a drawable for the given context's resources.
     */
    private Drawable styleIcon(Context context, Drawable icon) {
        Bitmap adjustedIconBitmap =
                LauncherIcons.createBadgedIconBitmap(
                        icon,
                        R.drawable.badge_batapps,
                        Process.myUserHandle(),
                        context,
                        Build.VERSION_CODES.O);
        return new BitmapDrawable(context.getResources(), adjustedIconBitmap);
    }

    /**
     * Does nothing when every subscription is active; otherwise it shows an indefinite snackbar
     * whose Validate action starts re-validation, and the cast needs an attached IProgressActivity
     * host.
     */
    @Override
    public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> active, Map<String,
            PurchaseInfo> inactive) {
        if (!inactive.isEmpty()) {

            IProgressActivity progressInterface = (IProgressActivity) getActivity();
            progressInterface.showStatusBar(
                    null,
                    "Subscription Validation Required",
                    "Validate",
                    Snackbar.LENGTH_INDEFINITE,
                    0, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Let activity know that we're verifying the subscription
                            IProgressActivity progressInterface = (IProgressActivity) getActivity();
                            if (progressInterface != null) {
                                progressInterface.updateProgressBarState(true /* verifyingSub */);
                            }

                            // Step one re-checks the inactive purchases; once they are updated,
                            // step two refetches the full purchase status before any apps are
                            // moved.
                            mPurchaseManager.updatePurchaseStatus(inactive.values(), new PurchasesManager.IPurchaseStatusUpdateListener() {
                                @Override
                                public void onUpdatedPurchaseStatusReceived(Map<String, PurchaseInfo> map) {
                                    // Last, fetch and update the purchased apps status
                                    mPurchaseManager.fetchPurchaseStatus(null,
                                            new PurchasesManager.IAppSubscriptionPurchaseListener() {
                                                @Override
                                                public void onAppSubscriptionStatusReceived(
                                                        Map<String, PurchaseInfo> active,
                                                        Map<String, PurchaseInfo> inactive) {
                                                    // If the fragment has detached by the time the
                                                    // refetch returns, nothing is changed.
                                                    Context context = getContext();
                                                    if (context == null) {
                                                        return;
                                                    }
                                                    DevicePolicyManager devicePolicyManager =
                                                            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                                    ComponentName deviceAdmin = DeviceAdminReceiver.getComponentName(context);
                                                    // For each re-checked purchase that now appears in
                                                    // active, its packages leave pendingApps and are
                                                    // unhidden; for example, product X with packages [a,
                                                    // b], where only a is pending, unhides a and files
                                                    // it by X's status, while b is just logged.
                                                    for (PurchaseInfo info : map.values()) {
                                                        PurchaseInfo updated = active.get(info.productId);
                                                        if (updated != null) {
                                                            for (String packageName : updated.getSubscriptionPackageNames()) {
                                                                AppInfo appInfo = mPurchaseManager.pendingApps.remove(packageName);
                                                                if (appInfo != null) {
                                                                    devicePolicyManager.setApplicationHidden(deviceAdmin, appInfo.getPackageName(), false);
                                                                    // Placement follows the re-checked record: an active
                                                                    // purchase files the app under activeApps, otherwise
                                                                    // it goes to suggestedApps or otherApps according to
                                                                    // isSuggested.
                                                                    if (info.isActive()) {
                                                                        mPurchaseManager.activeApps.put(appInfo.getPackageName(), appInfo);
                                                                    } else {
                                                                        if (appInfo.isSuggested()) {
                                                                            mPurchaseManager.suggestedApps.put(appInfo.getPackageName(), appInfo);
                                                                        } else {
                                                                            mPurchaseManager.otherApps.put(appInfo.getPackageName(), appInfo);
                                                                        }
                                                                    }
                                                                } else {
                                                                    Log.v(TAG, String.format("onAppSubscriptionStatusReceived() called with '%s' but it was not found in the pendingApps map", info));
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Clears the progress state set when Validate was
                                                    // tapped.
                                                    progressInterface.updateProgressBarState(false /* verifyingSub */);
                                                }

                                                @Override
                                                public void onPurchaseStatusReceived(PurchasesManager mgr) {
                                                }
                                            });
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void onPurchaseStatusReceived(PurchasesManager mgr) {

    }

    private void purchaseItem(String sku) {
        // Purchasing needs a signed-in user, because that user is passed to the status refetch
        // after validation; without one only a toast is shown.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            Activity activity = getActivity();
            // Buys the SKU as a subscription; the four callbacks below keep the progress bar and
            // the switch's enabled state in step with the purchase.
            PurchasesManager.getInstance(activity).purchaseItem(activity, sku, BillingClient.SkuType.SUBS, null, new IPurchaseListener() {
                @Override
                public void onWillValidatePurchase(Purchase purchase) {
                    // Let activity know that we're verifying
                    mProgressInterface.updateProgressBarState(true);
                    // The switch is disabled while validation runs, so it cannot be toggled until
                    // a later callback re-enables it.
                    SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
                    if (enableMessagesSwitch != null) {
                        enableMessagesSwitch.setEnabled(false);
                        enableMessagesSwitch.setShouldDisableView(true);
                    }
                }

                @Override
                public void onPurchaseValidated(Purchase purchase) {
                    // Only the first SKU of the purchase is compared; an empty SKU list or a
                    // different product returns without any change.
                    String purchasedSku = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
                    if (purchasedSku == null || !sku.equals(purchasedSku)) {
                        return;
                    }
                    AnalyticsManager.getInstance().logPurchaseItemSucceeded(sku);
                    PurchasesManager.getInstance(getContext()).fetchPurchaseStatus(user, null, new PurchasesManager.IAppSubscriptionPurchaseListener() {
                        @Override
                        public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> active, Map<String, PurchaseInfo> inactive) {
                            // The switch state comes from the refetched status, not from the
                            // purchase itself: it is on only if the annual messages SKU is among
                            // the active subscriptions.
                            boolean enable = active.containsKey("subscription.messages.annual");
                            // Writes the result to the same default preferences key the switch
                            // uses, so the stored value matches what is shown.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                            editor.putBoolean(ENABLE_MESSAGES_KEY, enable);
                            editor.apply();
                            if (mProgressInterface != null) {
                                mProgressInterface.updateProgressBarState(false);
                            }
                            SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
                            if (enableMessagesSwitch != null) {
                                enableMessagesSwitch.setEnabled(true);
                                enableMessagesSwitch.setShouldDisableView(false);
                                enableMessagesSwitch.setChecked(enable);
                            }
                        }

                        @Override
                        public void onPurchaseStatusReceived(PurchasesManager mgr) {

                        }
                    });
                }

                @Override
                public void onPurchaseCancelled() {
                    // Cancel and failure both stop the progress bar and re-enable the switch
                    // without changing its checked state; each records its own analytics event.
                    AnalyticsManager.getInstance().logPurchaseItemCanceled(sku);
                    if (mProgressInterface != null) {
                        mProgressInterface.updateProgressBarState(false);
                    }
                    SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
                    if (enableMessagesSwitch != null) {
                        enableMessagesSwitch.setEnabled(true);
                        enableMessagesSwitch.setShouldDisableView(false);
                    }
                }

                @Override
                public void onPurchaseFailed(String message) {
                    if (mProgressInterface != null) {
                        mProgressInterface.updateProgressBarState(false);
                    }
                    SwitchPreference enableMessagesSwitch = findPreference(ENABLE_MESSAGES_KEY);
                    if (enableMessagesSwitch != null) {
                        enableMessagesSwitch.setEnabled(true);
                        enableMessagesSwitch.setShouldDisableView(false);
                    }
                    AnalyticsManager.getInstance().logPurchaseItemFailed(sku);
                }
            });
        } else {
            Toast.makeText(getContext(), "Login Required", Toast.LENGTH_SHORT).show();
        }
    }

    private void showDisguiseMessagesOptions() {

    }
}
