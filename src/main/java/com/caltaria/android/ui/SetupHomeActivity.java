/*
 * Final setup step, offering to make the app the default Home. The finish button opens the primary
 * deep link with an action extra that depends on the platform level. Skip first shows a warning,
 * adding the manufacturer's name in most cases, and on confirmation opens the current home screen.
 * Both paths report RESULT_OK and remove this task before launching, so the setup screens do not
 * stay behind.
 */
package com.caltaria.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.os.BuildCompat;

import com.android.setupwizardlib.GlifLayout;
import com.caltaria.android.R;
import com.caltaria.android.services.Constants;

public class SetupHomeActivity extends Activity {
    private GlifLayout mSetupWizardLayout;
    private Button mSkipButton;
    private Button mFinishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_home);

        mSetupWizardLayout = findViewById(R.id.setup_wizard_layout);

        mSkipButton = mSetupWizardLayout.findViewById(R.id.exit_button);
        // Both buttons come from the wizard layout and are configured only when found.
        if (mSkipButton != null) {
            mSkipButton.setText(R.string.add_account_skip);
            mSkipButton.setOnClickListener(this::onSkipButtonPressed);
        }

        mFinishButton = mSetupWizardLayout.findViewById(R.id.suw_navbar_next);
        if (mFinishButton != null) {
            mFinishButton.setText(R.string.finish_button);
            mFinishButton.setOnClickListener(this::onNavigateNext);

            mFinishButton.setEnabled(true);
        }

        TextView instructionsTextView = findViewById(R.id.platform_specific_instructions);
        // Q and newer get their own instructions; on earlier releases the layout's default text
        // stays.
        if (BuildCompat.isAtLeastQ() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            instructionsTextView.setText(R.string.setup_home_instructions_q);
        }
    }

    public void onNavigateNext(View nextButton) {

        Intent homeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("batphone://primary"));


        // On Q and newer the extra asks only to set Home; earlier releases ask to go Home and set
        // it as the default.
        if (BuildCompat.isAtLeastQ() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            homeIntent.putExtra(Constants.CUSTOM_ACTION, Constants.ACTION_SET_HOME);
        } else {
            homeIntent.putExtra(Constants.CUSTOM_ACTION,
                    Constants.ACTION_GO_HOME_AND_SET_AS_DEFAULT);
        }

        // NO_HISTORY keeps the target out of history once it is left. NEW_TASK starts it in its
        // own task, apart from this one, which is removed just before the launch.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The result is set before finishing so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finishAndRemoveTask();
        startActivity(homeIntent);
    }

    public void onSkipButtonPressed(View nextButton) {
        String warningString = "The Android operating system can vary drastically depending on the device's manufacturer. " +
                "Setting BatApps as the default Home app ensures a consistent experience. " +
                "We strongly suggest trying it initially while learning to use the app.";
        // For example, a manufacturer reported as "Xyz" appends "This is particularly important
        // for Xyz devices". A null value, the literal "null", or the excluded name in any letter
        // case gets the plain warning.
        if (Build.MANUFACTURER != null && !"null".equalsIgnoreCase(Build.MANUFACTURER) && !"Google".equalsIgnoreCase(Build.MANUFACTURER)) {
            warningString = String.format("%s %s", warningString, String.format("This is particularly important for %s devices", Build.MANUFACTURER));
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(warningString)
                .setPositiveButton("Skip", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startIntent = new Intent(Intent.ACTION_MAIN);
                        startIntent.addCategory(Intent.CATEGORY_HOME);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Skipping still counts as a completed step, so the caller sees RESULT_OK
                        // as it does for finish.
                        setResult(RESULT_OK);
                        finishAndRemoveTask();
                        startActivity(startIntent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Both dialog buttons get the same blue, rgb 66, 133, 244. The colour is set in
                // onShow because the buttons exist only once the dialog is shown.
                int color = Color.rgb(66, 133, 244);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
            }
        });
        dialog.show();
    }
}
