/*
 * Holds the intent extra key that carries a notification id to cancel.
 */
package com.caltaria.android.common;

public class CommonConstants {
    // Intent Extras
    public static final String EXTRA_NOTIFICATION_ID = "com.caltaria.android.common.extra.EXTRA_NOTIFICATION_ID";
}
