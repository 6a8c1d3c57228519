package com.velnenor.xperialink.server;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.velnenor.xperialink.common.XlLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * type converted wrapper of Camera
 * Intermediate class to hook Camera-class behavior.
 */
public class CameraEx {
    private static final String SUB_TAG = "[" + CameraEx.class.getSimpleName() + "] ";

    private Camera mCamera;

    /**
     * When set, open returns this shared stub and no camera is opened.
     */
    static private CameraEx sStubCamera = null;

    /**
     * Constructor for CameraEx.
     * @param camera Camera instance
     */
    CameraEx(Camera camera) {
        mCamera = camera;
    }

    /**
     * wrap of Camera.open()
     * @return this instance
     */
    static public CameraEx open() {
        // Returns the stub instead of a real camera when one is set.
        XlLog.d(SUB_TAG, "open stub : " + sStubCamera);
        if (sStubCamera != null) {
            return sStubCamera;
        }

        // Camera.open returns null when the device has no back-facing camera; it throws if the
        // camera is busy.
        Camera camera = Camera.open();
        if (camera == null) {
            // Null is turned into an exception, so callers never receive a wrapper around a null
            // camera.
            throw new IllegalArgumentException("Camera cannot open.");
        }
        return new CameraEx(camera);
    }

    /**
     * SizeEx for android.hardware.Camera.Size
     */
    static public class SizeEx {
        public int mWidth;
        public int mHeight;

        public SizeEx(int w, int h) {
            mWidth = w;
            mHeight = h;
        }
    }

    /**
     * ParametersEx
     */
    static public class ParametersEx {
        /**
         * setParametersEx writes this object back, so changes made here apply only after that
         * call.
         */
        private Camera.Parameters mParameters;

        public ParametersEx(Camera.Parameters parameters) {
            mParameters = parameters;
        }

        public void setFocusMode(String value) {
            mParameters.setFocusMode(value);
        }

        public List<String> getSupportedSceneModes() {
            return mParameters.getSupportedSceneModes();
        }

        public void setSceneMode(String value) {
            mParameters.setSceneMode(value);
        }

        public SizeEx getPreviewSize() {
            Camera.Size size = mParameters.getPreviewSize();
            // A null size is passed through as null instead of a SizeEx.
            return size != null ? new SizeEx(size.width, size.height) : null;
        }

        public int getPreviewFormat() {
            return mParameters.getPreviewFormat();
        }

        public List<SizeEx> getSupportedPreviewSizes() {
            List<Camera.Size> sizes = mParameters.getSupportedPreviewSizes();
            // Always returns a list, empty when the platform reports no sizes, so callers can
            // iterate without a null check.
            List<SizeEx> sizeExs = new ArrayList<SizeEx>();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    sizeExs.add(new SizeEx(size.width, size.height));
                }
            }
            return sizeExs;
        }

        public void setPreviewSize(int w, int h) {
            mParameters.setPreviewSize(w, h);
        }
    }

    /**
     * for hook
     * @param degreee degree
     */
    public void setDisplayOrientation(int degreee) {
        mCamera.setDisplayOrientation(degreee);
    }

    /**
     * for hook
     * @param cb callback
     */
    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        mCamera.setPreviewCallbackWithBuffer(cb);
    }

    /**
     * for hook
     * @param holder Surface holder
     * @throws IOException error on exception case
     */
    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        mCamera.setPreviewDisplay(holder);
    }

    /**
     * for hook
     * @param callbackBuffer callback buffer
     */
    public void addCallbackBuffer(byte[] callbackBuffer) {
        mCamera.addCallbackBuffer(callbackBuffer);
    }

    /**
     * for hook
     */
    public void startPreview() {
        mCamera.startPreview();
    }

    /**
     * for hook
     */
    public void stopPreview() {
        mCamera.stopPreview();
    }

    /**
     * for hook
     * @return ParametersEx
     */
    public ParametersEx getParametersEx() {
        // Each call takes a new snapshot, so edits to earlier ParametersEx objects are not
        // reflected.
        return new ParametersEx(mCamera.getParameters());
    }

    /**
     * for hook
     * @param params ParametersEx
     */
    public void setParametersEx(ParametersEx params) {
        mCamera.setParameters(params.mParameters);
    }

    /**
     * for hook
     */
    public void release() {
        mCamera.release();
        // Any call after release throws NullPointerException, because mCamera is cleared here.
        mCamera = null;
    }
}
