/*
 * Drops ISO control characters, such as line breaks and tabs, from typed or pasted text. The
 * builder is created only at the first control character and starts with the clean prefix, so
 * input without any returns null. Example: "ab\ncd" becomes "abcd".
 */
package com.velnenor.xperialink.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter of the connection-name field. A connection name is one line of text: it is shown
 * as a title, in list rows, in the notification and on the widget, so line breaks, tabs and other
 * control characters are dropped from what is typed or pasted.
 */
public class ConnectionNameFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        StringBuilder filtered = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isISOControl(c)) {
                if (filtered == null) {
                    filtered = new StringBuilder(source.subSequence(start, i));
                }
            } else if (filtered != null) {
                filtered.append(c);
            }
        }
        // null keeps the input as it is.
        return filtered;
    }
}
