/*
 * PIN screen with two modes, chosen by a boolean argument. In configuring mode, the first
 * submitted entry is held as the initial PIN and the header switches to confirm. A matching second
 * entry goes to the host's onPinConfigured, while a mismatch shows a message and starts over. In
 * validating mode, each keystroke checks the entry through AuthManager to show or hide the
 * Settings button. Submitting a correct PIN reports ACTION_NONE, and Settings reports
 * ACTION_SHOW_SETTINGS. The host activity must implement PinListener, which onAttach enforces.
 */
package com.caltaria.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.setupwizardlib.GlifLayout;
import com.caltaria.android.R;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.services.Constants;
import com.caltaria.android.ui.keyguard.KeyguardPINView;

public class PinFragment extends Fragment {
    public static final String FRAGMENT_TAG = "SetupManagementFragment";

    private static final String ARG_SHOULD_CONFIGURE = "SHOULD_CONFIGURE";

    private PinListener mListener;
    /**
     * false means validating. onCreate sets it from the arguments before onCreateView reads it to
     * choose titles and button labels.
     */
    private boolean mIsConfiguring = false;

    public PinFragment() {
        // Required empty public constructor
    }

    public static PinFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag is kept in the arguments bundle, so it is still there when the framework recreates
     * the fragment.
     */
    public static PinFragment newInstance(boolean shouldConfigure) {
        PinFragment fragment = new PinFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOULD_CONFIGURE, shouldConfigure);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the host activity's intent action; it stays null when that intent has no action.
        mAction = getActivity().getIntent().getAction();

