/*
 * Runs the tablet's AppNotificationServer on a ServerThread and sends it requests from the phone's
 * AppNotificationClient over the loopback address, with TabletCallback standing in for the tablet
 * service. Because the server handles each request on its own thread, every test sends first and
 * then polls the callback's volatile counters until they move or five seconds pass. setUp starts a
 * new server thread before each test and tearDown stops it. The tests carry a real posted
 * notification from start to finish, send a refused request followed by a removal, and write one
 * raw request in pieces.
 */
package com.velnenor.xperialink.client.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.server.ServerThread;
import com.velnenor.xperialink.server.notification.AppNotificationService;

import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's server/notification/AppNotificationClient against the tablet's AppNotificationServer
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationServerTest {
    /**
     * The client, the hand-composed request and getSecretKey all use this same value, so both ends
     * agree on the key.
     */
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    /**
     * getDeviceAddress returns PHONE for the loopback address, and the client's callback maps
     * TABLET to that address, so both names stay inside the test.
     */
    private static final String PHONE = "00:11:22:33:44:66";
    private static final String TABLET = "00:11:22:33:44:55";

    /** The tablet service's answers: one phone on 127.0.0.1, connected or not. */
    private static class TabletCallback implements AppNotificationServer.Callback {
        /**
         * The fields are volatile because the server thread writes them and the test thread reads
         * them. Setting mPaired to false makes accessCheck refuse every request.
         */
        volatile boolean mPaired = true;
        /**
         * mChecks counts every access check, whether granted or not, so a test can wait for a
         * refused request that never reaches onAppNotificationChanged.
         */
        volatile int mChecks;
        volatile int mCount;
        volatile String mAddress;
        volatile AppNotificationInfo mInfo;

        @Override
        public String getDeviceAddress(String remoteIpAddress) {
            return "127.0.0.1".equals(remoteIpAddress) ? PHONE : null;
        }

        @Override
        public String getSecretKey(String deviceAddress) {
            return KEY;
        }

        @Override
        public boolean accessCheck(String deviceAddress, String pxlUserId) {
            // Access is granted only when all three hold: mPaired is set, the address is PHONE,
            // and the user id equals this process's user serial number.
            boolean granted = mPaired && PHONE.equals(deviceAddress)
                    && XperiaLinkUtility.getUserSerialNo().equals(pxlUserId);
            mChecks++;
            return granted;
        }

        @Override
        public void onAppNotificationChanged(String deviceAddress, AppNotificationInfo info) {
            mAddress = deviceAddress;
            mInfo = info;
            // mCount is written last. Once await reads it as non-zero, the volatile ordering
            // guarantees that mAddress and mInfo are already visible.
            mCount++;
        }

        /**
         * Polls every 20 ms for at most 5 s. A timeout does not fail here; the asserts that follow
         * fail instead.
         */
        void await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 5000;
            while (mCount == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        }

        void awaitChecks(int checks) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 5000;
            while (mChecks < checks && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final TabletCallback mTablet = new TabletCallback();
    private ServerThread mThread;

    @Before
    public void setUp() throws Exception {
        final AppNotificationServer server = AppNotificationServer.getInstance(mApp);
        // mPort is a field of ServerThread. Both put() and the raw socket test connect to it.
        mThread = new ServerThread() {
            @Override
            protected void runServer() {
                server.start(mPort, mTablet);
            }

            @Override
            protected void stopServer() {
                server.stop();
            }
        };
        mThread.start();
    }

    @After
    public void tearDown() throws Exception {
        mThread.stop();
    }

    /** Sends as the phone's service does for a posted or removed notification. */
    private com.velnenor.xperialink.server.notification.AppNotificationClient.NotificationResult put(
            AppNotificationInfo info) {
        return com.velnenor.xperialink.server.notification.AppNotificationClient
                .getInstance(mApp, TABLET, KEY, "0")
                .putAppNotification(info, mThread.mPort,
                        new com.velnenor.xperialink.server.notification.AppNotificationClient
                                .Callback() {
                            @Override
                            public String getIpAddress(String deviceAddress, String userSerialNo) {
                                return TABLET.equals(deviceAddress) ? "127.0.0.1" : null;
                            }
                        });
    }

    /**
     * Only the package name and title are set; every other field keeps its default.
     */
    private static AppNotificationInfo info(String title) {
        AppNotificationInfo info = new AppNotificationInfo();
        info.packageName = "com.example.mail";
        info.titleText = title;
        return info;
    }

    @Test
    public void postedNotificationReachesTheTablet() throws Exception {
        AppNotificationService phone =
                Robolectric.buildService(AppNotificationService.class).create().get();
        Notification notification = new Notification.Builder(mApp, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Mail")
                .setContentText("You have mail")
                .build();
        // The StatusBarNotification has notification id 7, a null tag, this process's uid and
        // user, and a post time of 1000.
        phone.onNotificationPosted(new StatusBarNotification("com.example.mail",
                "com.example.mail", 7, null, Process.myUid(), 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), null, 1000L));
        // The phone's service reads the posted entry back by the broadcast's index.
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // The index comes from the last broadcast the service sent; -1 is returned if the extra is
        // missing.
        int index = broadcasts.get(broadcasts.size() - 1)
                .getIntExtra(AppNotificationService.EXTRA_APP_NOTIFICATION_INDEX, -1);

        // SUCCEEDED is the phone-side result only. Whether the tablet received the data is checked
        // after the await below.
        assertEquals(com.velnenor.xperialink.server.notification.AppNotificationClient
                .NotificationResult.SUCCEEDED, put(phone.getPostedAppNotificationInfo(index)));

        mTablet.await();
        assertEquals(PHONE, mTablet.mAddress);
        assertEquals("com.example.mail", mTablet.mInfo.packageName);
        assertEquals("Mail", mTablet.mInfo.titleText);
        assertEquals("You have mail", mTablet.mInfo.contentText);
        // The test's own helper never sets cancelKey, so a non-null value here must come from the
        // phone service's conversion.
        assertNotNull(mTablet.mInfo.cancelKey);
    }

    @Test
    public void notConnectedPhoneIsIgnoredButARemovalFromTheConnectedOneIsPassedOn()
            throws Exception {
        mTablet.mPaired = false;
        put(info("Mail"));
        // Waiting for the first check means the server has already read mPaired as false before
        // the flag turns back to true; otherwise the first request could be granted as well.
        mTablet.awaitChecks(1);
        mTablet.mPaired = true;
        // The server opens a new listening socket after each request.
        Thread.sleep(300);
        // A removed notification is sent as null; the tablet then refreshes its list.
        put(null);

        mTablet.await();
        // A count of exactly 1 shows that the refused request never reached
        // onAppNotificationChanged, and only the removal did.
        assertEquals(1, mTablet.mCount);
        assertNull(mTablet.mInfo);
    }

    @Test
    public void requestArrivingInPiecesIsReadToItsContentLength() throws Exception {
        // 200 lines of "line i\n" add up to 10×7 + 90×8 + 100×9 = 1690 characters, so the body is
        // long enough to split.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append("line ").append(i).append('\n');
        }
        AppNotificationInfo info = info("Long");
        info.contentText = text.toString();
        byte[] request = MessageUtil.composePutAppNotificationChangedRequest(info, KEY)
                .getBytes("UTF-8");

        Socket socket = new Socket("127.0.0.1", mThread.mPort);
        try {
            // Disabling Nagle's algorithm makes each small write leave as soon as it is flushed,
            // so the server really receives the pieces separately.
            socket.setTcpNoDelay(true);
            OutputStream os = socket.getOutputStream();
            // First part of the headers, then the rest of them with half the body, then the rest.
            int[] cuts = {20, request.length / 2, request.length};
            int from = 0;
            for (int cut : cuts) {
                os.write(request, from, cut - from);
                os.flush();
                from = cut;
                Thread.sleep(300);
            }
            // The wait happens before the socket is closed, so the server can finish reading and
            // answering on an open connection.
            mTablet.await();
        } finally {
            socket.close();
        }

        assertEquals("Long", mTablet.mInfo.titleText);
        // The whole 1690-character text arriving intact shows the server kept reading until the
        // body was complete, not just the first chunk.
        assertEquals(text.toString(), mTablet.mInfo.contentText);
    }
}
