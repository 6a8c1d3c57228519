/*
 * Runs a blocking accept loop on a Wi-Fi server socket that serves a single HTTP endpoint, which
 * returns the device wallpaper scaled and center-cropped to a requested size as a PNG. start()
 * repeats this cycle: close the previous WifiServer, open a new one on the port, wait for a
 * client, then hand the connection and the handler list to ServerUtil.handleRequest. stop() sets
 * the volatile flag and closes the current WifiServer under the same lock. The handler decrypts
 * the request with ServerUtil's secret key, checks the callback, and replies with the request JSON
 * plus a Base64 photo field. mServerUtil and mCallback are set by start() and read by the handler.
 */
package com.velnenor.xperialink.server.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.http.HttpHandler;
import com.velnenor.xperialink.common.http.HttpReq;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.wifi.WifiServer;
import com.velnenor.xperialink.server.ServerUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Xperia Link Desktop Service : WallpaperServer
 *
 */
public class WallpaperServer {
    /** SUB tag for log. */
    private static final String SUB_TAG = "[Sever][" + WallpaperServer.class.getSimpleName() + "] ";
    /**
     * When non-null, getInstance returns this object instead of building a new server.
     */
    private static WallpaperServer sStubWallpaperServer = null;
    private Context mContext = null;
    private ServerUtil mServerUtil = null;
    private ServerUtil.Callback mCallback = null;
    private WifiServer mWifiServer = null;
    /**
     * Volatile because stop() runs on another thread and the loop reads the flag outside the lock,
     * both before and after waitForConnect.
     */
    private volatile boolean mStopped = false;

    /**
     * Constructor.
     *
     * @param context Context
     */
    WallpaperServer(Context context) {
        XlLog.d(SUB_TAG, "WallpaperServer");
        mContext = context;
    }

    /**
     * Create an instance.
     *
     * @param context Context
     * @return instance of this class.
     */
    public static WallpaperServer getInstance(Context context) {
        XlLog.d(SUB_TAG, "getInstance : " + sStubWallpaperServer);
        WallpaperServer server;
        // Without a preset instance, each call builds a new server, so the caller must keep the
        // returned object in order to stop it.
        if (sStubWallpaperServer != null) {
            server = sStubWallpaperServer;
        } else {
            if (context == null) {
                throw new IllegalArgumentException("Invalid parameter.");
            }
            server = new WallpaperServer(context);
        }
        return server;
    }

    /**
     * Start a server
     *
     * @param portNumber port number.
     * @param callback   callback interface
     */
    public void start(int portNumber, ServerUtil.Callback callback) {
        XlLog.d(SUB_TAG, "start");
        // A null callback returns before the loop, so no socket is opened.
        if (callback == null) {
            XlLog.d(SUB_TAG, "Invalid parameter.");
            return;
        }
        List<Pair<String, HttpHandler>> httpHandlerList = new ArrayList<>();
        // Handler ( API Name / Handler )
        httpHandlerList.add(new Pair<String, HttpHandler>("/ctrl/wallpaper-info", new WallpaperInfoHandler()));
        int wifiResult;
        ServerUtil.Result result = ServerUtil.Result.OTHER_ERROR;
        // Stored before any connection so the handler can consult isTetheringAllowed().
        mCallback = callback;
        // Reset here so a server stopped earlier can be started again.
        mStopped = false;
        // XL Server loop
        while (!mStopped) {
            WifiServer wifiServer;
            synchronized (this) {
                // Rechecked under the lock shared with stop(); otherwise a stop() landing between
                // the loop test and this block would be followed by a fresh WifiServer that nobody
                // closes.
                if (mStopped) {
                    break;
                }
                // Closes the server left from the previous connection before opening a new one on
                // the same port.
                initWallpaperServer();
                mWifiServer = WifiServer.getWifiServer(mContext, portNumber);
                wifiServer = mWifiServer;
            }
            // Blocks outside the lock, so stop() can take the lock and close the server during the
            // wait.
            wifiResult = wifiServer.waitForConnect(0);
            XlLog.d(SUB_TAG, "waitForConnect : " + wifiResult);
            if (wifiResult == WifiServer.SUCCEEDED) {
                // Accepted connection
                // Skip handling if stopped meanwhile
                if (!mStopped) {
                    // Assigned before handleRequest because the handler reads the secret key from
                    // it.
                    mServerUtil = ServerUtil.getInstance(mContext);
                    result = mServerUtil.handleRequest(wifiServer, callback, httpHandlerList);
                    XlLog.d(SUB_TAG, "handleMessage result: " + result);
                }
            } else {
                // A failed wait just loops back, and the next pass replaces the server.
                XlLog.d(SUB_TAG, "wifiResult : " + wifiResult);
            }
        }
        XlLog.d(SUB_TAG, "exiting start...");
        // Closes the last server opened by the loop.
        initWallpaperServer();
        mCallback = null;
    }