        if (getArguments() != null) {
            mIsConfiguring = getArguments().getBoolean(ARG_SHOULD_CONFIGURE, false);
        }
    }

    public String mAction = null;
    private GlifLayout mGlifLayout = null;
    private TextView mTitleTextView = null;
    private TextView mPinEntry = null;
    private ImageButton mEnterButton = null;
    private Button mPrimaryButton = null;
    private Button mSecondaryButton = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGlifLayout = (GlifLayout) inflater.inflate(R.layout.fragment_pin, container, false);
        mTitleTextView = mGlifLayout.findViewById(R.id.title);
        mPinEntry = mGlifLayout.findViewById(R.id.pinEntry);
        mPinEntry.addTextChangedListener(new PinTextWatcher());
        AuthenticationClickListener authClickListener = new AuthenticationClickListener();
        mEnterButton = mGlifLayout.findViewById(R.id.key_enter);
        mEnterButton.setOnClickListener(authClickListener);
        mPrimaryButton = mGlifLayout.findViewById(R.id.suw_navbar_next);
        mPrimaryButton.setOnClickListener(authClickListener);
        mSecondaryButton = mGlifLayout.findViewById(R.id.back_button);
        mSecondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In configuring mode this is a back button. During confirmation it returns to the
                // first entry; otherwise it cancels the whole activity with RESULT_CANCELED.
                if (mIsConfiguring) {
                    if (mInitialPin != null) {
                        mInitialPin = null;
                        mPinEntry.setText("");
                        mGlifLayout.setHeaderText("Set a PIN for your protected profile");
                    } else {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                } else {
                    // In validating mode this is the Settings button; it acts only on a correct
                    // PIN and reports ACTION_SHOW_SETTINGS.
                    String pin = mPinEntry.getText().toString();
                    if (AuthManager.getInstance().validatePin(getActivity(), pin)) {
                        ((PinListener) getActivity()).onPinValidated(Constants.ACTION_SHOW_SETTINGS);
                    }
                }
            }
        });
        // Configuring mode keeps the layout's own button labels; only validating mode relabels
        // them as Activate and Settings.
        String pinTitle = null;
        if (mIsConfiguring) {
            pinTitle = "Set a PIN for your protected profile";
        } else {
            mPrimaryButton.setText("Activate");
            mSecondaryButton.setText("Settings");
            pinTitle = "Enter PIN";
        }

        final TextView headerTextView = mGlifLayout.getHeaderTextView();
        // The header view may be absent, in which case the title is simply not set.
        if (headerTextView != null) {
            headerTextView.setText(pinTitle);
            headerTextView.setLines(2);
        }

        return mGlifLayout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host without the callbacks is caught before any button is
        // pressed.
        if (context instanceof PinListener) {
            mListener = (PinListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PinListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Counts text changes made while the entry holds four or more characters, not submissions. For
     * example, typing 1, 2, 3, 4, 5 adds two (at lengths 4 and 5).
     */
    private int mFailedSoftAttempts = 0;
    /**
     * Holds the first entry in configuring mode. A non-null value means the screen is waiting for
     * confirmation; the back button and a mismatch reset it to null.
     */
    private String mInitialPin = null;

    private boolean isConfirming() {
        return mInitialPin != null;
    }

    public void onButtonPressed(Uri uri) {

    }

    private class PinTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While confirming, the buttons are enabled only on an exact non-empty match, and the
            // early return skips the length rule below. For example, an initial PIN of 1234 with
            // 123 typed keeps both buttons disabled.
            if (mIsConfiguring && isConfirming()) {
                String initialPin = mInitialPin;
                String confirmationPin = mPinEntry.getText().toString();
                if (initialPin != null && !confirmationPin.isEmpty() && initialPin.equals(confirmationPin)) {
                    mEnterButton.setEnabled(true);
                    mPrimaryButton.setEnabled(true);
                } else {
                    mEnterButton.setEnabled(false);
                    mPrimaryButton.setEnabled(false);
                }
                return;
            } else if (!mIsConfiguring) {
                String pin = mPinEntry.getText().toString();
                if (AuthManager.getInstance().validatePin(getActivity(), pin)) {
                    // The count is read before this change adds to it. A correct four-digit PIN
                    // typed on a fresh screen sees 0 and shows Settings; after four or more
                    // earlier changes at length four or more, Settings stays hidden.
                    if (mFailedSoftAttempts > 3) {
                        // Hide the settings button after too many typed attempts.
                        mSecondaryButton.setVisibility(View.INVISIBLE);
                    } else {
                        mSecondaryButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mSecondaryButton.setVisibility(View.INVISIBLE);
                }
            }

            // Applies to the first configuring entry and to validation: any non-empty text enables
            // both submit buttons.
            if (s.length() > 0) {
                mEnterButton.setEnabled(true);
                mPrimaryButton.setEnabled(true);
            } else {
                mEnterButton.setEnabled(false);
                mPrimaryButton.setEnabled(false);
            }

            // Counts in both modes, although only validating mode ever reads the total.
            if (s.length() >= 4) {
                mFailedSoftAttempts++;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private class AuthenticationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String pin = mPinEntry.getText().toString();

            if (mIsConfiguring) {
                // The first submission stores the entry and clears the field. The second either
                // reports a match or, on a mismatch, resets to the first step.
                if (mInitialPin == null) {
                    mInitialPin = pin;
                    mGlifLayout.setHeaderText("Confirm PIN");

                    mPinEntry.setText("");
                } else if (mInitialPin.equals(pin)) {
                    ((PinListener) getActivity()).onPinConfigured(pin);
                } else if (!mInitialPin.equals(pin)) {
                    // The mismatch message goes to the keyguard view found in the host's layout
                    // under pin_content.
                    KeyguardPINView keyguardPinView = getActivity().findViewById(R.id.pin_content);
                    keyguardPinView.mSecurityMessageDisplay.setMessage("PINs do not match", true);

                    mInitialPin = null;
                    mGlifLayout.setHeaderText("Set a PIN for your protected profile");

                    mPinEntry.setText("");
                }
            } else {
                boolean authenticated = AuthManager.getInstance().validatePin(getActivity(), pin);
                if (authenticated) {
                    ((PinListener) getActivity()).onPinValidated(Constants.ACTION_NONE);
                } else {
                    // A wrong PIN shows the error in both the keyguard view and the title, then
                    // clears the field for a new try.
                    KeyguardPINView keyguardPinView = getActivity().findViewById(R.id.pin_content);
                    keyguardPinView.mSecurityMessageDisplay.setMessage(R.string.kg_wrong_pin, true);
                    mTitleTextView.setText(R.string.kg_wrong_pin);
                    mPinEntry.setText("");
                }
            }
        }
    }

    /**
     * Callbacks the host implements. Configuring mode calls only onPinConfigured, and validating
     * mode calls only onPinValidated with a Constants action code.
     */
    public interface PinListener {
        void onPinConfigured(String pin);
        void onPinValidated(int action);
    }
}
