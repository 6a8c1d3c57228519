/*
 * Turns the camera preview into a scanner for the client's setup code and runs one registration at
 * a time. The camera opens only while several conditions hold at once: the surface exists, the
 * screen is in front, the permission is held, and no registration or dialog is under way.
 * startCameraIfReady is called from every event that may complete them and checks them all. Frames
 * arrive one at a time in a single reused buffer. A readable code stops the camera and asks the
 * service to register; its broadcasts then open the new device's settings, show an error, or
 * restart scanning. The permission and error dialogs block scanning while shown, and closing them
 * either resumes scanning or leaves the screen.
 */
package com.velnenor.xperialink.server;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.wrapper.MultiFormatReaderEx;

import java.io.IOException;
import java.util.List;

/**
 * Setup screen of the server. The camera preview looks for the QR code the client shows, which
 * holds the client's ClientInfo as JSON. Registration is started with it, and when it completes
 * the settings of the new device are opened.
 */
public class SetupActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, CameraTimer.Listener {

    private static final String SUB_TAG = "[" + SetupActivity.class.getSimpleName() + "] ";

    /** Request code of the camera permission request. */
    private static final int REQUEST_CODE_CAMERA = 4;

    /**
     * Wait between a frame without a readable code and the next frame, so decoding does not take
     * the main thread all the time.
     */
    private static final long DECODE_INTERVAL = 200;

    /** Preview size asked for when the camera offers it: large enough for a code on a screen. */
    private static final int PREFERRED_PREVIEW_AREA = 640 * 480;

    /**
     * When set, service binding hands out this instance instead of the one from the binder.
     */
    private static XperiaLinkService sStubService = null;