    /**
     * stop a server
     *
     * @return true if success
     */
    public boolean stop() {
        XlLog.d(SUB_TAG, "stop");
        synchronized (this) {
            mStopped = true;
            initWallpaperServer();
        }
        // The handler dereferences mCallback, so it relies on requests being handled only between
        // start() and stop().
        mCallback = null;
        return true;
    }

    /*
     * scale the wallpaper to cover requestWidth x requestHeight and cut out the center as PNG
     * @param requestWidth width
     * @param requestHeight height
     */
    private byte[] getWallpaperPhoto(final int requestWidth, final int requestHeight) {
        byte[] photo = null;
        Bitmap trimBitmap = null;
        Bitmap resizeBitmap = null;
        WallpaperInfo wallpaperInfo = null;
        Matrix matrix = null;
        Bitmap wallpaperBitmap = null;
        int width = 0;
        int height = 0;
        float scale = 0.0f;
        Drawable wallpaper = null;
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        if (wallpaperManager != null) {
            // Get WallpaperInfo
            wallpaperInfo = wallpaperManager.getWallpaperInfo();
            // A null WallpaperInfo means a static wallpaper, whose drawable is used. A live
            // wallpaper supplies its thumbnail instead.
            if (wallpaperInfo == null) {
                // default
                wallpaper = wallpaperManager.getDrawable();
            } else {
                // live : Call to the loadThumbnail method
                PackageManager pm = mContext.getPackageManager();
                wallpaper = wallpaperInfo.loadThumbnail(pm);
            }
        }
            // Zero or negative sizes, or no drawable, skip all work and return null.
            if (wallpaper != null && requestWidth > 0 && requestHeight > 0) {

            // The drawable is treated as a BitmapDrawable, and its intrinsic size is used as the
            // source region.
            wallpaperBitmap = ((BitmapDrawable) wallpaper).getBitmap();

            // drawable size
            width = wallpaper.getIntrinsicWidth();
            height = wallpaper.getIntrinsicHeight();
            XlLog.d("getWallpaperPhoto: ", "drawableWidth = " + width);
            XlLog.d("getWallpaperPhoto: ", "drawableHeight = " + height);

            // Calculate the scale ratio of the vertical and horizontal.
            scale = Math.max((float) requestWidth / (float) width, (float) requestHeight
                    / (float) height);
            XlLog.d("getWallpaperPhoto: ", "scaleFactor = " + scale);

            try {
                // expand or reduce.
                matrix = new Matrix();
                // Taking the larger ratio makes the scaled image cover both requested sides. For a
                // 1080x1920 wallpaper and a 400x300 request, the ratios are 0.370 and 0.156, so
                // the scale is 0.370 and the result is about 400x711.
                matrix.postScale(scale, scale);
                resizeBitmap = Bitmap.createBitmap(wallpaperBitmap, 0, 0, width, height,
                        matrix, true);
                XlLog.d("getWallpaperPhoto: ", "resizeBitmap.getWidth() = " + resizeBitmap.getWidth());
                XlLog.d("getWallpaperPhoto: ", "resizeBitmap.getHeight() = " + resizeBitmap.getHeight());
                XlLog.d("getWallpaperPhoto: ", "resizeBitmap.getByteCount() = " + resizeBitmap.getByteCount());

                // These offsets center the crop. In the example above they are 400/2-200=0 and
                // 711/2-150=205. If rounding leaves the scaled bitmap smaller than the request,
                // createBitmap throws IllegalArgumentException, and the catch below turns that
                // into a null result.
                int trim_width = resizeBitmap.getWidth() / 2 - (requestWidth / 2);
                int trim_height = resizeBitmap.getHeight() / 2 - (requestHeight / 2);

                // cut
                trimBitmap = Bitmap.createBitmap(resizeBitmap, trim_width, trim_height,
                        requestWidth, requestHeight);
                XlLog.d("getWallpaperPhoto: ", "trimBitmap.getByteCount()=" + trimBitmap.getByteCount());
            } catch (IllegalArgumentException | OutOfMemoryError e) {
                XlLog.d(SUB_TAG, "getWallpaperPhoto failed : " + e);
                return null;
            }

            // PNG is lossless, so the quality value 100 has no effect on the output.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Compress trimBitmap to bos
            trimBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

            // bos to wallpaper byte[]
            if (bos != null) {
                photo = bos.toByteArray();
            }
        }
        return photo;
    }

