/*
 * Shows a single-choice dialog of icon options, each row pairing a label and an icon from two
 * parallel arrays. The current choice decides which row is checked. On first creation it comes
 * from default shared preferences, falling back to the first label; on recreation it comes from
 * saved instance state. Tapping a row asks the preference's change listener, and if the listener
 * accepts, the value is committed and set on the preference. The dialog then runs its
 * positive-button handling and dismisses itself, since it has no positive button.
 */
package com.caltaria.android.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.preference.ListPreferenceDialogFragment;

import com.zalnevik.testdpc.common.preference.DpcListPreference;
import com.caltaria.android.R;

public class IconListPreferenceDialogFragment extends ListPreferenceDialogFragment {
    public final static String DISGUISE_NONE = "None";
    public final static String DISGUISE_SIGNAL = "Signal";
    public final static String DISGUISE_MESSAGES = "Messages";

    public static final String TAG = "IconListPreferenceDialogFragment";
    private static final String SAVE_STATE_VALUE = "IconListPreferenceDialogFragment.value";

    /**
     * Parallel to icons: labels[i] is shown with icons[i], so both arrays must keep the same
     * length and order.
     */
    String[] labels = new String[] {
            DISGUISE_NONE, DISGUISE_MESSAGES
    };

    Integer[] icons = new Integer[] {
            R.drawable.ic_launcher_batsignal, R.drawable.ic_launcher_messages
    };

    /**
     * Creates a new instance of {@link IconListPreferenceDialogFragment} for
     * the given preference.
     *
     * @param key The key of the preference to create this dialog for.
     * @return A new instance of the dialog represented by this preference.
     */
    public static IconListPreferenceDialogFragment newInstance(String key) {
        IconListPreferenceDialogFragment dialog = new IconListPreferenceDialogFragment();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    // The value set from the settings menu.
    private String mValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                    getActivity());
            mValue = pref.getString(getListPreference().getKey(), labels[0]);
        } else {
            mValue = savedInstanceState.getString(SAVE_STATE_VALUE);
        }
    }

    /**
     * Left empty, so closing the dialog applies no value; a choice is stored only in the row click
     * handler below.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Do nothing.
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        CustomListAdapter adapter = new CustomListAdapter(getActivity(), labels, icons);

        // Stays -1, leaving no row checked, when the stored value matches no label; for example, a
        // stored "Signal" value is not among the labels.
        int selected = -1;
        for (int i = 0, len = labels.length; i < len; i++) {
            if (labels[i].equals(mValue)) {
                selected = i;
                break;
            }
        }

        builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String val = labels[which];

                // The value is written to shared preferences only once the change listener
                // accepts it.
                if (getListPreference().callChangeListener(val)) {
                    savePreferences(getListPreference().getKey(), val);
                    getListPreference().setValue(val);
                }

                // Runs the base class's positive-button handling for this tap before closing,
                // since the dialog has no positive button to press.
                IconListPreferenceDialogFragment.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // Removes the positive button, so tapping a row is the only way to pick a value.
        builder.setPositiveButton(null, null);
    }

    /**
     * Assumes the preference this dialog was created for is a DpcListPreference; any other type
     * fails the cast.
     */
    private DpcListPreference getListPreference() {
        return (DpcListPreference) getPreference();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_STATE_VALUE, mValue);
    }

    /**
     * Create our own adapter to handle the icons for each item on the list.
     */
    public class CustomListAdapter extends ArrayAdapter<String> {

        private final String[] labels;
        private final Integer[] imageId;

        public CustomListAdapter(Activity context, String[] labels, Integer[] imageId) {
            super(context, R.layout.preference_icon_list, labels);
            this.labels = labels;
            this.imageId = imageId;
        }

        /**
         * Inflates a new row on every call instead of reusing the given view, so the check mark
         * only ever needs setting, never clearing.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(R.layout.preference_icon_list, null, true);

            CheckedTextView txtTitle = rowView.findViewById(R.id.txt);
            ImageView imageView = rowView.findViewById(R.id.img);

            txtTitle.setText(labels[position]);
            imageView.setImageResource(imageId[position]);

            if (labels[position].equals(mValue)) {
                txtTitle.setChecked(true);
            }

            return rowView;
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    /**
     * Does nothing once the fragment is detached from its activity; commit writes synchronously
     * before returning.
     */
    private void savePreferences(String key, String val){
        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, val);
            editor.commit();
        }
    }
}
