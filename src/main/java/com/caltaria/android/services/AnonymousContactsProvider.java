/*
 * Queries the contacts provider's phone rows for the number column only, and collects each value
 * in cursor order into a new list.
 */
package com.caltaria.android.services;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone numbers of this profile's contacts.
 */
public class AnonymousContactsProvider {

    public static List<String> getAnonymousPhoneNumbers(Context context) {
        List<String> phoneNumbers = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            // A null cursor gives an empty list, and try-with-resources closes a non-null cursor.
            while (cursor != null && cursor.moveToNext()) {
                // A contact with several numbers adds several entries, and duplicates are kept.
                phoneNumbers.add(cursor.getString(0));
            }
        }
        return phoneNumbers;
    }
}
