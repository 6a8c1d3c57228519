/*
 * Builds the about activity and checks two things. Its framework action bar must have
 * DISPLAY_HOME_AS_UP set. Its legal list must show exactly two rows, terms of use and then app
 * info, read from each row's title view. The text comparisons rely on the default English strings.
 */
package com.velnenor.xperialink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.xperialink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XperiaLinkAboutActivityTest {

    @Test
    public void showsTermsOfUseAndAppInfoRowsUnderAnActionBarWithUp() {
        XperiaLinkAboutActivity activity =
                Robolectric.buildActivity(XperiaLinkAboutActivity.class).setup().get();

        // The application theme gives the framework action bar the screen sets its up button on.
        ActionBar actionBar = activity.getActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ListView list = (ListView) activity.findViewById(R.id.about_legal_disclaimer_list);
        // getChildCount counts rows that were laid out, so setup must have run layout for both
        // rows to be present.
        assertEquals(2, list.getChildCount());
        assertEquals("Terms of use", ((TextView) list.getChildAt(0)
                .findViewById(R.id.about_preference_title)).getText().toString());
        assertEquals("App info", ((TextView) list.getChildAt(1)
                .findViewById(R.id.about_preference_title)).getText().toString());
    }
}
