/*
 * Checks the widget configuration activity in server mode for widget id 7, which the shadow
 * manager has bound to the widget provider. The activity must return RESULT_OK during setup and
 * push the phone widget layout to that id. Because the layout may arrive after setup, the test
 * polls the shadow manager for up to 5 s. tearDown removes the server widget manager instance, so
 * that the next test builds a fresh one.
 */
package com.velnenor.xperialink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.server.XperiaLinkServerWidgetManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {

    @After
    public void tearDown() {
        XperiaLinkServerWidgetManager.removeInstance();
    }

    @Test
    public void widgetConfiguredInPhoneModeGetsThePhoneWidget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        XperiaLinkUtility.saveSettingsApplicationModeToSharedPrefs(app, "server");
        // The launcher has bound widget 7 and asks the app to configure it.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.bindAppWidgetId(7, new ComponentName(app, XperiaLinkWidgetProvider.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity activity = Robolectric.buildActivity(WidgetActivity.class, configure).setup().get();

        // The result must already be set when setup returns, before the widget view is looked at.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        View view = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline
                && (view = widgets.getViewFor(7)) == null) {
            Thread.sleep(10);
        }
        // Finding server_widget_image in the view pushed for id 7 shows that the server-side
        // layout was applied.
        assertNotNull(view.findViewById(R.id.server_widget_image));
    }
}
