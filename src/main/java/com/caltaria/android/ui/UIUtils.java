/*
 * Shows the app's dialogs for profile activation, deactivation, uninstall, contacts and self
 * destruct, and keeps their state in a private SharedPreferences file. Each confirmation dialog
 * with a "Don't show this message again" checkbox writes its own skip flag as soon as the box is
 * toggled. The next call to that method reads the flag and goes straight to the action. Self
 * destruct runs from a warning dialog to a time picker, which stores the fire time, schedules a
 * broadcast to AlarmReceiver and logs the user out; isSelfDestructEnabled and
 * resetSelfDestructEnabled read and clear that stored time. Failed launches of store, settings,
 * contacts or mail activities are caught, and some lead to a fallback screen or dialog.
 */
package com.caltaria.android.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.SwitchPreference;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.caltaria.android.R;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.services.AlarmReceiver;
import com.caltaria.android.services.Constants;
import com.caltaria.android.services.StatusService;
import com.caltaria.android.ui.settings.ManagedProfileSettingsFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class for showing and managing the user interface. Provides dialogs and error messages.
 */
public class UIUtils {

    // shared preference file
    private static final String INTERFACE_PREF = "interface_preferences";

    // preference keys
    private static final String SKIP_ACTIVATE_DIALOG = "skip_activate";
    /**
     * Each SKIP_ key holds a boolean in INTERFACE_PREF that reads as false when absent and is set
     * by one dialog's checkbox; while it is true, the matching show method bypasses its dialog.
     */
    private static final String SKIP_DEACTIVATE_DIALOG = "skip_deactivate";
    private static final String SKIP_ADD_CONTACT_DIALOG = "skip_add_contact";
    private static final String SKIP_SELF_DESTRUCT_DIALOG = "skip_self_destruct";
    private static final String SKIP_DISABLE_STATUS_DIALOG = "skip_disable_status";
    /**
     * Holds the epoch milliseconds at which the self-destruct alarm fires; isSelfDestructEnabled
     * treats any value above zero as armed, and resetSelfDestructEnabled writes 0 to disarm.
     */
    private static final String SELF_DESTRUCT_AT = "self_destruct";

