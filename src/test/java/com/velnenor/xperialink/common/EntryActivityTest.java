/*
 * Drives the launcher entry activity under Robolectric with native graphics in client and server
 * mode, and asserts which activity remains after the chain of self-finishing activities. It also
 * saves PNGs of the screens under target/screens. Each test writes the mode preference first and
 * then creates that mode's services through createService, which waits until each service has
 * parsed its stored connection info and makes it answer binds. start then follows started intents
 * until one activity stays. Pairing data is registered between two start calls, and the service is
 * created again so that it rereads the data. The services live in mServices until tearDown
 * destroys them.
 */
package com.velnenor.xperialink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.json.ClientInfoForAutoPairing;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.server.ServerUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The start as the launcher gives it, in each application mode. Also the README's start command:
 * it writes the first screens to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so a service created again replaces and destroys the earlier one of
     * its class and binds reach only the newest.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();

    @After
    public void tearDown() {
        // Each test leaves its last created service of each class here, and destroying them ends
        // their lifecycle before the next test builds its own.
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
    }

    @Test
    public void clientStartsWithSetupThenSettingsOncePaired() throws Exception {
        // With no mode saved, the start lands on the client side, so only the client service is
        // created; an unpaired client must end on the setup screen.
        createService(com.velnenor.xperialink.client.XperiaLinkServiceImpl.class);
        Activity first = start();
        assertEquals(com.velnenor.xperialink.client.SetupActivity.class, first.getClass());
        screenshot(first, "client");

        ServerInfo phone = new ServerInfo();
        phone.productName = "Phone";
        phone.btAddress = "00:11:22:33:44:55";
        // Stores the phone as the paired server through ClientUtil. The service is then created
        // again below so that it parses the stored entry; the old instance had parsed before the
        // entry existed.
        ClientUtil.getInstance(mApp, phone.btAddress, "MDLvPcS7Lhv6ZTFgE7GzHw==").registerServerInfo(phone);
        createService(com.velnenor.xperialink.client.XperiaLinkServiceImpl.class);
        Activity settings = start();
        assertEquals(com.velnenor.xperialink.client.SettingsActivity.class, settings.getClass());
        screenshot(settings, "client_settings");
    }

    @Test
    public void serverStartsWithSetupThenSettingsOncePaired() throws Exception {
        // As the mode switch of the client's settings menu writes it.
        XperiaLinkUtility.saveSettingsApplicationModeToSharedPrefs(mApp, "server");
        // Both service classes get a created instance, so a bind to either one resolves while the
        // app runs in server mode.
        createService(com.velnenor.xperialink.client.XperiaLinkServiceImpl.class);
        createService(com.velnenor.xperialink.server.XperiaLinkServiceImpl.class);
        Activity first = start();
        assertEquals(com.velnenor.xperialink.server.SetupActivity.class, first.getClass());
        screenshot(first, "server");

        // registerTablet stores one tablet through ServerUtil, and the server service created
        // after it parses that entry, so the next start ends on the server settings screen.
        registerTablet();
        createService(com.velnenor.xperialink.server.XperiaLinkServiceImpl.class);
        Activity settings = start();
        assertEquals(com.velnenor.xperialink.server.SettingsActivity.class, settings.getClass());
        screenshot(settings, "server_settings");
    }

    @Test
    public void phoneMenuOpensAboutThenSwitchesToTabletModeAndTheStartGivesTheTabletSide()
            throws Exception {
        XperiaLinkUtility.saveSettingsApplicationModeToSharedPrefs(mApp, "server");
        registerTablet();
        createService(com.velnenor.xperialink.client.XperiaLinkServiceImpl.class);
        createService(com.velnenor.xperialink.server.XperiaLinkServiceImpl.class);
        Activity settings = start();
        // The activity fills the menu itself, so findItem returns its real items and selecting
        // them runs its own handlers without an action bar being shown.
        Menu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);

        // The about entry only starts an activity. getNextStartedActivity consumes that recorded
        // intent, so the later assertion sees the intent started by the mode switch instead.
        settings.onMenuItemSelected(0, menu.findItem(R.id.settings_menu_about_application));
        assertEquals(XperiaLinkAboutActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // Switch mode: the tablet row, OK, then OK to unregistering the tablet. (Robolectric's
        // showDialog skips onCreateDialog(int, Bundle), so each dialog is made as the platform
        // makes it.)
        settings.onMenuItemSelected(0, menu.findItem(R.id.settings_menu_switch_application_mode));
        // Picking the client_mode row and pressing OK chooses client mode, and idling the main
        // looper runs the posted work that leads to the confirmation dialog.
        AlertDialog select = showDialog(settings, XperiaLinkCommonDialog.TYPE_APP_MODE_SELECTION_DIALOG);
        select.findViewById(R.id.client_mode).performClick();
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the prompt unregisters the tablet and starts the client entry activity, as
        // the assertions below check.
        showDialog(settings, XperiaLinkCommonDialog.TYPE_APP_MODE_CHANGE_CONFIRMATION_DIALOG)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(com.velnenor.xperialink.client.EntryActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // An empty connection list on the server service shows that the registered tablet was
        // removed by the switch.
        assertTrue(((com.velnenor.xperialink.server.XperiaLinkServiceImpl) mServices.get(
                com.velnenor.xperialink.server.XperiaLinkServiceImpl.class).get()).getConnectionInfos().isEmpty());
        // The mode preference may not be written yet when the clicks return. The test therefore
        // polls for up to 5 s for "client" before it creates the client service and starts again,
        // so that the start does not read the server mode.
        long deadline = System.currentTimeMillis() + 5000;
        while (!"client".equals(XperiaLinkUtility.getApplicationMode(mApp))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        createService(com.velnenor.xperialink.client.XperiaLinkServiceImpl.class);
        assertEquals(com.velnenor.xperialink.client.SetupActivity.class, start().getClass());
    }

    /**
     * Calls the activity's onCreateDialog(int, Bundle) through reflection with a null bundle and
     * shows the result, so its buttons and views exist for clicks. The cast requires the activity
     * to return an AlertDialog for that id.
     */
    private static AlertDialog showDialog(Activity activity, int id) {
        AlertDialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, null));
        dialog.show();
        return dialog;
    }

    /**
     * Registers one tablet through ServerUtil with a fixed address, uuid, serial and key. Services
     * created before this call do not see the tablet; only those created afterwards read it.
     */
    private void registerTablet() {
        ClientInfoForAutoPairing tablet = new ClientInfoForAutoPairing();
        tablet.productName = "Tablet";
        tablet.btAddress = "66:77:88:99:AA:BB";
        tablet.uuid = "00000000-0000-0000-0000-000000000001";
        tablet.userSerialNo = "0";
        tablet.secretKey = "MDLvPcS7Lhv6ZTFgE7GzHw==";
        ServerUtil.getInstance(mApp).registerClientInfo(tablet);
    }

    /**
     * The service, created as Android creates it (again, so that it reads the preferences anew),
     * answers every bind of its class.
     */
    private void createService(Class<? extends Service> serviceClass) throws Exception {
        Intent intent = new Intent(mApp, serviceClass);
        // Destroying the held instance first keeps at most one live service per class.
        if (mServices.containsKey(serviceClass)) {
            mServices.remove(serviceClass).destroy();
        }
        ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent).create();
        mServices.put(serviceClass, service);
        // Robolectric's SystemClock.sleep does not wait for the thread that reads the preferences.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls the service's private mIsConnectionInfosParsed flag every 10 ms for up to 5 s. The
        // test goes on once the flag is set or the deadline passes.
        while (!(Boolean) ReflectionHelpers.getField(service.get(), "mIsConnectionInfosParsed")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Registers the binder from onBind, so that a bindService with an intent equal to this one
        // receives it; this is the same intent the service was built with.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, serviceClass), service.get().onBind(intent));
    }

    /**
     * Starts the launcher, agrees to the terms of use when they are shown, and follows the
     * activities that finish at once to the one that stays.
     */
    private Activity start() throws Exception {
        // Each pass builds the activity named by the last started intent, runs it through create,
        // start and resume, and drains the main looper so that its posted work runs before the
        // finish check.
        Intent next = new Intent(mApp, EntryActivity.class);
        while (true) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Agreeing writes the legal_disclaimer preference, possibly after the click returns.
            // Waiting up to 5 s for it keeps the following activities from showing the terms
            // again.
            if (activity instanceof TermsOfUseActivity) {
                screenshot(activity, "terms_of_use");
                activity.findViewById(R.id.terms_of_use_button_agree).performClick();
                long deadline = System.currentTimeMillis() + 5000;
                while (!mApp.getSharedPreferences("xperia_link_legal_disclaimer", Context.MODE_PRIVATE)
                        .getBoolean("legal_disclaimer", false) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
            }
            // An activity that finished itself has started the next one, which
            // getNextStartedActivity returns for the next pass of the loop.
            if (!activity.isFinishing()) {
                return activity;
            }
            next = shadowOf(mApp).getNextStartedActivity();
        }
    }

    /**
     * Draws the decor view at its laid-out size into an ARGB_8888 bitmap and writes it at full
     * quality as target/screens/name.png. The native graphics mode is what puts real pixels into
     * the bitmap.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