    /**
     * Synchronized and nulls the field, so calls from both start() and stop() can overlap or
     * repeat safely; later calls do nothing.
     */
    private synchronized void initWallpaperServer() {
        if (mWifiServer != null) {
            mWifiServer.close();
            mWifiServer = null;
        }
    }

    /**
     * HttpHandler of GET wallpaper Services
     *
     */
    private class WallpaperInfoHandler extends HttpHandler {

        /**
         * Always returns true. The outcome is carried only by the status code and body set on
         * httpResp.
         */
        @Override
        public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
            XlLog.d(SUB_TAG, "doGet RemoteIpAddress " + mWifiServer.getRemoteIpAddress());
            com.velnenor.xperialink.common.json.WallpaperInfo reqWallpaperInfo = null;
            Gson gson;
            // The same key decrypts the request and is passed along when the success reply is
            // built.
            String secretKey = mServerUtil.getSecretKey();
            String cipherJson = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_DECRYPT,
                    secretKey, httpReq.body);
            gson = new Gson();
            try {
                // Malformed decrypted JSON ends the request with 500 and an error message. A null
                // parse result continues and fails in the check further down.
                reqWallpaperInfo = gson.fromJson(cipherJson,
                        com.velnenor.xperialink.common.json.WallpaperInfo.class);
            } catch (JsonSyntaxException e) {
                XlLog.d(SUB_TAG, "JsonSyntaxException : " + e);
                httpResp.statusCode = 500;
                HttpResp.httpRespErrorMsg(httpResp);
                return true;
            }
            // When the callback forbids remote access, the reply is 403 and no wallpaper is read.
            if (!mCallback.isTetheringAllowed()) {
                XlLog.w("remote internet access is not allowed");
                httpResp.statusCode = 403;
                HttpResp.httpRespErrorMsg(httpResp);
            } else {
                String version = httpReq.headers.get("PXL-Version");
                // Both a parsed request and a PXL-Version header are required; otherwise the reply
                // falls through to 500.
                if (reqWallpaperInfo != null && version != null) {
                    byte[] wallpaperByte = getWallpaperPhoto(reqWallpaperInfo.requestWidth, reqWallpaperInfo.requestHeight);
                    if (wallpaperByte != null) {
                        // photo
                        reqWallpaperInfo.photo = Base64.encodeToString(wallpaperByte, Base64.NO_WRAP);

                        HttpResp.httpRespSucceededMsg(httpResp, secretKey,
                                gson.toJson(reqWallpaperInfo));
                        return true;
                    }
                }
                // This failure path sets only the version and status, without calling
                // httpRespErrorMsg.
                httpResp.version = "HTTP/1.1";
                httpResp.statusCode = 500;
            }
            return true;
        }
    }
}
