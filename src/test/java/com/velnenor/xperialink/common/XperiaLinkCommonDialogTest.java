/*
 * Shows a renaming dialog built with an empty connection name inside a bare activity. OK must
 * start disabled and become enabled as soon as a name is typed into the field.
 */
package com.velnenor.xperialink.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.velnenor.xperialink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XperiaLinkCommonDialogTest {

    @Test
    public void renamingAnEmptyNameOpensWithOkDisabledUntilANameIsTyped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XperiaLinkCommonDialog dialog = new XperiaLinkCommonDialog.Builder(activity,
                XperiaLinkCommonDialog.TYPE_RENAMING_DIALOG).setConnectionName("").create();
        dialog.show();

        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.rename_connection_dialog_body)).setText("Tablet");
        // No looper idle comes between the two steps, so the dialog must update the button during
        // setText itself.
        assertTrue(ok.isEnabled());
    }
}
