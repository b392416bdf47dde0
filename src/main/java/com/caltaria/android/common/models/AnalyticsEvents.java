/*
 * Defines the event names, parameter keys and fixed parameter values that AnalyticsManager sends
 * to Firebase Analytics. Reports show the string values, not the constant names, so changing a
 * value starts a new event name, while renaming a constant does not. Param holds bundle keys, and
 * Value holds the values used for some of those keys.
 */
package com.caltaria.android.common.models;

public class AnalyticsEvents {
    public static final String LAUNCHER_CREATED = "launcher_created";

    public static final String SHOW_SETTINGS = "show_settings";
    public static final String SESSION_ACTIVATED = "session_activated";
    public static final String SESSION_DEACTIVATED = "session_deactivated";
    public static final String APP_DISGUISED = "app_disguised";
    public static final String APP_UNDISGUISED = "app_undisuised";

    public static final String SHOW_CALC_SETTINGS = "show_calc_settings";

    public static final String SHOW_APPS_SETTINGS = "show_apps_settings";
    public static final String APP_ENABLED = "app_enabled";
    public static final String APP_LAUNCHED = "app_launched";

    public static final String APP_PURCHASE_REQUIRED = "app_purchase_required";
    /**
     * Both canceled events report the matching required event's name with a _canceled suffix.
     */
    public static final String APP_PURCHASE_CANCELED = "app_purchase_required_canceled";
    public static final String APP_PURCHASE_CONFIRMED = "app_purchase_confirmed";
    public static final String APP_FREE_CONFIRMED = "app_free_confirmed";
    /**
     * Logged by logUnlimitedPurchasePressed with an empty bundle.
     */
    public static final String UNLIMITED_NOTIFICATION_PRESSED = "unlimited_purchase_pressed";
    public static final String PURCHASE_ITEM = "purchase_item";
    public static final String PURCHASE_ITEM_SUCCEEDED = "purchase_item_succeeded";
    public static final String PURCHASE_ITEM_CANCELED = "purchase_item_canceled";
    public static final String PURCHASE_ITEM_FAILED = "purchase_item_failed";
    public static final String STORE_NOT_AVAILABLE = "store_not_available";

    public static final String DISGUISE_PURCHASE_REQUIRED = "disguise_purchase_required";
    public static final String DISGUISE_PURCHASE_CANCELED = "disguise_purchase_required_canceled";
    public static final String DISGUISE_PURCHASE_CONFIRMED = "disguise_purchase_confirmed";

    public static final String UNINSTALL_SHOWN = "uninstall_shown";
    public static final String UNINSTALL_SUPPORT_SHOWN = "uninstall_support";
    public static final String UNINSTALL_CONFIRM = "uninstall_confirmed";
    public static final String UNINSTALL_CANCELLED = "uninstall_cancelled";

    /**
     * Bundle keys; AnalyticsManager adds APP_NAME and PURCHASE_SKU only when their values are
     * non-null.
     */
    public static final class Param {
        public static final String SOURCE = "source";
        public static final String APP_NAME = "app_name";
        public static final String APP_SUGGESTED = "app_suggested";
        public static final String DISGUISE_TYPE = "disguise_type";
        public static final String PURCHASE_SKU = "purchase_sku";
    }

    /**
     * SOURCE_ICON is the default when logSettingsShown gets null; SOURCE_AUTH_SCREEN is put in the
     * intent CrossProfileActivity uses to open profile settings after login.
     */
    public static final class Value {
        public static final String SOURCE_AUTH_SCREEN = "source_auth_screen";
        public static final String SOURCE_ICON = "source_icon";
        public static final String DISGUISE_TYPE_CALCULATOR = "type_calculator";
    }
}
