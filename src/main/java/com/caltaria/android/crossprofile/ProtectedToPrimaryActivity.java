/*
 * A second CrossProfileActivity entry point with identical behaviour and no added members.
 */
package com.caltaria.android.crossprofile;

public class ProtectedToPrimaryActivity extends CrossProfileActivity {
}
