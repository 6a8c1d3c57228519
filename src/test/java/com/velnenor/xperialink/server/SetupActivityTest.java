/*
 * Tests the phone-side setup activity's QR scanning and registration with its outside calls
 * replaced. setUp puts a dynamic proxy of the service interface into the static sStubService
 * fields of the service utility and of the activity, and a StubCamera into CameraEx.sStubCamera.
 * Each test builds the activity, fires surfaceCreated so that the camera starts previewing, and
 * then feeds one NV21 frame holding a QR code. The proxy records startRegistration and
 * setRemoteInternetAccess calls. Registration results come back as broadcasts that the test sends
 * itself. tearDown clears all three static fields.
 */
package com.velnenor.xperialink.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.wrapper.MultiFormatWriterEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone reads the tablet's QR code from a camera frame and registers the tablet with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * The preview size the camera reports and every test frame uses.
     */
    private static final int W = 640;
    private static final int H = 480;

    /** startRegistration calls of the service stub: [address, secretKey, uuid, productName, serial]. */
    private final List<Object[]> mRegistrations = new ArrayList<Object[]>();
    /** setRemoteInternetAccess calls of the service stub. */
    private final List<Object> mRemoteAccess = new ArrayList<Object>();
    /**
     * setUp installs this camera; the tests feed it frames and read its flags.
     */
    private final StubCamera mCamera = new StubCamera();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        com.velnenor.xperialink.common.XperiaLinkUtility.saveSettingsApplicationModeToSharedPrefs(app, "server");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        XperiaLinkService service = (XperiaLinkService) Proxy.newProxyInstance(
                XperiaLinkService.class.getClassLoader(), new Class<?>[] {XperiaLinkService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("startRegistration")) {
                        mRegistrations.add(args);
                        return true;
                    }
                    if (method.getName().equals("setRemoteInternetAccess")) {
                        mRemoteAccess.add(args[0]);
                    }
                    if (method.getName().equals("getConnectionInfo")) {
                        XperiaLinkServiceImpl.ConnectionInfoImpl info =
                                new XperiaLinkServiceImpl.ConnectionInfoImpl((String) args[0], (String) args[1]);
                        info.connectionName = "Tablet";
                        return info;
                    }
                    // Boolean methods get false, because a null would fail to unbox to the
                    // primitive return type; all other calls, setRemoteInternetAccess included,
                    // get null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        ReflectionHelpers.setStaticField(XperiaLinkServiceUtil.class, "sStubService", service);
        ReflectionHelpers.setStaticField(SetupActivity.class, "sStubService", service);
        ReflectionHelpers.setStaticField(CameraEx.class, "sStubCamera", mCamera);
    }

    @After
    public void tearDown() {
        // Clearing the statics keeps these stubs away from later tests in the same JVM.
        ReflectionHelpers.setStaticField(XperiaLinkServiceUtil.class, "sStubService", null);
        ReflectionHelpers.setStaticField(SetupActivity.class, "sStubService", null);
        ReflectionHelpers.setStaticField(CameraEx.class, "sStubCamera", null);
    }

    @Test
    public void qrCodeInPreviewFrameStartsRegistrationThenOpensDeviceSettingsWithRemoteAccessOn() throws Exception {
        SetupActivity activity = startScanning();
        ClientInfo tablet = scanTablet();

        // Exactly one registration, with its arguments in the order address, key, uuid, product
        // name, serial.
        assertEquals(1, mRegistrations.size());
        assertArrayEquals(new Object[] {tablet.btAddress, tablet.secretKey, tablet.uuid,
                tablet.productName, tablet.userSerialNo}, mRegistrations.get(0));
        // The camera is released once a client QR code has been read.
        assertTrue(mCamera.mReleased);

        Intent completed = new Intent(XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_COMPLETED);
        completed.putExtra(XperiaLinkService.EXTRA_TARGET_DEVICE_ADDRESS, tablet.btAddress);
        completed.putExtra(XperiaLinkService.EXTRA_TARGET_USER_SERIAL_NO, tablet.userSerialNo);
        activity.sendBroadcast(completed);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), next.getComponent().getClassName());
        // This extra is the info the proxy's getConnectionInfo built for the tablet.
        XperiaLinkService.ConnectionInfo info = next.getParcelableExtra("connection_info");
        assertEquals(tablet.btAddress, info.getClientDeviceAddress());
        assertTrue(next.getBooleanExtra("setup_complete", false));
        assertTrue(activity.isFinishing());
        // The new tablet shares the key, so remote access is on for its connect.
        assertEquals(Collections.<Object>singletonList(true), mRemoteAccess);
    }

    @Test
    public void failedRegistrationShowsErrorThenScansAgain() throws Exception {
        SetupActivity activity = startScanning();
        ClientInfo tablet = scanTablet();

        Intent failed = new Intent(XperiaLinkService.ACTION_XPERIA_LINK_REGISTRATION_FAILED);
        failed.putExtra(XperiaLinkService.EXTRA_TARGET_DEVICE_ADDRESS, tablet.btAddress);
        failed.putExtra(XperiaLinkService.EXTRA_REGISTRATION_ERROR,
                (Parcelable) XperiaLinkService.RegistrationError.BLUETOOTH_CONNECTION_ESTABLISH_TIMEOUT);
        activity.sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.xl_server_strings_err_bt_device_not_found_msg_txt),
                shadowOf(dialog).getMessage().toString());
        // Clearing the flag first lets the assertion show that OK restarted the preview.
        mCamera.mPreviewing = false;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mCamera.mPreviewing);
    }

    @Test
    public void otherQrCodeKeepsScanning() throws Exception {
        startScanning();
        mCamera.frame(qrFrame("https://example.com/"));
        // Not the JSON of a client: nothing starts, and the buffer goes back after a short wait.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mRegistrations.isEmpty());
        // frame() clears mBuffer before the callback, so a non-null value means the activity
        // queued a buffer again after ignoring the frame.
        assertTrue(mCamera.mBuffer != null);
    }

    private ClientInfo scanTablet() throws Exception {
        // The QR code carries the Gson JSON of this object, and the activity must parse it back
        // into the same five fields.
        ClientInfo tablet = new ClientInfo();
        tablet.btAddress = "00:11:22:33:44:55";
        tablet.secretKey = "c2SowjJ5ZUstkM3tFjG0sH==";
        tablet.uuid = "3b5a2d3c-9f21-4c1e-8a55-0d7a7c1f0e42";
        tablet.productName = "Tablet Z";
        tablet.userSerialNo = "0";
        mCamera.frame(qrFrame(new Gson().toJson(tablet)));
        return tablet;
    }

    private SetupActivity startScanning() {
        // Calls every callback registered on the fake surface holder with surfaceCreated; after
        // that the camera preview must be running.
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.server_setup_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(mCamera.mPreviewing);
        return activity;
    }

    /** A W x H NV21 frame showing the QR code of text on white. */
    private static byte[] qrFrame(String text) throws Exception {
        // The matrix is requested at 300x300; its real size is read back below for the centering.
        BitMatrix matrix = MultiFormatWriterEx.getMultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full-size luma plane followed by interleaved chroma: W*H*3/2 bytes in all.
        // For 640x480 that is 307200 luma bytes plus 153600 chroma bytes, 460800 in total.
        byte[] frame = new byte[W * H * 3 / 2];
        // Luma 255 is white and chroma 128 is neutral, so the frame has no colour.
        java.util.Arrays.fill(frame, 0, W * H, (byte) 255);
        java.util.Arrays.fill(frame, W * H, frame.length, (byte) 128);
        // For a 300-wide matrix, left is (640-300)/2 = 170 and top is (480-300)/2 = 90.
        int left = (W - matrix.getWidth()) / 2;
        int top = (H - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Each set module becomes a black luma pixel at row top+y, column left+x.
                    frame[(top + y) * W + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** A back camera that hands on NV21 frames of W x H into the buffer it was given. */
    private static class StubCamera extends CameraEx {
        Camera.PreviewCallback mCallback;
        byte[] mBuffer;
        boolean mPreviewing;
        boolean mReleased;

        StubCamera() {
            super(null);
        }

        /**
         * Takes the buffer the activity queued and clears the field, so a later non-null value
         * shows that a buffer was queued again. It then copies the frame into that buffer and
         * calls the preview callback synchronously with no camera. A queued buffer at least
         * frame.length long and a set callback are required.
         */
        void frame(byte[] frame) {
            byte[] buffer = mBuffer;
            mBuffer = null;
            System.arraycopy(frame, 0, buffer, 0, frame.length);
            mCallback.onPreviewFrame(buffer, null);
        }

        @Override
        public ParametersEx getParametersEx() {
            // The parameters report one W x H NV21 preview size and no scene modes; their setters
            // are ignored.
            return new ParametersEx(null) {
                @Override public void setFocusMode(String value) { }
                @Override public List<String> getSupportedSceneModes() { return null; }
                @Override public void setSceneMode(String value) { }
                @Override public SizeEx getPreviewSize() { return new SizeEx(W, H); }
                @Override public int getPreviewFormat() { return ImageFormat.NV21; }
                @Override public List<SizeEx> getSupportedPreviewSizes() {
                    return Collections.singletonList(new SizeEx(W, H));
                }
                @Override public void setPreviewSize(int w, int h) { }
            };
        }

        @Override public void setParametersEx(ParametersEx params) { }
        @Override public void setDisplayOrientation(int degree) { }
        @Override public void setPreviewDisplay(SurfaceHolder holder) { }
        /**
         * These overrides record the callback and the buffer and flip the flags that the tests
         * assert on.
         */
        @Override public void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) { mCallback = cb; }
        @Override public void addCallbackBuffer(byte[] buffer) { mBuffer = buffer; }
        @Override public void startPreview() { mPreviewing = true; }
        @Override public void stopPreview() { mPreviewing = false; }
        @Override public void release() { mReleased = true; }
    }
}
