/*
 * Finds the display name for a phone number by querying the contacts PhoneLookup filter URI and
 * returning the name from the first matching row, or null when there is no number, no match or a
 * query error.
 */
package com.velnenor.xperialink.server.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.velnenor.xperialink.common.XlLog;

/**
 * Contains auxiliary methods used in ContactServer.
 */
public class ContactUtil {

    private static final String SUB_TAG = "[" + ContactUtil.class.getSimpleName() + "] ";

    /**
     * Retrieves the contact name by the phone number.
     * @param context context of caller.
     * @param number the phone number to get the contact name.
     * @return the contact name.
     */
    public static String getContactName(Context context, String number) {
        // Null or empty input returns null without querying.
        if (number == null || number.equals("")) {
            return null;
        }

        String contactName = null;
        ContentResolver resolver = context.getContentResolver();
        // Uri.encode escapes characters such as + or # so the number stays one path segment.
        Uri searchUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
         String[] sPhoneLookupProjection = new String[] {
             ContactsContract.PhoneLookup.NUMBER,
             ContactsContract.PhoneLookup.DISPLAY_NAME,
             ContactsContract.PhoneLookup._ID
         };

         Cursor cursor = null;
         try {
             cursor =
                 resolver.query(searchUri, sPhoneLookupProjection, null, null, null);
             if (cursor == null) {
                 // A null cursor means the query gave no result set, so null is returned.
                 return null;
             } else {
                 // Only the first row is read, so when several contacts share a number the first
                 // row returned decides the name.
                 if (cursor.moveToFirst()) {
                     int nameIndex = cursor.getColumnIndex(
                             ContactsContract.PhoneLookup.DISPLAY_NAME);
                     // getColumnIndex returns -1 when the column is absent, and the name then
                     // stays null.
                     if (nameIndex != -1) {
                         contactName = cursor.getString(nameIndex);
                     }
                 }
             }
         } catch (Exception e) {
             XlLog.d(SUB_TAG, "Exception : " + e);
         } finally {
             // Runs on every path, including the early return, so the cursor is always closed.
             if (cursor != null)
                 cursor.close();
         }

         return contactName;
    }
}
