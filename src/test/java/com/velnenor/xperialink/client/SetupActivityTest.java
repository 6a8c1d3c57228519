/*
 * Checks SetupActivity's pairing screen as the app reaches it: startAsTheAppDoes binds a real
 * client service, lets EntryActivity launch setup, and starts SetupActivity with the intent
 * EntryActivity produced. One test decodes the on-screen QR code with ZXing and compares its JSON
 * with the extras of the registration request sent to the service. The others send the service's
 * failure and completion broadcasts and check the error dialog, the connect request that follows
 * and the hand-off to SettingsActivity. Robolectric records started services and activities in
 * order, so each test takes them off those queues one by one.
 */
package com.velnenor.xperialink.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.wrapper.MultiFormatReaderEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /** Starts SetupActivity with the intent client.EntryActivity starts it with. */
    private ActivityController<SetupActivity> startAsTheAppDoes() {
        Application app = RuntimeEnvironment.getApplication();
        // EntryActivity's widget manager binds the client service: answer with the real one.
        Intent bind = new Intent(app, XperiaLinkServiceImpl.class);
        // Only created, never started: its binder is all EntryActivity's bind needs.
        XperiaLinkServiceImpl service = Robolectric.buildService(XperiaLinkServiceImpl.class, bind)
                .create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XperiaLinkServiceImpl.class), service.onBind(bind));
        Robolectric.buildActivity(EntryActivity.class).setup();
        // The first activity EntryActivity starts must be setup, and its extras are what
        // SetupActivity is launched with.
        Intent setupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, setupIntent).setup();
    }

    @Test
    public void qrCodeHoldsTheRegistrationDataGivenToTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before setup so the Bluetooth address written into the QR code is this known one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:01");
        ActivityController<SetupActivity> controller = startAsTheAppDoes();

        // The first service started is the registration request, whose key and UUID the QR code
        // must repeat.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals("com.sonyericsson.xperialink.client.action.START_REGISTRATION",
                registration.getAction());
        String secretKey = registration.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_SECRET_KEY");
        String uuid = registration.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_UUID");

        ImageView qrView = controller.get().findViewById(R.id.client_setup_qrcode_image);
        Bitmap bitmap = ((BitmapDrawable) qrView.getDrawable()).getBitmap();
        // getPixels fills ARGB ints row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into a black-and-white matrix for the reader;
        // decoding throws if no code is found, which fails the test.
        String text = MultiFormatReaderEx.getMultiFormatReader().decodeWithState(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(),
                        pixels)))).getText();
        ClientInfo info = new Gson().fromJson(text, ClientInfo.class);

        // What the phone needs to reach this device and share the key the service registers with.
        assertEquals(secretKey, info.secretKey);
        // The key decodes to 16 raw bytes.
        assertEquals(16, android.util.Base64.decode(secretKey, android.util.Base64.NO_WRAP).length);
        assertEquals(uuid, info.uuid);
        // The UUID is the fixed registration service UUID, not one made per device.
        assertEquals(XperiaLinkConstants.REGISTRATION_SERVICE_UUID.toString(), info.uuid);
        assertEquals("AA:BB:CC:DD:EE:01", info.btAddress);
        assertNotNull(info.productName);

        // Leaving the screen stops the registration.
        controller.pause().stop().destroy();
        assertEquals("com.sonyericsson.xperialink.client.action.STOP_REGISTRATION",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void failedRegistrationShowsTheErrorDialog() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SetupActivity> controller = startAsTheAppDoes();

        // Sent as the service sends it when the phone never connects.
        Intent failed = new Intent("com.sonyericsson.xperialink.client.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED");
        // The cast makes putExtra pick its Parcelable overload for the enum value.
        failed.putExtra("com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR",
                (Parcelable) XperiaLinkService.RegistrationError.BLUETOOTH_CONNECTION_ESTABLIS_TIMEOUT);
        app.sendBroadcast(failed);
        // The receiver runs on the main looper, so idling delivers the broadcast and shows the
        // dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        XperiaLinkDialog dialog = (XperiaLinkDialog) ShadowDialog.getLatestDialog();
        assertEquals(XperiaLinkDialog.TYPE_ERROR_DIALOG, dialog.getType());
        assertTrue(dialog.isShowing());
        // The Bluetooth timeout error is shown with the device-not-found message.
        assertEquals(app.getString(R.string.xl_client_strings_err_bt_device_not_found_txt),
                shadowOf(dialog).getMessage().toString());

        // Its button leaves the setup screen.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted, so the looper is idled before checking that the activity
        // finishes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void completedRegistrationConnectsAndOpensSettingsOnTheNewPhone() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SetupActivity> controller = startAsTheAppDoes();
        // Drops the registration request so the next started service is the one the completion
        // triggers.
        shadowOf(app).getNextStartedService();

        Intent completed = new Intent("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED");
        completed.putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", "00:11:22:33:44:55");
        app.sendBroadcast(completed);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals("com.sonyericsson.xperialink.client.action.CONNECT", connect.getAction());
        assertEquals("00:11:22:33:44:55",
                connect.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS"));
        // Read with a default of 0, so a missing extra fails the check.
        assertEquals(3, connect.getIntExtra("com.sonyericsson.xperialink.client.EXTRA_CONNECT_FROM", 0));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", settings.getStringExtra(
                "com.sonyericsson.xperialink.common.EXTRA_SELECTED_DEVICE_ADDRESS"));
        // Setup finishes itself after handing off to settings.
        assertTrue(controller.get().isFinishing());
    }
}
