/*
 * Checks under Robolectric that stopping a widget animation leaves the bound widget showing the
 * not-connected status icon. The test binds widget id 7 to the provider and registers that
 * widget's RemoteViews with a connecting-policy animation. It then starts and stops the animation
 * and reads the image the shadow widget manager rendered for id 7.
 */
package com.velnenor.xperialink.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XperiaLinkWidgetProvider2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetAnimationTest {

    @Test
    public void stoppedAnimationPutsTheWidgetBackToItsNotConnectedIcon() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The id must be bound to a provider before getViewFor can hand back its rendered view,
        // and every later step uses the same id 7.
        widgets.bindAppWidgetId(7, new ComponentName(app, XperiaLinkWidgetProvider2.class));
        WidgetAnimation animation = new WidgetAnimation(app, WidgetAnimation.POLICY_CONNECTING);
        animation.addWidget(7, new RemoteViews(app.getPackageName(), R.layout.common_widget));
        animation.start();

        animation.stop();

        ImageView icon = widgets.getViewFor(7).findViewById(R.id.widget_connection_status_image_btn);
        // getCreatedFromResId reports which drawable resource the image was loaded from, so the
        // check compares resource ids rather than bitmaps.
        assertEquals(R.drawable.xl_client_widget_not_connected,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