    private XperiaLinkService mService = null;
    private XperiaLinkDialog mDialog = null;
    private ProgressDialog mProgressDialog = null;
    private CameraEx mCamera = null;
    private CameraTimer mCameraTimer = null;
    private MultiFormatReaderEx mReader = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Holds one frame. The camera fills it and calls onPreviewFrame, and no further frame comes
     * until it is handed back.
     */
    private byte[] mPreviewBuffer = null;
    /**
     * Preview size actually in effect, which decode needs to read the frame.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Set and cleared by the surface callbacks; one of the conditions startCameraIfReady checks.
     */
    private boolean mHasSurface = false;
    private boolean mIsResumed = false;
    /** True from startRegistration until one of the registration broadcasts arrives. */
    private boolean mIsRegistering = false;
    /** True when the error dialog tells that the camera failed; closing it leaves the screen. */
    private boolean mIsCameraError = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XlLog.d(SUB_TAG, "onServiceConnected");
            if (sStubService == null) {
                mService = ((XperiaLinkServiceImpl.LocalBinder) service).getService();
            } else {
                mService = sStubService;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            XlLog.d(SUB_TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            XlLog.d(SUB_TAG, "onReceive : " + action + " : " + mIsRegistering);
            // Only the registration this screen started is followed.
            if (!mIsRegistering) {
                return;
            }
            // Cleared first, so any later broadcast for the same registration is ignored.
            mIsRegistering = false;
            hideProgressDialog();

            if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED".equals(action)) {
                String deviceAddress = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS");
                String userSerialNo = intent.getStringExtra("com.sonyericsson.xperialink.EXTRA_TARGET_USER_SERIAL_NO");
                // The service stores the new device before it sends this broadcast.
                // As with one-touch pairing, a new device turns remote access on: the key is shared.
                mService.setRemoteInternetAccess(true);
                // New task plus clear task removes this screen and everything under it, so back
                // from the settings does not return to scanning.
                Intent settingsIntent = new Intent(SetupActivity.this, DeviceSettingsActivity.class);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The connection info is looked up by the address and user serial number that the
                // broadcast carries.
                settingsIntent.putExtra(DeviceSettingsActivity.DEVICE_SETTINGS_KEY_CONNECTION_INFO,
                        mService.getConnectionInfo(deviceAddress, userSerialNo));
                settingsIntent.putExtra(DeviceSettingsActivity.DEVICE_SETTINGS_KEY_SETUP_COMPLETE, true);
                startActivity(settingsIntent);
                finish();
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED".equals(action)) {
                XperiaLinkService.RegistrationError error = intent.getParcelableExtra(
                        "com.sonyericsson.xperialink.EXTRA_REGISTRATION_ERROR");
                // Every error the service sends has strings. Scanning goes on when the error
                // dialog is closed.
                showXperiaLinkDialog(XperiaLinkDialog.TYPE_ERROR_DIALOG,
                        XperiaLinkUtility.getErrorStrings(SetupActivity.this, error));
            } else if ("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_STOPPED".equals(action)) {
                // The registration was stopped, by the progress dialog's cancel or otherwise.
                // mIsRegistering is already false, so scanning restarts if nothing else blocks it.
                startCameraIfReady();
            }
        }
    };

    /**
     * Clicks of the error dialog and the camera permission dialog.
     */
    private DialogInterface.OnClickListener mDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            XlLog.d(SUB_TAG, "[XperiaLinkDialog] onClick: " + mDialog.getType() + " : " + which);
            if (mDialog.getType() == XperiaLinkDialog.TYPE_CAMERA_PERMISSION_DIALOG
                    && which == DialogInterface.BUTTON_POSITIVE) {
                // The rationale flag is read before hideCurrentDialog clears mDialog.
                boolean isNeededRationale = mDialog.getBundle()
                        .getBoolean("extra_permission_dialog_rationale");
                hideCurrentDialog();
                // With a rationale the system still asks the user; without one only the app
                // details screen can grant the permission, and onResume starts the camera after.
                if (isNeededRationale) {
                    XperiaLinkUtility.requestCameraRuntimePermissions(SetupActivity.this,
                            REQUEST_CODE_CAMERA);
                } else {
                    // Opens this app's system details screen, where the user can grant the
                    // permission.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            } else {
                // Any other click, such as the permission dialog's negative button or any button
                // of the error dialog, is handled like a cancel.
                onDialogClosed();
            }
        }
    };

    private DialogInterface.OnCancelListener mDialogOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            XlLog.d(SUB_TAG, "[XperiaLinkDialog] onCancel: " + mDialog.getType());
            onDialogClosed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XlLog.d(SUB_TAG, "onCreate");

        setContentView(R.layout.server_setup);
        setTitle(R.string.xl_server_settings_strings_lable_setup_main_txt);

        Intent serviceIntent = new Intent(this, XperiaLinkServiceImpl.class);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED");
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_FAILED");
        filter.addAction("com.sonyericsson.xperialink.action.ACTION_XPERIA_LINK_REGISTRATION_STOPPED");
        // The receiver is registered before any registration can start and stays until onDestroy.
        registerReceiver(mReceiver, filter);

        // The timer calls back onExpire on this activity, which hands the preview buffer back to
        // the camera.
        mCameraTimer = new CameraTimer(this);
        // One reader is reused for every frame and reset after each decode.
        mReader = MultiFormatReaderEx.getMultiFormatReader();

        // The camera is opened once the surface exists, the screen is in front and the camera
        // permission is held, whichever comes last.
        SurfaceView preview = (SurfaceView) findViewById(R.id.server_setup_preview);
        mSurfaceHolder = preview.getHolder();
        mSurfaceHolder.addCallback(this);

        if (!hasCameraPermission()) {
            // The answer comes in onRequestPermissionsResult. Until then hasCameraPermission keeps
            // the camera closed.
            XperiaLinkUtility.requestCameraRuntimePermissions(this, REQUEST_CODE_CAMERA);
        }
        com.velnenor.xperialink.common.XperiaLinkUtility.disableNfcNdefPush(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XlLog.d(SUB_TAG, "onResume");
        // Set before startCameraIfReady, which needs it.
        mIsResumed = true;
        // Back from the app details screen with the permission granted.
        if (mDialog != null && mDialog.getType() == XperiaLinkDialog.TYPE_CAMERA_PERMISSION_DIALOG
                && hasCameraPermission()) {
            // The dialog is dropped so it no longer blocks the camera.
            hideCurrentDialog();
        }
        startCameraIfReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
        XlLog.d(SUB_TAG, "onPause");
        // Cleared so nothing restarts the camera while the screen is in the background. The camera
        // is released each time the screen leaves the front.
        mIsResumed = false;
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        XlLog.d(SUB_TAG, "onDestroy");
        // Leaving the screen ends a registration it started.
        if (mIsRegistering) {
            mIsRegistering = false;
            XperiaLinkServiceUtil.stopRegistration(getApplicationContext());
        }
        mSurfaceHolder.removeCallback(this);
        // Once the receiver is unregistered, broadcasts for a registration no longer reach this
        // screen.
        unregisterReceiver(mReceiver);
        unbindService(mServiceConnection);
        // Both dialogs are dismissed so none outlives the activity.
        hideCurrentDialog();
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        XlLog.d(SUB_TAG, "onRequestPermissionsResult : " + requestCode);
        if (requestCode != REQUEST_CODE_CAMERA) {
            return;
        }
        // An empty result, as when the request is interrupted, is treated as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraIfReady();
        } else {
            Bundle bundle = new Bundle();
            // False once the user has chosen not to be asked again. The permission dialog then
            // leads to the app details screen instead of a new request.
            bundle.putBoolean("extra_permission_dialog_rationale",
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
            showXperiaLinkDialog(XperiaLinkDialog.TYPE_CAMERA_PERMISSION_DIALOG, bundle);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        XlLog.d(SUB_TAG, "surfaceCreated");
        mHasSurface = true;
        startCameraIfReady();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        XlLog.d(SUB_TAG, "surfaceChanged : " + width + "x" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        XlLog.d(SUB_TAG, "surfaceDestroyed");
        mHasSurface = false;
        // The preview cannot run without its surface, so the camera is released here too.
        stopCamera();
    }

    /**
     * Called with the frame in mPreviewBuffer. A frame without our code hands the buffer back after
     * DECODE_INTERVAL, so the next frame is the one after that wait.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame may still arrive after the camera was stopped.
        if (mCamera == null) {
            return;
        }
        // decode gives null for a frame without a code, and parseClientInfo passes that null on.
        ClientInfo clientInfo = parseClientInfo(decode(data));
        if (clientInfo != null) {
            // startRegistration stops the camera, so the buffer is not handed back and no further
            // frame comes.
            startRegistration(clientInfo);
        } else {
            // The buffer stays out for DECODE_INTERVAL, so the camera delivers nothing in the
            // meantime.
            mCameraTimer.schedule(DECODE_INTERVAL);
        }
    }

    @Override
    public void onExpire() {
        if (mCamera != null) {
            // The camera may have been stopped while the timer ran. Otherwise, handing the buffer
            // back lets the next frame be delivered into it.
            mCamera.addCallbackBuffer(mPreviewBuffer);
        }
    }

    private boolean hasCameraPermission() {
        // Below Android M the permission is granted at install, so it always counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void startCameraIfReady() {
        XlLog.d(SUB_TAG, "startCameraIfReady : " + mHasSurface + " : " + mIsResumed + " : "
                + mIsRegistering + " : " + mDialog);
        // Any one unmet condition leaves the camera closed, and each event that can meet it calls
        // this method again. An open camera is never reopened.
        if (mCamera != null || !mHasSurface || !mIsResumed || mIsRegistering || mDialog != null
                || !hasCameraPermission()) {
            return;
        }
        try {
            mCamera = CameraEx.open();
            CameraEx.ParametersEx params = mCamera.getParametersEx();
            CameraEx.SizeEx size = choosePreviewSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.mWidth, size.mHeight);
            }
            List<String> sceneModes = params.getSupportedSceneModes();
            // Barcode scene mode is set only where it is offered, since an unsupported value makes
            // setParameters throw.
            if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
            }
            mCamera.setParametersEx(params);
            // Not every camera focuses by itself, and setting a focus mode it lacks throws.
            try {
                CameraEx.ParametersEx focusParams = mCamera.getParametersEx();
                focusParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParametersEx(focusParams);
            } catch (RuntimeException e) {
                XlLog.d(SUB_TAG, "continuous focus not supported: " + e);
            }

            // Parameters are read again to learn the size actually in effect, which is the
            // camera's default when choosePreviewSize found none.
            params = mCamera.getParametersEx();
            CameraEx.SizeEx previewSize = params.getPreviewSize();
            mPreviewWidth = previewSize.mWidth;
            mPreviewHeight = previewSize.mHeight;
            // Bytes in one frame at the preview format's bits per pixel. For 640x480 in NV21, at
            // 12 bits per pixel, this is 640 * 480 * 12 / 8 = 460800.
            mPreviewBuffer = new byte[mPreviewWidth * mPreviewHeight
                    * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8];

            // The screen stays in portrait (manifest), and the back camera of a phone is mounted
            // turned by 90 degrees. Decoding does not care how the frame is turned.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            // With callback buffers, the camera delivers a frame only while a buffer is queued. A
            // single buffer means at most one frame is handled at a time.
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.addCallbackBuffer(mPreviewBuffer);
            mCamera.startPreview();
        } catch (IOException e) {
            XlLog.e(SUB_TAG, "camera error", e);
            showCameraError();
        } catch (RuntimeException e) {
            XlLog.e(SUB_TAG, "camera error", e);
            showCameraError();
        }
    }

    private void stopCamera() {
        XlLog.d(SUB_TAG, "stopCamera : " + mCamera);
        // The timer is cancelled first, so onExpire cannot hand a buffer to a released camera.
        mCameraTimer.cancel();
        if (mCamera != null) {
            CameraEx camera = mCamera;
            // mCamera is cleared before the release, so a late onPreviewFrame or onExpire sees
            // null and does nothing.
            mCamera = null;
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
    }

    private void showCameraError() {
        // The camera is closed before the error is shown, so nothing else holds it.
        if (mCamera != null) {
            CameraEx camera = mCamera;
            mCamera = null;
            camera.release();
        }
        // Makes closing the error dialog finish the screen instead of restarting the camera.
        mIsCameraError = true;
        Bundle args = new Bundle();
        args.putInt("extra_error_title_id", R.string.xl_server_strings_err_fatal_error_title_txt);
        args.putInt("extra_error_msg_id", R.string.xl_server_strings_err_fatal_error_msg_txt);
        showXperiaLinkDialog(XperiaLinkDialog.TYPE_ERROR_DIALOG, args);
    }

    /**
     * Takes the size whose area is nearest to PREFERRED_PREVIEW_AREA; null when none is offered.
     */
    private CameraEx.SizeEx choosePreviewSize(List<CameraEx.SizeEx> sizes) {
        CameraEx.SizeEx chosen = null;
        for (CameraEx.SizeEx size : sizes) {
            // For example, offered 320x240 (area 76800, off by 230400), 640x480 (off by 0) and
            // 1280x720 (area 921600, off by 614400), 640x480 is taken. The comparison is strict,
            // so of two equally near sizes the earlier one stays.
            if (chosen == null || Math.abs(size.mWidth * size.mHeight - PREFERRED_PREVIEW_AREA)
                    < Math.abs(chosen.mWidth * chosen.mHeight - PREFERRED_PREVIEW_AREA)) {
                chosen = size;
            }
        }
        return chosen;
    }

    /**
     * Reads a code from the luminance plane that starts the preview frame; null when the frame
     * holds none.
     */
    private String decode(byte[] data) {
        // Only the first width*height bytes, the Y plane of the frame, are read as grey levels;
        // the colour data after them is ignored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth,
                mPreviewHeight, 0, 0, mPreviewWidth, mPreviewHeight, false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            // Reset in finally, after success or failure alike, so nothing from this frame carries
            // over to the next.
            mReader.reset();
        }
    }

    /**
     * The client's QR code holds its ClientInfo as JSON. Other codes, and ones lacking what
     * registration needs (address, secret key, uuid), give null and scanning goes on.
     */
    private ClientInfo parseClientInfo(String text) {
        if (text == null) {
            return null;
        }
        ClientInfo clientInfo = null;
        try {
            // Fields missing from the JSON stay null, which the check below catches.
            clientInfo = new Gson().fromJson(text, ClientInfo.class);
        } catch (JsonSyntaxException e) {
            XlLog.d(SUB_TAG, "not a client code: " + e);
        }
        // productName and userSerialNo are not checked; they may be null and are passed on as they
        // are.
        if (clientInfo == null || clientInfo.btAddress == null || clientInfo.secretKey == null
                || clientInfo.uuid == null) {
            return null;
        }
        return clientInfo;
    }

    private void startRegistration(ClientInfo clientInfo) {
        XlLog.d(SUB_TAG, "startRegistration : " + clientInfo.btAddress);
        // The camera stops first, so no frame is decoded while registering.
        stopCamera();
        // Set before the request, so the receiver accepts the broadcast that answers it and
        // startCameraIfReady stays shut meanwhile.
        mIsRegistering = true;
        showProgressDialog();
        XperiaLinkServiceUtil.startRegistration(getApplicationContext(), clientInfo.btAddress,
                clientInfo.secretKey, clientInfo.uuid, clientInfo.productName,
                clientInfo.userSerialNo);
    }

    private void onDialogClosed() {
        // The type is read before hideCurrentDialog clears mDialog.
        int type = mDialog.getType();
        hideCurrentDialog();
        if (type == XperiaLinkDialog.TYPE_CAMERA_PERMISSION_DIALOG || mIsCameraError) {
            // Without the camera this screen has nothing to offer.
            finish();
        } else {
            startCameraIfReady();
        }
    }

    private void showXperiaLinkDialog(int type, Bundle args) {
        XlLog.d(SUB_TAG, "showXperiaLinkDialog : " + type);
        // Only one dialog at a time: the old one is dismissed before the new one shows. While one
        // is up, mDialog being set blocks the camera.
        hideCurrentDialog();
        XperiaLinkDialog.Builder builder = new XperiaLinkDialog.Builder(this, type);
        mDialog = builder.setBundle(args).setOnClickListener(mDialogOnClickListener).create();
        mDialog.setOnCancelListener(mDialogOnCancelListener);
        mDialog.show();
    }

    private void hideCurrentDialog() {
        XlLog.d(SUB_TAG, "hideCurrentDialog");
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Shown while the registration runs (type 5). Back cancels the registration, and the STOPPED
     * broadcast then resumes scanning.
     */
    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.xl_client_setup_strings_dialog_connecting_for_while_txt));
        // Only outside touches are ignored; back still cancels the dialog, which runs the listener
        // below.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                XlLog.d(SUB_TAG, "[ProgressDialog] onCancel");
                XperiaLinkServiceUtil.stopRegistration(getApplicationContext());
            }
        });
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            // Also runs from onDestroy and from each registration broadcast. The null check makes
            // a second call do nothing.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
