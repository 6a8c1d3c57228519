/*
 * Checks that the notification left after the unread message is removed shows the latest battery
 * level, 80, not the 50 that was current when the message arrived. The test shows a status (first
 * argument 0), a message (1) and a newer status, then removes 1. It then inflates the content view
 * the shadow NotificationManager holds under id 1 and reads its battery text.
 */
package com.velnenor.xperialink.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.velnenor.xperialink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XperiaLinkNotificationTest {

    @Test
    public void statusShownOnceTheUnreadMessageIsDismissedHasTheLatestBattery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        XperiaLinkNotification notification = new XperiaLinkNotification(app);
        XperiaLinkServiceImpl.ConnectionInfoImpl info =
                new XperiaLinkServiceImpl.ConnectionInfoImpl("00:11:22:33:44:55");
        info.batteryLevel = 50;
        // Each call gets its own clone, so raising batteryLevel on info later changes only what
        // the third call sees.
        notification.showNotification(0, (XperiaLinkService.ConnectionInfo) info.clone());
        notification.showNotification(1, (XperiaLinkService.ConnectionInfo) info.clone());
        // The phone's battery changes while the unread message is shown.
        info.batteryLevel = 80;
        notification.showNotification(0, (XperiaLinkService.ConnectionInfo) info.clone());

        notification.removeNotification(1);

        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // apply inflates the RemoteViews into real views so the text can be read; the expected
        // string is formatted from 80 with the same resource.
        TextView battery = shadowOf(manager).getNotification(1).contentView.apply(app, null)
                .findViewById(R.id.notification_battery_charge_text);
        assertEquals(app.getString(R.string.xl_client_widget_battery_level_txt, 80),
                battery.getText().toString());
        notification.dispose();
    }
}
