/*
 * Hosts PIN setup. A configuring PinFragment collects and confirms a PIN, and onPinConfigured
 * stores it encrypted in the shared profile preferences, then shows a disclosure dialog. OK on
 * that dialog reports RESULT_OK and closes. The neutral button switches the message between a
 * short and a long text without dismissing the dialog. Validation callbacks are rejected.
 */
package com.caltaria.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.caltaria.android.R;
import com.caltaria.android.managers.ObfuscationManager;
import com.caltaria.android.services.ProfileStateReceiver;

import java.security.NoSuchAlgorithmException;

public class SetupPinActivity extends Activity implements PinFragment.PinListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_pin);

        // Added only on first creation. After recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, PinFragment.newInstance(true),
                    PinFragment.FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onPinConfigured(String pin) {
        // The PIN is saved before the dialog appears, so it is stored even if the dialog is never
        // acknowledged.
        savePin(pin);

        showProfileDisclosureDialog();
    }

    private void showProfileDisclosureDialog() {
        String lessMessage =
                String.format("BatApps will not collect or send information created in its profile " +
                                "to any remote service or server. All your personal information will remain " +
                                "encrypted and local to your device.");

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Profile Disclosure")
                .setMessage(lessMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNeutralButton("MORE", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getColor(R.color.enterprise_blue));
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setTextColor(getColor(R.color.enterprise_blue));
            }
        });
        dialog.show();

        // The button exists only after show(). Setting its own click listener bypasses the
        // dialog's automatic dismiss, so MORE and LESS switch the text in place.
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String currentText = ((Button) view).getText().toString();

                // The current label decides the direction: MORE expands to the long text and
                // relabels the button LESS, and LESS switches back.
                if (currentText.equalsIgnoreCase("MORE")) {
                    String moreMessage =
                            String.format("BatApps utilizes a set of features, usually intended to manage employee " +
                                    "profiles in a corporate or work environment, commonly referred to as a " +
                                    "'Profile Owner'.\n" +
                                    "\n" +
                                    "It is important to note that BatApps will not collect or send information created in its " +
                                    "profile to any remote service or server. All your personal information will remain encrypted and local to your device.");
                    dialog.setMessage(moreMessage);

                    neutralButton.setText("LESS");

                } else if (currentText.equalsIgnoreCase("LESS")) {
                    dialog.setMessage(lessMessage);

                    neutralButton.setText("MORE");
                }
            }
        });
    }

    @Override
    public void onPinValidated(int action) {
        throw new UnsupportedOperationException();
    }

    /**
     * A new secret key is generated before each encryption. If the algorithm is unavailable, the
     * failure is only logged and encryption still proceeds.
     */
    private void savePin(String pin) {
        try {
            ObfuscationManager.getInstance().generateSecretKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        ObfuscationManager.EncryptionResult result = ObfuscationManager.getInstance().encrypt(pin);

        SharedPreferences preferences = getSharedPreferences(ProfileStateReceiver.PREFERENCES, MODE_PRIVATE);
        // Stored as the JSON form of the encryption result under MANAGED_PROFILE_PIN, the key
        // whose presence MainActivity and PinAuthActivity require before they offer the PIN
        // screen.
        final String jsonString = result.toJsonString();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ProfileStateReceiver.MANAGED_PROFILE_PIN, jsonString);
        editor.commit();
        editor.apply();
    }
}
