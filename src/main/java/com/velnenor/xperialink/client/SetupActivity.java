/*
 * Runs the adding of a phone from this device's side. onCreate registers a receiver for the
 * service's registration broadcasts, asks the service to start a registration with a fresh random
 * key and the registration UUID, and draws that same key and UUID, together with this device's
 * Bluetooth address and identity, as JSON into a QR code. From then on the receiver drives the
 * screen: completion connects to the phone and hands over to the settings screen, failure shows an
 * error dialog whose closing ends the screen, and a stop from elsewhere ends it at once. The
 * dialogs are built on demand through onCreateDialog from the fields mDialogBundle and
 * mQrCodeBitmap.
 */
package com.velnenor.xperialink.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.analytics.Analytics;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.MultiFormatWriterEx;

import java.security.SecureRandom;

/**
 * Setup screen of the client side: adds a phone. It starts a registration in the service and
 * shows a QR code holding what the phone needs to reach this device (the phone's setup screen
 * reads it as a {@link ClientInfo} in JSON). When the phone has registered, this device connects
 * to it and the settings screen is opened with the new phone selected.
 */
public class SetupActivity extends Activity {

    private static final String SUB_TAG = "[Client][" + SetupActivity.class.getSimpleName() + "] ";

    /**
     * Read by SettingsFragment to focus the device that has just been registered.
     */
    private static final String EXTRA_SELECTED_DEVICE_ADDRESS
            = "com.sonyericsson.xperialink.common.EXTRA_SELECTED_DEVICE_ADDRESS";

    /**
     * Side of the QR bitmap in pixels; the image view scales it to its own size. The value cannot
     * be inferred, so a plain one is used.
     */
    private static final int QR_CODE_SIZE = 480;

    /**
     * connectFrom value of a connect made right after setup (the service skips the connect
     * timing for it).
     */
    private static final int CONNECT_FROM_SETUP = 3;

    /**
     * Built once in onCreate and shared by the small image view and the large QR dialog; null when
     * the JSON could not be encoded.
     */
    private Bitmap mQrCodeBitmap = null;

    /**
     * The dialog last built by onCreateDialog. hideCurrentDialog clears it and removes both dialog
     * ids, so at most one of the two dialogs is shown at a time.
     */
    private XperiaLinkDialog mDialog = null;