    /**
     * Offers two recoveries when the primary profile cannot be reached: reinstall through a store
     * listing, or open the device admin settings so this copy can be removed. A null context
     * returns without showing anything.
     */
    public static void showPrimaryProfileNotFound(final Context context) {
        if (context == null) {
            return;
        }

        // Read once outside the listeners so that both the store URL and the browser URL name this
        // app's own package.
        String packageName = context.getPackageName();
        Drawable iconDraw = ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(iconDraw)
                .setTitle("Primary Profile Not Found")
                .setMessage("Unable to communicate with the primary profile. Did you uninstall " +
                        "BatApps on that profile? To correct the issue, either re-install " +
                        "BatApps on the primary profile, or remove it from this one.")
                .setPositiveButton("install", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // The market: scheme is handled by an installed store app; the
                                    // https URL in the catch block below opens the same details
                                    // listing in a browser when no store activity can start.
                                    Uri uri = Uri.parse("market://details?id=" + packageName);
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    DevicePolicyManager devicePolicyManager =
                                            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                                    ComponentName deviceAdmin = DeviceAdminReceiver.getComponentName(context);

                                    // temporarily hide the apps that resolve our intent
                                    List<ResolveInfo> possibleActivities =
                                            context.getPackageManager().queryIntentActivities(marketIntent, 0);
                                    // Holds only the packages this loop hid itself, so the restore
                                    // loop below un-hides exactly those and leaves packages that
                                    // were already hidden as they were.
                                    List<ResolveInfo> tempHidden = new ArrayList<>();
                                    for (ResolveInfo info : possibleActivities) {
                                        String tempPackage = info.activityInfo.packageName;
                                        // skip the "android" package and apps that are already hidden
                                        if (!tempPackage.equals("android")
                                                && !devicePolicyManager.isApplicationHidden(deviceAdmin, tempPackage)) {
                                            tempHidden.add(info);
                                            devicePolicyManager.setApplicationHidden(
                                                    deviceAdmin,
                                                    info.activityInfo.packageName,
                                                    true);
                                        }
                                    }
                                    // A failed launch is caught right here, so the un-hide loop
                                    // still runs when no store activity starts; it is then
                                    // thrown on to the browser fallback below.
                                    ActivityNotFoundException launchFailure = null;
                                    try {
                                        context.startActivity(marketIntent);
                                    } catch (ActivityNotFoundException e) {
                                        launchFailure = e;
                                    }
                                    // un-hide the apps hidden above
                                    for (ResolveInfo info : tempHidden) {
                                        devicePolicyManager.setApplicationHidden(
                                                deviceAdmin,
                                                info.activityInfo.packageName,
                                                false);
                                    }
                                    if (launchFailure != null) {
                                        throw launchFailure;
                                    }
                                } catch (ActivityNotFoundException e) {
                                    // This is the web fallback: the same details listing over
                                    // https, which a browser can open.
                                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                    context.startActivity(browserIntent);
                                }
                            }
                        })
                .setNegativeButton("remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Lets the user remove this copy through the system device admin screen;
                        // if that screen cannot be found, showDeviceAdminSettings shows
                        // showUninstallFailed instead.
                        showDeviceAdminSettings(context);
                    }
                });
        builder.create().show();
    }

    /**
     * Confirms removal of the protected profile and logs each outcome to AnalyticsManager: shown,
     * confirmed, support or cancelled. It returns at once on a null context.
     */
    public static void showUninstallProtectedProfile(final Context context) {
        if (context == null) {
            return;
        }

        Drawable iconDraw = ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(iconDraw)
                .setTitle("Remove Protected Profile")
                .setMessage("BatApps is not a typical app. It is an " +
                        "extension of your device's Operating System that manages other apps. " +
                        "If you are unclear on how to use it we would appreciate your feedback " +
                        "and the opportunity to assist you.\n\n" +
                        "To uninstall BatApps you must delete its protected " +
                        "profile. All apps and data in this profile will be deleted if you continue. Tap " +
                        "'DELETE' and then uninstall BatApps as you would a " +
                        "typical app.")
                .setPositiveButton("delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The confirmation is logged before wipeManagedData runs, and that call
                        // swallows its SecurityException, so a failed wipe still counts as
                        // confirmed here.
                        AnalyticsManager.getInstance().logUninstallConfirmed();
                        UIUtils.wipeManagedData(context);
                    }
                })
                .setNegativeButton("support", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsManager.getInstance().logUninstallSupportShown();
                        UIUtils.openSupportEmail(context);
                    }
                })
                .setNeutralButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsManager.getInstance().logUninstallCancelled();
                    }
                })
                .create();
        // The shown event is attached to the built dialog rather than logged before show(), so it
        // fires only once the dialog actually appears on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AnalyticsManager.getInstance().logUninstallShown();
            }
        });
        dialog.show();
    }

    /**
     * Serves as the fallback when the device admin settings component cannot be launched. Ok tries
     * the general security settings instead, and a failure there is only printed.
     */
    public static void showUninstallFailed(final Context context) {
        if (context == null) {
            return;
        }

        Drawable iconDraw = ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(iconDraw)
                .setTitle("Failed to find Settings")
                .setMessage("Unable to find the Device Admin Settings on this device. Some " +
                        "settings may vary depending on the device's manufacturer. Try opening " +
                        "the Settings app an searching for Security, Advanced, or Device Admin Apps.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton("Support", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AnalyticsManager.getInstance().logUninstallSupportShown();
                        UIUtils.openSupportEmail(context);
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the device admin list through an explicit component in the system settings package. A
     * device without that component throws ActivityNotFoundException, which leads to
     * showUninstallFailed.
     */
    public static void showDeviceAdminSettings(final Context context) {
        if (context == null) {
            return;
        }
        try {
            ComponentName cn = new ComponentName("com.android.settings",
                    "com.android.settings.DeviceAdminSettings");
            Intent in = new Intent();
            in.setComponent(cn);
            context.startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showUninstallFailed(context);
        }
    }

    /**
     * Calls DevicePolicyManager.wipeData with no flags, and what gets erased depends on the admin
     * role this app holds. A SecurityException, which is thrown when the app lacks that role, is
     * printed and swallowed, so callers never see it. The context must not be null.
     */
    public static void wipeManagedData(final Context context) {
        try {
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.wipeData(0);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends ACTION_SENDTO with a mailto URI and a prefilled subject through a chooser, so only
     * apps that handle mailto are offered. An ActivityNotFoundException is printed and swallowed.
     */
    public static void openSupportEmail(final Context context) {
        try {
            Uri uri = Uri.parse("mailto:support@example.com?subject=BatApps%20Support");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            context.startActivity(Intent.createChooser(intent, "Email BatApps Support"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms deactivation: Continue logs out with the manual source and finishes the activity.
     * With the skip flag set, the same logout and finish happen at once with no dialog.
     */
    public static void showDeactivateDialog(final Activity context) {
        final SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
        if (preferences.getBoolean(SKIP_DEACTIVATE_DIALOG, false)) {
            // This uses the same logout source as the Continue button, so both paths look alike to
            // AuthManager.
            AuthManager.getInstance().logout(context, Constants.EXTRA_SOURCE_MANUAL);
            context.finish();
            return;
        }

        // inflate checkbox view
        View view = View.inflate(context, R.layout.dialog_checkbox, null);

        // set up checkbox
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        // The flag is written as soon as the box is toggled, not when a button is pressed, so
        // checking it and then tapping Cancel still skips the dialog on later calls. commit writes
        // synchronously.
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SKIP_DEACTIVATE_DIALOG, isChecked);
                editor.commit();
            }
        });
        checkBox.setText("Don't show this message again.");

        // set up alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Deactivate Profile");
        // The dialog is not cancelable, so back presses and outside taps are ignored; only
        // Continue or Cancel closes it, and only Continue logs out.
        builder.setMessage("\n" + "Tap 'Continue' to deactivate your secondary profile. Doing so will hide and silence your protected apps. You can reactivate the profile by navigating to the BatApps icon and entering your PIN.")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AuthManager.getInstance().logout(context, Constants.EXTRA_SOURCE_MANUAL);
                                context.finish();
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Launches ProfileActivatedActivity unless the activation notice is skipped, then finishes the
     * caller in either case. The transition override gives the new activity no enter animation and
     * fades out the closing one.
     */
    public static void showActivateDialogOrFinish(final Activity context) {
        final SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(SKIP_ACTIVATE_DIALOG, false)) {
            context.startActivity(new Intent(context, ProfileActivatedActivity.class));
            context.overridePendingTransition(0, android.R.anim.fade_out);
        }

        context.finish();
    }

    /**
     * Shows the activation notice inside the calling activity and finishes that activity when the
     * dialog is dismissed. This method reads no skip flag; it only writes SKIP_ACTIVATE_DIALOG,
     * which showActivateDialogOrFinish checks.
     */
    public static void showActivateDialog(final Activity context) {
        // inflate checkbox view
        View view = View.inflate(context, R.layout.dialog_checkbox, null);

        // set up checkbox
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SKIP_ACTIVATE_DIALOG, isChecked);
                editor.commit();
            }
        });
        checkBox.setText("Don't show this message again.");

        // set up alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Profile Activated");
        builder.setMessage("\nYour protected profile is now active and your protected apps are available in the applications drawer. To add new apps, deactivate, or configure your profile visit the BatApps '" + "Settings" + "' icon.")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // no-op
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Runs on any dismissal, including the automatic close after OK, so the
                        // activity is finished whenever the notice goes away.
                        context.finish();
                    }
                });
        builder.show();
    }

    /**
     * Opens the system insert-contact screen, first showing a note about protected contacts unless
     * that note is skipped. Both paths show showContactsRequiredDialog when no activity handles
     * the insert intent.
     */
    public static void showAddContactDialog(final Activity context) {
        final SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
        if (preferences.getBoolean(SKIP_ADD_CONTACT_DIALOG, false)) {
            try {
                // The insert action with the raw contacts MIME type is matched by contact editors;
                // no data extras are added, so the form opens empty.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                UIUtils.showContactsRequiredDialog(context);
            }
            return;
        }

        // inflate checkbox view
        View view = View.inflate(context, R.layout.dialog_checkbox, null);

        // set up checkbox
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SKIP_ADD_CONTACT_DIALOG, isChecked);
                editor.commit();
            }
        });
        checkBox.setText("Don't show this message again.");

        // set up alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Protected Contacts");
        builder.setMessage("\n" + "Message threads that contain recipients stored in the protected profile's contacts list will not be visible in the 'Messages for BatApps' companion app. To hide the messages deactivate the second profile and re-activate it to reveal them.")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("Add Contact", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // This is the same fallback as the skip path, so a missing contacts
                            // editor is reported the same way in both.
                            UIUtils.showContactsRequiredDialog(context);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Warns before the status notification setting is turned off. It returns false with nothing
     * shown when the skip flag is set, and true once the dialog is shown. The true comes back
     * before the user chooses, because show() does not block.
     */
    public static boolean showStatusNotificationWarningDialog(final Activity context, final SwitchPreference preference) {
        final SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
        if (preferences.getBoolean(SKIP_DISABLE_STATUS_DIALOG, false)) {
            return false;
        }

        // inflate checkbox view
        View view = View.inflate(context, R.layout.dialog_checkbox, null);

        // set up checkbox
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SKIP_DISABLE_STATUS_DIALOG, isChecked);
                // apply writes to disk in the background, unlike the commit used by the other skip
                // flags. The in-memory value changes at once, so the next check already sees it.
                editor.apply();
            }
        });
        checkBox.setText("Don't show this message again.");

        // set up alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Logout Notification");
        builder.setMessage("\n" + "The logout notification helps conserve battery by avoiding system service restarts and ensures that they running when required. It is recommended that it remain enabled.")
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("Keep Enabled", new DialogInterface.OnClickListener() {
                    // Keeping the setting needs no writes, so the stored value and the switch are
                    // both left as they were.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // no-op
                    }
                })
                .setNegativeButton("Disable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // STATUS_NOTIFICATION_KEY lives in the default preferences, not in
                        // INTERFACE_PREF. The switch is unchecked here by hand so the UI matches
                        // the stored value.
                        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = defaultPreferences.edit();
                        editor.putBoolean(ManagedProfileSettingsFragment.STATUS_NOTIFICATION_KEY, false);
                        editor.apply();
                        preference.setChecked(false);
                        // The service is started only after the new false value has been applied
                        // to the default preferences.
                        StatusService.startService(context);
                    }
                });
        builder.show();
        return true;
    }

    /**
     * Tells the user that a contacts app is needed; showAddContactDialog calls it when no activity
     * handles the insert intent. A null context returns at once.
     */
    public static void showContactsRequiredDialog(final Context context) {
        if (context == null) {
            return;
        }

        Drawable iconDraw = ContextCompat.getDrawable(context, R.drawable.ic_launcher_contacts);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(iconDraw)
                .setTitle("Contacts App Required")
                .setMessage("Adding a contact to the protected profile requires a 'Contacts' " +
                        "app. Please enable one from the 'Enable Protected Apps' settings screen " +
                        "and try again.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // no-op
                            }
                        });
        builder.create().show();
    }

    /**
     * Explains self destruct, then opens the time picker on Continue; with the skip flag set, it
     * goes straight to the picker. The name in the message is chosen by isDisguised and placed
     * through the %s placeholder.
     */
    public static void showSelfDestructDialog(final Activity context, boolean isDisguised) {
        final SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
        if (preferences.getBoolean(SKIP_SELF_DESTRUCT_DIALOG, false)) {
            showSelfDestructTimer(context);
            return;
        }

        // inflate checkbox view
        View view = View.inflate(context, R.layout.dialog_checkbox, null);

        // set up checkbox
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SKIP_SELF_DESTRUCT_DIALOG, isChecked);
                editor.commit();
            }
        });
        checkBox.setText("Don't show this message again.");

        // set up alert dialog
        String appName = isDisguised ? "Calculator" : "BatApps";
        String msg = "Self Destruct is the feature we hope you never have to use. It can be useful if you suspect your device may soon be in the custody of others, for example, while crossing a security check point or during a routine traffic stop.\n\n" +
                "After prompting to set a timeout, the protected profile will be deactivated. " +
                "If it is not reactivated before the specified time, all the apps and data " +
                "associated with the profile will be deleted. Abort the self destruct request by " +
                "activating the profile as usual from the '%s' icon.";
        // String.format fills the single %s, and the text has no other percent signs that
        // String.format would read as format specifiers.
        msg = String.format(msg, appName);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Self Destructing Profile");
        builder.setMessage("\n" + msg)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showSelfDestructTimer(context);
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Opens a time picker. Once a time is set, it arms the self destruct: it stores the fire time,
     * schedules the alarm, logs out, shows a countdown toast and finishes the activity. Cancelling
     * the picker does none of these.
     */
    private static void showSelfDestructTimer(final Activity context) {
        // The default choice is one hour ahead with the current minute, wrapped past midnight, so
        // at 23:40 the picker opens at 00:40.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                // Only hour and minute are set, so the seconds and milliseconds stay those of the
                // moment the callback ran, and the date starts as today.
                Calendar selfDestructTime = Calendar.getInstance();
                selfDestructTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                selfDestructTime.set(Calendar.MINUTE, minutes);

                // a time that is not in the future means the same time tomorrow
                Calendar now = Calendar.getInstance();
                // For example, at 22:00, picking 06:30 gives today at 06:30, which is not after
                // now, so 24 hours are added and the alarm fires tomorrow at 06:30. Picking the
                // current hour and minute also lands tomorrow, because selfDestructTime was built
                // before now and so is not after it.
                if (!selfDestructTime.after(now)) {
                    selfDestructTime.add(Calendar.HOUR_OF_DAY, 24);
                }

                SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // The fire time is stored before the alarm is set, so isSelfDestructEnabled
                // reports true from here on; commit blocks until the value is written.
                editor.putLong(SELF_DESTRUCT_AT, selfDestructTime.getTimeInMillis());
                editor.commit();
                // getSelfDestructPendingIntent cancels any earlier matching PendingIntent, so only
                // the intent given to this alarm stays live.
                PendingIntent pendingIntent = getSelfDestructPendingIntent(context);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP with setAndAllowWhileIdle wakes the device and is allowed to fire
                // while it idles. The time is wall-clock, in milliseconds since the epoch.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, selfDestructTime.getTimeInMillis(), pendingIntent);

                // close session and log out
                AuthManager.getInstance().logout(context, Constants.EXTRA_SOURCE_SELF_DESTRUCT);

                // Whole seconds between now and the fire time, with fractions dropped. Example:
                // firing at 16:15:20 from 14:30:20 gives 6300 s, so hours = 1 and
                // remainderMinutes = 105 - 60 = 45, which reads "1 hour and 45 minutes".
                long difference = (selfDestructTime.getTimeInMillis() - now.getTimeInMillis()) / 1000; // seconds
                int hours = (int) (difference / 3600);
                // remainderMinutes is the whole minutes left after the full hours are taken out,
                // always 0 to 59. With 7200 s, hours is 2 and remainderMinutes is 0, so the " and
                // " and minute parts are empty and the text ends with "2 hours".
                int remainderMinutes = (int) (difference / 60) - (hours * 60);
                // The seven %s slots hold the hour count, " hour", a plural s, " and ", the minute
                // count, " minute" and a plural s. Each slot is filled or left as an empty string
                // by the conditions below.
                String msg = "BatApps will self destruct in %s%s%s%s%s%s%s";
                msg = String.format(msg,
                        hours > 0 ? hours : "",
                        hours > 0 ? " hour" : "",
                        hours > 1 ? "s" : "",
                        hours > 0 && remainderMinutes > 0 ? " and " : "",
                        remainderMinutes > 0 ? remainderMinutes : "",
                        remainderMinutes > 0 ? " minute" : "",
                        remainderMinutes > 1 ? "s" : "");
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                context.finish();
            }
        }, hour, minute, DateFormat.is24HourFormat(context));
        dialog.show();
    }

    /**
     * Builds the broadcast to AlarmReceiver with the self-destruct action and request code 0.
     * FLAG_CANCEL_CURRENT cancels any live PendingIntent that matches the same intent and code
     * before making a new one. FLAG_IMMUTABLE keeps senders from filling in the intent.
     */
    public static PendingIntent getSelfDestructPendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(Constants.ACTION_SELF_DESTRUCT);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Armed means a stored fire time above zero. A missing key reads as 0, so a profile that never
     * set a timer is reported as not armed. The stored time is not compared with the clock here.
     */
    public static boolean isSelfDestructEnabled(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
        return preferences.getLong(SELF_DESTRUCT_AT, 0) > 0;
    }

    /**
     * Disarms by writing 0 rather than removing the key; the scheduled alarm itself is not
     * cancelled here.
     */
    public static void resetSelfDestructEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(INTERFACE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(SELF_DESTRUCT_AT, 0);
        editor.commit();
    }

    // util
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Draws the drawable into a new ARGB_8888 bitmap at its intrinsic size; a null drawable
        // gives null.
        if (drawable == null) {
            return null;
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Bitmap.createBitmap rejects a width or height of zero or less, and drawables with no
        // intrinsic size, such as a ColorDrawable, report -1.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas so the drawable fills the bitmap; a drawable draws
        // into its bounds, so without them nothing useful would appear.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
