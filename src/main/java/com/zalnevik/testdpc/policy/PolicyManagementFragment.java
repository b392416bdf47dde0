/*
 * Shows the cross-profile contact policies (Bluetooth contact sharing, caller ID and contacts
 * search) as switches and keeps each one in step with DevicePolicyManager. onCreatePreferences
 * gets the manager and the admin component and inflates the preference XML. For each key it then
 * registers this fragment as the change listener and loads the current policy through reload.
 * onPreferenceChange writes the inverted switch value as the "disabled" flag and reads it back
 * through reload. It returns false so the framework does not apply newValue itself. A switch is
 * checked when its policy is not disabled.
 */
package com.zalnevik.testdpc.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.caltaria.android.R;
import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.common.BaseSearchablePolicyPreferenceFragment;

/**
 * The profile owner's policy screen: the cross-profile contact policies as switches that read and
 * write DevicePolicyManager.
 */
public class PolicyManagementFragment extends BaseSearchablePolicyPreferenceFragment
        implements Preference.OnPreferenceChangeListener {
    private static final String BLUETOOTH_CONTACTS_KEY = "bluetooth_contact_sharing";
    private static final String CALLER_ID_KEY = "cross_profile_caller_id";
    private static final String CONTACTS_SEARCH_KEY = "cross_profile_contacts_search";

    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mAdminComponentName;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Both fields must be set before the loop below, because reload and every policy call pass
        // the manager and the admin component.
        mDevicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminComponentName = DeviceAdminReceiver.getComponentName(getActivity());
        addPreferencesFromResource(R.xml.policy_management_preferences);
        for (String key : new String[]{BLUETOOTH_CONTACTS_KEY, CALLER_ID_KEY, CONTACTS_SEARCH_KEY}) {
            // Each key in this array must name a SwitchPreference in
            // policy_management_preferences. A missing key makes findPreference return null, and
            // the next line would then throw.
            SwitchPreference preference = findPreference(key);
            preference.setOnPreferenceChangeListener(this);
            reload(preference);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The switches show "allowed" while the policies store "disabled", so the value is
        // inverted. Turning a switch on passes false to the setter.
        boolean disabled = !(Boolean) newValue;
        switch (preference.getKey()) {
            case BLUETOOTH_CONTACTS_KEY:
                mDevicePolicyManager.setBluetoothContactSharingDisabled(mAdminComponentName, disabled);
                break;
            case CALLER_ID_KEY:
                mDevicePolicyManager.setCrossProfileCallerIdDisabled(mAdminComponentName, disabled);
                break;
            case CONTACTS_SEARCH_KEY:
                mDevicePolicyManager.setCrossProfileContactsSearchDisabled(mAdminComponentName, disabled);
                break;
            default:
                // A key other than the three is refused: no policy is written and the switch stays
                // as it was.
                return false;
        }
        // The switch is set from the getter rather than from newValue, so it shows what the
        // manager reports after the write.
        reload((SwitchPreference) preference);
        // The switch already shows what the policy read back.
        return false;
    }

    /**
     * Checked means not disabled. Only the three registered keys reach here, and any key other
     * than the first two falls through to the contacts-search getter.
     */
    private void reload(SwitchPreference preference) {
        boolean disabled;
        switch (preference.getKey()) {
            case BLUETOOTH_CONTACTS_KEY:
                disabled = mDevicePolicyManager.getBluetoothContactSharingDisabled(mAdminComponentName);
                break;
            case CALLER_ID_KEY:
                disabled = mDevicePolicyManager.getCrossProfileCallerIdDisabled(mAdminComponentName);
                break;
            default:
                disabled = mDevicePolicyManager.getCrossProfileContactsSearchDisabled(mAdminComponentName);
        }
        preference.setChecked(!disabled);
    }

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }
}