    /**
     * Bundle of the dialog being shown; the one-argument onCreateDialog reads it.
     */
    private Bundle mDialogBundle = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it acts only while this screen
     * exists. Being registered without a handler, it runs on the main thread, which lets it show
     * dialogs and finish directly.
     */
    private BroadcastReceiver mRegistrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive: " + action);
            if (XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED.equals(action)) {
                // A missing address extra gives null, which is passed on as is to connect and to
                // the settings screen.
                String deviceAddress = intent.getStringExtra(
                        "com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                onRegistrationCompleted(deviceAddress);
            } else if (XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_FAILED.equals(action)) {
                XperiaLinkService.RegistrationError error = intent.getParcelableExtra(
                        "com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR");
                Bundle bundle = ErrorUtil.getErrorStrings(SetupActivity.this, error);
                // OPERATION_FAILURE (a registration was already running) has no strings of its
                // own; it is shown as the general error.
                if (bundle == null) {
                    bundle = ErrorUtil.getErrorStrings(SetupActivity.this,
                            XperiaLinkService.RegistrationError.OTHER_ERROR);
                }
                // showXperiaLinkDialog first removes any dialog already up, so an error that
                // arrives while the large QR code is open replaces it.
                showXperiaLinkDialog(XperiaLinkDialog.TYPE_ERROR_DIALOG, bundle);
            } else if (XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_STOPPED.equals(action)) {
                // Stopped from elsewhere (this screen stops it only when it goes away), so no
                // phone can register through this screen any more.
                finish();
            }
        }
    };

    /**
     * Closing the error dialog leaves the setup screen: the registration has already ended.
     */
    private final DialogInterface.OnClickListener mErrorDialogClickListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkDialog] onClick: " + which);
            hideCurrentDialog();
            finish();
        }
    };

    /**
     * Back or a touch outside the error dialog has the same effect as its button.
     */
    private final DialogInterface.OnCancelListener mErrorDialogCancelListener
            = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            hideCurrentDialog();
            finish();
        }
    };

    /**
     * Tapping the small QR code shows it large; tapping the large one closes it.
     */
    private final View.OnClickListener mQrCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The large QR dialog is given this same listener through setOnViewClickListener, so
            // the view id tells which of the two was tapped.
            if (v.getId() == R.id.client_setup_qrcode_image) {
                showXperiaLinkDialog(XperiaLinkDialog.TYPE_QRCODE_DIALOG, null);
            } else {
                hideCurrentDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");
        if (!XperiaLinkUtility.screenOrientationSupported(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.client_setup);

        // The receiver is registered before the registration is started, so a completion or
        // failure broadcast sent right away is not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED);
        filter.addAction(XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_FAILED);
        filter.addAction(XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_STOPPED);
        registerReceiver(mRegistrationReceiver, filter);

        // The key is shared with the phone through the QR code only, so a new one is made for
        // each setup screen.
        String secretKey = generateKey();
        String uuid = XperiaLinkConstants.REGISTRATION_SERVICE_UUID.toString();
        // The same key and UUID go into the QR code below, so the phone and the service start from
        // identical values.
        XperiaLinkServiceUtil.startRegistration(getApplicationContext(), secretKey, uuid);

        // If encoding fails, createQrCode returns null and the image view is given no bitmap.
        mQrCodeBitmap = createQrCode(getJsonFromClientInfo(secretKey, uuid));
        ImageView qrCodeView = (ImageView) findViewById(R.id.client_setup_qrcode_image);
        qrCodeView.setImageBitmap(mQrCodeBitmap);
        qrCodeView.setOnClickListener(mQrCodeClickListener);

        Analytics.getAnalyticsTracker(getApplicationContext())
                .sendView(Analytics.SCREEN_CLIENT_SETUP_QR);
    }

    @Override
    protected void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        // Must match the registerReceiver in onCreate; a receiver left registered would keep a
        // reference to the finished activity.
        unregisterReceiver(mRegistrationReceiver);
        // Leaving the screen ends the registration; the service answers with the stopped
        // broadcast, which this screen no longer receives.
        XperiaLinkServiceUtil.stopRegistration(getApplicationContext());
        // Removes whichever dialog is up so that no dialog window outlives the activity.
        hideCurrentDialog();
        super.onDestroy();
    }

    /**
     * Called by showDialog the first time an id is shown after removeDialog. Because
     * hideCurrentDialog always removes both ids, every show builds a fresh dialog that reads the
     * current mDialogBundle or mQrCodeBitmap. Any other id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        XlLog.d(SUB_TAG, "onCreateDialog: " + id);
        Dialog dialog = null;
        if (id == XperiaLinkDialog.TYPE_ERROR_DIALOG) {
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(id, this);
            mDialog = builder.setOnClickListener(mErrorDialogClickListener)
                    .setBundle(mDialogBundle).create();
            mDialog.setOnCancelListener(mErrorDialogCancelListener);
            dialog = mDialog;
        } else if (id == XperiaLinkDialog.TYPE_QRCODE_DIALOG) {
            XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(id, this);
            mDialog = builder.setBitmap(mQrCodeBitmap)
                    .setOnViewClickListener(mQrCodeClickListener).create();
            dialog = mDialog;
        }
        return dialog;
    }

    private void onRegistrationCompleted(String deviceAddress) {
        XlLog.d(SUB_TAG, "onRegistrationCompleted: " + deviceAddress);
        hideCurrentDialog();
        // The connect request goes through the application context, so finishing this activity
        // right after does not tie it to this screen.
        XperiaLinkServiceUtil.connect(getApplicationContext(), deviceAddress, CONNECT_FROM_SETUP);

        Intent intent = new Intent(this, SettingsActivity.class);
        // As from EntryActivity, the settings screen becomes the root of a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_SELECTED_DEVICE_ADDRESS, deviceAddress);
        startActivity(intent);
        // finish leads to onDestroy, which stops the registration now that the phone has
        // registered.
        finish();
    }

    /**
     * The order matters: the old dialog is removed, then the bundle is stored, then showDialog
     * runs, because onCreateDialog reads mDialogBundle and must see the new one.
     */
    private void showXperiaLinkDialog(int type, Bundle bundle) {
        XlLog.d(SUB_TAG, "showXperiaLinkDialog : " + type);
        hideCurrentDialog();
        mDialogBundle = bundle;
        showDialog(type);
    }

    /**
     * removeDialog drops the cached dialog rather than only hiding it, so the next showDialog
     * calls onCreateDialog again. Removing an id that is not shown does nothing, so this is
     * harmless when no dialog is up.
     */
    private void hideCurrentDialog() {
        mDialog = null;
        removeDialog(XperiaLinkDialog.TYPE_ERROR_DIALOG);
        removeDialog(XperiaLinkDialog.TYPE_QRCODE_DIALOG);
    }

    /**
     * The 16 random bytes become a 24-character Base64 string, and NO_WRAP keeps it on a single
     * line.
     */
    private String generateKey() {
        // A new SecureRandom per call; the 16 bytes give a 128-bit key.
        SecureRandom rnd = new SecureRandom();
        byte[] sharedSecretBytes = new byte[16];
        rnd.nextBytes(sharedSecretBytes);
        return Base64.encodeToString(sharedSecretBytes, Base64.NO_WRAP);
    }

    /**
     * What the phone's registration takes: where to connect (this device's Bluetooth address and
     * the registration service UUID), the key both sides encrypt with, and who this device is.
     */
    private String getJsonFromClientInfo(String secretKey, String uuid) {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.btAddress = BluetoothAdapterEx.getBluetoothAdapter().getAddress();
        clientInfo.secretKey = secretKey;
        clientInfo.uuid = uuid;
        clientInfo.productName = XperiaLinkUtility.getProductName();
        clientInfo.userSerialNo = XperiaLinkUtility.getUserSerialNo();
        // Gson writes the ClientInfo fields under their field names, which is the form the phone
        // parses back into ClientInfo.
        return new Gson().toJson(clientInfo);
    }

    /**
     * Draws the QR code of the text, black modules on white; null if it cannot be encoded.
     */
    private Bitmap createQrCode(String text) {
        Bitmap bitmap = null;
        try {
            // The writer is asked for 480 by 480, but the matrix it returns can differ in size, so
            // width and height are read back from it rather than assumed.
            BitMatrix matrix = MultiFormatWriterEx.getMultiFormatWriter().encode(text,
                    BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Row-major layout: pixel (x, y) sits at index y * width + x; with a width of 480, (3,
            // 2) lands at 963.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            XlLog.d(SUB_TAG, "createQrCode: " + e);
        }
        return bitmap;
    }
}
