/*
 * Inherits all command handling from CrossProfileActivity unchanged; only the class name differs.
 */
package com.caltaria.android.crossprofile;

public class PrimaryToProtectedActivity extends CrossProfileActivity {
}
