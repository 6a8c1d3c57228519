/*
 * Runs the phone's wallpaper server on a thread inside Robolectric with native graphics, fetches
 * from it through the tablet's WallpaperClient over loopback, and stores what arrives as the
 * tablet's service does. WallpaperManager is replaced by a shadow that reports no live wallpaper
 * and returns a bitmap built in setUp, so the image sent is known down to its pixels. A Callback
 * subclass turns isTetheringAllowed on or off for each test. One test checks the size and crop of
 * the stored image. The other checks that a refusal gives NOT_PAIRED_DEVICE and leaves nothing
 * stored.
 */
package com.velnenor.xperialink.server.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.client.wallpaper.WallpaperClient;
import com.velnenor.xperialink.client.wallpaper.WallpaperUtil;
import com.velnenor.xperialink.server.PhoneServerCallback;
import com.velnenor.xperialink.server.ServerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperServerTest.ShadowStaticWallpaper.class)
public class WallpaperServerTest {
    /**
     * The server's callback and the tablet client are both built from this one key.
     */
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);

    /**
     * The phone's static wallpaper. Robolectric's own WallpaperManager shadow names a class that
     * SDK 35 lacks (android.app.wallpaper.WallpaperDescription) and cannot load there.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowStaticWallpaper {
        /**
         * Static because Robolectric creates the shadow instances itself. setUp sets the bitmap,
         * and tearDown clears it.
         */
        static Bitmap sWallpaper;

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            // A null WallpaperInfo is what WallpaperManager gives when no live wallpaper is set,
            // so the server takes the static drawable path.
            return null;
        }

        @Implementation
        protected Drawable getDrawable() {
            // Wraps the current bitmap on every call, so a new value of sWallpaper takes effect at
            // once.
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                    sWallpaper);
        }
    }

    /** The phone service's answers, remote access on or off. */
    private static class Callback extends PhoneServerCallback {
        /**
         * Volatile because the test thread writes it and the server thread reads it.
         */
        volatile boolean mRemoteAccess = true;

        Callback() {
            super(KEY);
        }

        @Override
        public boolean isTetheringAllowed() {
            // Reports the switch to the server. The second test turns it off before fetching.
            return mRemoteAccess;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Callback mCallback = new Callback();
    private ServerThread mServer;

    @Before
    public void setUp() throws Exception {
        // 180x480, red at the top, blue at the bottom: scaled by 0.5 to cover 90x160, its centred
        // cut (rows 80 to 400 of the original) is all green.
        Bitmap wallpaper = Bitmap.createBitmap(180, 480, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.GREEN);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Worked numbers: at scale 0.5 the image becomes 90x240. Cutting 160 rows from the centre
        // drops 40 scaled rows at each end, which is 80 original rows. The red band (rows 0 to 72)
        // and the blue band (rows 408 to 480) therefore fall outside the cut.
        new Canvas(wallpaper).drawRect(0, 0, 180, 72, paint);
        paint.setColor(Color.BLUE);
        new Canvas(wallpaper).drawRect(0, 408, 180, 480, paint);
        ShadowStaticWallpaper.sWallpaper = wallpaper;
        // The server is a singleton for the application. ServerThread picks mPort and calls
        // runServer on its own thread.
        final WallpaperServer server = WallpaperServer.getInstance(mApp);
        mServer = new ServerThread() {
            @Override
            protected void runServer() {
                server.start(mPort, mCallback);
            }

            @Override
            protected void stopServer() {
                server.stop();
            }
        };
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // Clears the bitmap so that it does not carry over into the next test.
        ShadowStaticWallpaper.sWallpaper = null;
    }

    /** The tablet's fetch and store, as its service's wallpaper handler does them. */
    private ClientUtil.Result getAndStoreWallpaper() {
        WallpaperClient.Wallpaper wallpaper = new WallpaperClient.Wallpaper();
        // The requested size comes from the phone-screen image dimensions, and the first test
        // expects a result of 90 by 160. The callback sends every device address to 127.0.0.1.
        ClientUtil.Result result = WallpaperClient.getInstance(mApp, PhoneServerCallback.TABLET,
                KEY).getWallpaper(mServer.mPort, wallpaper,
                (int) mApp.getResources().getDimension(
                        R.dimen.settings_device_view_phone_screen_image_width),
                (int) mApp.getResources().getDimension(
                        R.dimen.settings_device_view_phone_screen_image_height),
                new ClientUtil.Callback() {
                    @Override
                    public String getIpAddress(String deviceAddress) {
                        return "127.0.0.1";
                    }
                });
        // Stores the image only after a success with a non-empty photo. That is why a refused
        // request leaves hasWallpaper false.
        if (result == ClientUtil.Result.SUCCEEDED && wallpaper.photo != null
                && wallpaper.photo.length > 0) {
            WallpaperUtil.writeWallpaper(mApp, wallpaper.photo, PhoneServerCallback.TABLET);
        }
        return result;
    }

    @Test
    public void wallpaperIsFetchedScaledToTheRequestAndStored() {
        assertEquals(ClientUtil.Result.SUCCEEDED, getAndStoreWallpaper());

        // Reads back the bytes that writeWallpaper stored and decodes them to check the size and
        // the pixels.
        byte[] stored = WallpaperUtil.readWallpaper(mApp, PhoneServerCallback.TABLET);
        Bitmap image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(90, image.getWidth());
        assertEquals(160, image.getHeight());
        // The top row and the bottom row are the ones nearest the red and blue bands. Either of
        // them showing up there means the scale or the crop is off.
        assertEquals(Color.GREEN, image.getPixel(45, 0));
        assertEquals(Color.GREEN, image.getPixel(45, 159));
    }

    @Test
    public void remoteAccessOffIsAnswered403AndNothingIsStored() {
        // Set before the fetch, so the server thread sees remote access off when the request
        // arrives.
        mCallback.mRemoteAccess = false;

        // The client reports the server's refusal as NOT_PAIRED_DEVICE.
        assertEquals(ClientUtil.Result.NOT_PAIRED_DEVICE, getAndStoreWallpaper());
        assertFalse(WallpaperUtil.hasWallpaper(mApp, PhoneServerCallback.TABLET));
    }
}
