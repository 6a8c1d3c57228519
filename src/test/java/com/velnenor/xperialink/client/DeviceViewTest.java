/*
 * Inflates the device row layout inside a bare Robolectric activity and sets its connection state
 * directly. It checks that the row's button is disabled after state 4 and enabled again once state
 * 1 follows.
 */
package com.velnenor.xperialink.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.velnenor.xperialink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceViewTest {

    @Test
    public void buttonDisabledWhileDisconnectingIsEnabledAgainByTheNextState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated with a null parent, so the check depends only on updateConnectionState changing
        // the button.
        DeviceView view = (DeviceView) activity.getLayoutInflater()
                .inflate(R.layout.client_settings_device_view, null);
        View button = view.findViewById(R.id.device_view_button);

        view.updateConnectionState(4);
        assertFalse(button.isEnabled());
        view.updateConnectionState(1);
        assertTrue(button.isEnabled());
    }
}
