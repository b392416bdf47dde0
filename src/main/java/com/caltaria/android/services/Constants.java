/*
 * Holds the shared string and int constants for the app: intent action and extra keys, URI
 * schemes, package names and notification channel IDs. StatusService reads the channel IDs, the
 * logout source tags and the disable action from here. Intent actions and extras are matched by
 * exact string, so changing a value breaks any sender or receiver that still uses the old text.
 */
package com.caltaria.android.services;

public class Constants {

    /**
     * Both flags are compile-time constants, so Java inlines their values into every class that
     * reads them; after changing one, rebuild all dependent classes, not just this one.
     */
    public final static boolean DEBUG = false;
    public final static boolean EXPERIMENTAL_TOR = false;

    /**
     * The prefix already includes the :// separator, so callers append only what follows it.
     */
    public final static String URI_SCHEME = "batphone://";
    public final static String MAILTO_SUPPORT = "mailto:support@vendor.example?subject=BatApps%20Support";

    public final static String EXTRA_PROVISIONING_SECRET_KEY = "com.caltaria.android.extra.EXTRA_PROVISIONING_SECRET_KEY";
    public final static String EXTRA_PROVISIONING_MAC = "com.caltaria.android.extra.EXTRA_PROVISIONING_MAC";

    public final static String EXTRA_IS_UNLIMITED = "com.caltaria.android.extra.EXTRA_IS_UNLIMITED";
    public final static String EXTRA_PACKAGENAME = "com.caltaria.android.extra.EXTRA_PACKAGENAME";

    public final static String EXTRA_DISGUISE = "com.caltaria.android.ui.extra.EXTRA_DISGUISE";
    public final static String EXTRA_CONTACTS_LIST = "com.caltaria.android.ui.extra.EXTRA_CONTACTS";

    /**
     * These are intent action strings, matched with equals; StatusService's status receiver, for
     * example, compares the incoming action against ACTION_ACTIVATE_APP_LATER.
     */
    public final static String ACTION_ENABLE = "com.caltaria.android.ui.action.ENABLE";
    public final static String ACTION_DISABLE = "com.caltaria.android.ui.action.DISABLE";
    public final static String ACTION_DISGUISE = "com.caltaria.android.ui.action.DISGUISE";
    public final static String ACTION_UNDISGUISE = "com.caltaria.android.ui.action.UNDISGUISE";
    public final static String ACTION_DISGUISE_MESSAGES = "com.caltaria.android.ui.action.DISGUISE_MESSAGES";
    public final static String ACTION_SET_HOME = "com.caltaria.android.ui.action.SET_HOME";
    public final static String ACTION_ACTIVATE_APP = "com.caltaria.android.ui.action.ACTION_ACTIVATE_APP";
    public final static String ACTION_ACTIVATE_APP_LATER = "com.caltaria.android.ui.action.ACTION_ACTIVATE_APP_LATER";
    public final static String ACTION_GO_HOME_AND_SET_AS_DEFAULT = "com.caltaria.android.ui.action.GO_HOME_AND_SET_AS_DEFAULT";
    public final static String ACTION_SHOW_CALC_SETTINGS = "com.caltaria.android.ui.action.CALC_SETTINGS";
    public final static String ACTION_SHOW_MESSAGES_SETTINGS = "com.caltaria.android.ui.action.MESSAGES_SETTINGS";
    public final static String ACTION_REQUEST_IS_HOME = "com.caltaria.android.ui.action.REQUEST_IS_HOME";
    public final static String ACTION_OPEN_URL = "com.caltaria.android.ui.action.OPEN_URL";

    /**
     * These are int codes, separate from the string actions despite the shared ACTION_ prefix, so
     * they cannot stand in for an intent action string.
     */
    public final static int ACTION_NONE = 0;
    public final static int ACTION_SHOW_SETTINGS = 1;
    public final static int ACTION_SHOW_APPS = 2;

    public final static String ACTION_REFRESH_CONVERSATIONS = "com.caltaria.android.ui.action.REFRESH_CONVERSATIONS";
    public final static String ACTION_SELF_DESTRUCT = "com.caltaria.android.ui.action.ACTION_SELF_DESTRUCT";
    public final static String ACTION_SAVE_CONTACTS = "com.caltaria.android.ui.action.SAVE_CONTACTS";

    public final static String TO_PROTECTED_HOST = "protected";
    public final static String TO_PRIMARY_HOST = "primary";

    // Various Batphone broadcast receiver intent extras
    public static final String EXTRA_POST_LOGIN_ACTION = "com.caltaria.android.ui.extra.POST_LOGIN_ACTION";
    /**
     * Despite its name this is an extra key: StatusService puts ACTION_DISABLE under it in the
     * logout action of the status notification.
     */
    public static final String CUSTOM_ACTION = "com.caltaria.android.ui.extra.CUSTOM_ACTION";
    public static final String EXTRA_ACTION_SOURCE = "com.caltaria.android.ui.extra.ACTION_SOURCE";
    /**
     * These are logout source tags passed to AuthManager.logout, and StatusService sends
     * EXTRA_SOURCE_SCREEN and EXTRA_SOURCE_DEVICE_SHUTDOWN. Several values do not mirror their
     * field names, so compare against the constants rather than retyping the strings.
     */
    public static final String EXTRA_SOURCE_NOTIFICATION = "com.caltaria.android.ui.extra.LOGOUT_NOTIFICATION";
    public static final String EXTRA_SOURCE_MANUAL = "com.caltaria.android.ui.extra.MANUAL";
    public static final String EXTRA_SOURCE_TIMEOUT = "com.caltaria.android.ui.extra.TIMEOUT_ALARM";
    public static final String EXTRA_SOURCE_DEVICE_SHUTDOWN = "com.caltaria.android.ui.extra.DEVICE_SHUTDOWN";
    public static final String EXTRA_SOURCE_SELF_DESTRUCT = "com.caltaria.android.ui.extra.SELF_DISTRUCT";
    public static final String EXTRA_SOURCE_SCREEN = "com.caltaria.android.ui.extra.SCREEN_STATE";
    public static final String EXTRA_SOURCE_UNKNOWN = "com.caltaria.android.ui.extra.UNKNOWN";
    public static final String EXTRA_URL_TO_OPEN = "com.caltaria.android.ui.extra.URL_TO_OPEN";

    public static final String SIGNAL_URI_SCHEME = "batsignal://";
    /**
     * Package name of the Google Play store app.
     */
    public static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    public static final String BATSIGNAL_PACKAGENAME = "com.batsignal.android";

    /**
     * StatusService.onCreate registers channels under these IDs. The system keeps a channel's
     * behaviour once it exists, so changing an ID creates a new channel rather than altering the
     * old one.
     */
    public static final String STATUS_NOTIFICATION_CHANNEL_ID = "batapps_status_channel_1";
    public static final String PACKAGE_NOTIFICATION_CHANNEL_ID = "batapps_apps_channel_2";
}
