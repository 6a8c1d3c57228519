/*
 * Runs the tablet-side ControlClient against the phone-side ControlServer in one Robolectric
 * process and checks what each side is told. Phone answers the server's callbacks and records what
 * it receives; Tablet records the client's listener events in order and opens a latch on connect
 * or error. setUp installs the loopback Bluetooth adapter and an always-connected connectivity
 * stub, fakes the shared Wi-Fi network and starts the server loop on a daemon thread. tearDown
 * stops that loop and clears the static stubs and the user serial number. Most tests go through
 * the connect helper, whose user serial number decides whether the phone accepts the tablet.
 */
package com.velnenor.xperialink.client.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.client.SettingsActivity;
import com.velnenor.xperialink.client.XperiaLinkService;
import com.velnenor.xperialink.client.XperiaLinkServiceImpl;
import com.velnenor.xperialink.client.mirroring.ScreenMirroringClient;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.ClientStatus;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.common.json.ServerStatus;
import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.ConnectivityManagerEx;
import com.velnenor.xperialink.common.wrapper.LoopbackBluetoothAdapter;
import com.velnenor.xperialink.server.control.ControlServer;
import com.velnenor.xperialink.server.control.DeviceStatusManager;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tablet's ControlClient against the phone's ControlServer, over the real BluetoothClient and
 * BluetoothServer on a loopback RFCOMM service. Both devices are on the same home Wi-Fi, so
 * connect needs no tethering.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlClientTest {
    /**
     * A fixed key returned by the phone callback and passed by the connect helper, so both sides
     * hold the same secret.
     */
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    /**
     * PHONE is the device the client connects to; TABLET is the only address the phone's access
     * check accepts.
     */
    private static final String PHONE = "00:11:22:33:44:66";
    private static final String TABLET = "00:11:22:33:44:55";

    private final Phone mPhone = new Phone();
    private final Tablet mTablet = new Tablet();
    private LoopbackBluetoothAdapter mAdapter;
    private ControlServer mServer;
    private Thread mServerThread;

    /** The phone service's answers for its one paired tablet, user "10". */
    private static class Phone implements ControlServer.Callback {
        /**
         * Last status handed to onClientStatusUpdate; it stays null when the phone refuses the
         * tablet, as the not-paired test checks.
         */
        volatile ClientStatus mClientStatus;
        /**
         * -1 shows that onServerStatusUpdate never ran, so a refused connect can be told apart
         * from one that reported a mode.
         */
        volatile int mConnectionMode = -1;
        volatile ControlServer.ControlResult mError;
        /**
         * Tests flip this while the server runs to change the mirroring answer between requests;
         * volatile because the server thread reads it.
         */
        volatile boolean mMirroringAllowed = false;

        @Override
        public boolean accessCheck(String clientAddress, String userSerialNo) {
            // Only TABLET with user "10" passes, so connecting as user "11" takes the not-paired
            // path.
            return TABLET.equals(clientAddress) && "10".equals(userSerialNo);
        }

        @Override
        public String getSecretKey(String clientAddress, String userSerialNo) {
            // A refused client gets no key, keeping the key lookup in line with accessCheck.
            return accessCheck(clientAddress, userSerialNo) ? KEY : null;
        }

        @Override
        public void onClientStatusUpdate(String clientAddress, String userSerialNo,
                ClientStatus clientStatus, ClientStatus respClientStatus, String pxlVersion) {
            mClientStatus = clientStatus;
        }

        @Override
        public void onServerStatusUpdate(String clientAddress, String userSerialNo,
                ServerStatus serverStatus, int connectionMode) {
            mConnectionMode = connectionMode;
        }

        @Override
        public void onError(String clientAddress, String userSerialNo,
                ControlServer.ControlResult errorType) {
            mError = errorType;
        }

        @Override
        public int getConnectionMode(String clientAddress, String userSerialNo) {
            // The same mode 2 the connect test expects both sides to report for a tablet on the
            // phone's own network.
            return 2;
        }

        @Override
        public String getClientConnectedSsid(String clientAddress, String userSerialNo) {
            // Matches the SSID setUp marks as current, which the connect test expects back in the
            // client status response.
            return "\"HomeNet\"";
        }

        @Override
        public String getClientWifiServerIpAddress(String clientAddress, String userSerialNo) {
            // The loopback address, also set as the DHCP server in setUp.
            return "127.0.0.1";
        }

        @Override public void onConnectionLived(String clientAddress, String userSerialNo) { }
        @Override public boolean getAppNotificationsPermission(String a, String u) { return true; }
        @Override public boolean isAppNotificationsSupported() { return true; }
        @Override public boolean getCallPermission(String a, String u) { return true; }
        /**
         * Call is unsupported yet permitted, so the connect test expects callSupported false from
         * PUT and callAllowed true from GET.
         */
        @Override public boolean isCallSupported() { return false; }
        /**
         * SMS is the reverse, supported but not permitted, giving smsSupported true and
         * messagingAllowed false.
         */
        @Override public boolean getSmsPermission(String a, String u) { return false; }
        @Override public boolean isSmsSupported() { return true; }
        @Override public boolean getScreenMirroringPermission(String a, String u) {
            // Mirroring is granted only to the known tablet and only after a test sets
            // mMirroringAllowed.
            return accessCheck(a, u) && mMirroringAllowed;
        }
        @Override public boolean isScreenMirroringSupported() { return true; }
        @Override public boolean isHomeNetworkAllowed(String a, String u) { return true; }
        @Override public boolean isBtTetheringSupported() { return false; }
        @Override public boolean hasWiFiConnection() { return true; }
        @Override public boolean hasBtConnection() { return false; }
        /**
         * The distinct ports 1001 to 1005 let the connect test check that each one lands in its
         * own field of the client status response.
         */
        @Override public int getCallPortNumber() { return 1001; }
        @Override public int getSmsPortNumber() { return 1002; }
        @Override public int getContactPortNumber() { return 1003; }
        @Override public int getWallpaperPortNumber() { return 1004; }
        @Override public int getAppNotificationsPortNumber() { return 1005; }
        @Override public boolean isTetheringKeeped() { return true; }
        @Override public boolean isTetheringPermitted() { return true; }
        @Override public void onRemoteAccessDisabledWithoutBtTetherOff() { }
    }

    /** What the tablet service's listener is told. */
    private static class Tablet implements ControlClient.OnListener {
        /**
         * Counted down on the first CONNECTED for PHONE or on any error, so connect can wait for
         * either outcome.
         */
        final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Every event code in arrival order, each followed by a space, so a test can compare the
         * whole sequence as one string.
         */
        final StringBuilder mStates = new StringBuilder();
        volatile ControlClient.ClientStatusInfo mInfo;
        volatile String mVersion;
        volatile int mCurrentConnectionMode = -1;
        volatile ServerStatus mPutServerStatus;
        volatile ServerStatus mGetServerStatus;
        volatile ControlClient.ControlResult mError;

        @Override
        public void onStateUpdate(String targetDevice, int event,
                ControlClient.ClientStatusInfo clientStatusInfo, String version) {
            mStates.append(event).append(' ');
            // Only CONNECTED for PHONE stores the status info and version; earlier events such as
            // connected Wi-Fi are only appended to mStates.
            if (PHONE.equals(targetDevice) && event == ControlClient.STATUS_CONNECTED) {
                mInfo = clientStatusInfo;
                mVersion = version;
                mDone.countDown();
            }
        }

        @Override
        public void onError(String targetDevice, ControlClient.ControlResult result) {
            mError = result;
            // An error also opens the latch, so a refused connect does not wait out the 20-second
            // timeout.
            mDone.countDown();
        }

        @Override
        public void onGetServerStatus(String targetDevice, ServerStatus serverStatus) {
            mGetServerStatus = serverStatus;
        }

        @Override
        public void onPutServerStatusResultUpdate(String targetDevice, int connectionMode,
                int currentConnectionMode, ServerStatus serverStatus) {
            mCurrentConnectionMode = currentConnectionMode;
            mPutServerStatus = serverStatus;
        }

        @Override
        public boolean isScreenMirroringSupported() {
            return false;
        }

        @Override
        public void onUpdateBtNapPresent(String targetDevice, boolean btNapPresent) {
        }
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class comment's loopback RFCOMM service runs over this adapter; placing it in
        // BluetoothAdapterEx's static field lets the client and server reach each other
        // in-process.
        mAdapter = new LoopbackBluetoothAdapter(TABLET, PHONE);
        ReflectionHelpers.setStaticField(BluetoothAdapterEx.class, "sStubAdapter", mAdapter);
        // The replacement answers every getNetworkInfo call with a connected NetworkInfo of the
        // type asked for.
        ReflectionHelpers.setStaticField(ConnectivityManagerEx.class, "sStub",
                new ConnectivityManagerEx() {
                    @Override
                    public NetworkInfo getNetworkInfo(int type) {
                        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                type, 0, true, NetworkInfo.State.CONNECTED);
                    }
                });
        // Both devices on the home network "HomeNet": DHCP server 127.0.0.1, station 127.0.0.2.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        home.status = WifiConfiguration.Status.CURRENT;
        wifiManager.addNetwork(home);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.serverAddress = 0x0100007f;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        // start runs the accept loop on the calling thread, so it gets its own daemon thread,
        // which cannot keep the JVM alive if the loop never ends.
        mServer = ControlServer.getControlServer(context);
        mServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mServer.start(mPhone);
            }
        });
        mServerThread.setDaemon(true);
        mServerThread.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // Waits at most a second; the extra connect below is needed only while the thread is still
        // alive.
        mServerThread.join(1000);
        if (mServerThread.isAlive()) {
            // stop() came before the next accept: one connection lets the loop see it.
            mAdapter.getRemoteDevice(PHONE).createInsecureRfcommSocketToServiceRecord(
                    com.velnenor.xperialink.common.XperiaLinkConstants.CONTROL_SERVICE_UUID)
                    .connect();
            mServerThread.join(5000);
        }
        // Shutting down the adapter and resetting the static stubs and the serial number keeps one
        // test's state out of the next.
        mAdapter.shutdown();
        XperiaLinkUtility.setUserSerialNo("0");
        ReflectionHelpers.setStaticField(BluetoothAdapterEx.class, "sStubAdapter", null);
        ReflectionHelpers.setStaticField(ConnectivityManagerEx.class, "sStub", null);
    }

    /** Runs the tablet's connect to the phone and waits for it to end. */
    private ControlClient connect(String userSerialNo, String secretKey) throws Exception {
        // The serial number is set globally before the client is created; "10" is the user the
        // phone accepts, any other is refused.
        XperiaLinkUtility.setUserSerialNo(userSerialNo);
        ControlClient client = ControlClient.getControlClient(
                RuntimeEnvironment.getApplication(), PHONE, secretKey);
        client.setOnListener(mTablet);
        // connect returns before its work ends; the latch, opened by CONNECTED or onError, marks
        // the outcome.
        client.connect(1, true, false, false);
        assertTrue(mTablet.mDone.await(20, TimeUnit.SECONDS));
        // Joining the client's private connect thread lets its remaining steps finish before the
        // assertions read the recorded state.
        Thread connectThread = ReflectionHelpers.getField(client, "mConnectThread");
        connectThread.join(5000);
        return client;
    }

    @Test
    public void connectOnTheSameHomeNetworkReportsTheServerStatusAndServices() throws Exception {
        ControlClient client = connect("10", KEY);

        assertNull(mTablet.mError);
        // PUT server status: the phone finds the tablet on its own network (mode 2).
        assertEquals(2, mPhone.mConnectionMode);
        assertEquals(2, mTablet.mCurrentConnectionMode);
        assertTrue(mTablet.mPutServerStatus.homeNetwork.isAccessPointMatched);
        assertTrue(mTablet.mPutServerStatus.feature.smsSupported);
        assertFalse(mTablet.mPutServerStatus.feature.callSupported);
        assertTrue(mTablet.mPutServerStatus.feature.notifSupported);
        // PUT client status: "connected Wi-Fi", then "connected" with the phone's services.
        assertEquals(ControlClient.STATUS_CONNECTED_WIFI + " " + ControlClient.STATUS_CONNECTED
                + " ", mTablet.mStates.toString());
        // The phone saw the tablet as connected, and the call port in the tablet's status info
        // matches the one the phone received.
        assertTrue(mPhone.mClientStatus.connected);
        assertEquals("3.2", mTablet.mVersion);
        ControlClient.ClientStatusResp resp = mTablet.mInfo.clientStatusResp;
        assertEquals("\"HomeNet\"", resp.ssid);
        assertEquals("127.0.0.2", resp.ipAddress);
        assertEquals(1001, resp.callPortNumber);
        assertEquals(1002, resp.smsPortNumber);
        assertEquals(1003, resp.contactPortNumber);
        assertEquals(1004, resp.wallpaperPortNumber);
        assertEquals(1005, resp.appNotificationPortNumber);
        assertEquals(mPhone.mClientStatus.wifiHttpInfo.callPortNumber,
                mTablet.mInfo.clientStatus.wifiHttpInfo.callPortNumber);

        // The refresh that follows (GET server status) brings the permissions.
        assertEquals(ControlClient.ControlResult.SUCCEEDED, client.getServerStatus());
        // The expected permissions follow Phone's answers: messaging false, call true,
        // notifications true, and mirroring false until a test allows it.
        assertFalse(mTablet.mGetServerStatus.permission.messagingAllowed);
        assertTrue(mTablet.mGetServerStatus.permission.callAllowed);
        assertTrue(mTablet.mGetServerStatus.permission.notifAllowed);
        assertFalse(mTablet.mGetServerStatus.permission.mirrorAllowed);
    }

    @Test
    public void connectAndDisconnectRunAgainOnTheSameClient() throws Exception {
        ControlClient client = connect("10", KEY);
        // disconnect also runs on its own thread, joined so the second connect starts only after
        // the disconnect has finished.
        client.disconnect();
        ((Thread) ReflectionHelpers.getField(client, "mDisconnectThread")).join(5000);

        // The service keeps one client per phone, so a reconnect goes through the same one.
        Tablet again = new Tablet();
        // A fresh listener with its own latch and state string, so only the second round's events
        // are checked.
        client.setOnListener(again);
        client.connect(1, true, false, false);
        assertTrue(again.mDone.await(20, TimeUnit.SECONDS));
        ((Thread) ReflectionHelpers.getField(client, "mConnectThread")).join(5000);
        client.disconnect();
        ((Thread) ReflectionHelpers.getField(client, "mDisconnectThread")).join(5000);

        // The second round shows connected Wi-Fi, connected and disconnected in that order, and
        // getServerStatus still succeeds afterwards.
        assertEquals(ControlClient.STATUS_CONNECTED_WIFI + " " + ControlClient.STATUS_CONNECTED
                + " " + ControlClient.STATUS_DISCONNECTED + " ", again.mStates.toString());
        assertEquals(ControlClient.ControlResult.SUCCEEDED, client.getServerStatus());
    }

    @Test
    public void phoneWithNoSignalReportsNoSignal() throws Exception {
        ControlClient client = connect("10", KEY);
        // Reaches the TelephonyManager inside DeviceStatusManager through two private fields so
        // its shadow can be given a signal strength.
        TelephonyManager telephony = ReflectionHelpers.getField(ReflectionHelpers.getField(
                DeviceStatusManager.getInstance(RuntimeEnvironment.getApplication()),
                "mTelephonyManager"), "mDelegate");
        // A freshly constructed SignalStrength with no measurements set.
        shadowOf(telephony).setSignalStrength(new SignalStrength());

        assertEquals(ControlClient.ControlResult.SUCCEEDED, client.getServerStatus());
        // 1 is SS_NO_SIGNAL; 0 would say that the phone cannot tell.
        assertEquals(1, mTablet.mGetServerStatus.cellularNetwork.signalStrengthLevel);
    }

    @Test
    public void messagesArrivingInPiecesAreReadWhole() throws Exception {
        // Caps each loopback read at 16 bytes, so every message arrives in many pieces and must be
        // gathered whole before it is parsed.
        mAdapter.mReadLimit = 16;
        ControlClient client = connect("10", KEY);
        assertNull(mTablet.mError);
        assertEquals(ControlClient.ControlResult.SUCCEEDED, client.getServerStatus());

        // Allowing mirroring on the phone before the request makes the permission answer positive.
        mPhone.mMirroringAllowed = true;
        final CountDownLatch allowed = new CountDownLatch(1);
        ScreenMirroringClient mirroring =
                ScreenMirroringClient.getScreenMirroring(RuntimeEnvironment.getApplication());
        mirroring.setOnListener(new ScreenMirroringClient.OnListener() {
            @Override public void onScreenMirroringUpdate(String address, boolean isAllowed) {
                if (isAllowed) {
                    allowed.countDown();
                }
            }
            @Override public void onGetScreenMirroringStatusError(String a, ScreenMirroringClient.MirroringResult e) { }
            @Override public void onGetHomeNetworkStatusError(String a, ScreenMirroringClient.MirroringResult e) { }
            @Override public void onScreenMirroringHomeNetworkUpdate(String a, boolean ready) { }
        });
        mirroring.start();
        mirroring.getScreenMirroringPermission(PHONE, KEY);
        // The latch opens only on an allowed update, so passing here means the split response was
        // parsed to the phone's true answer.
        assertTrue(allowed.await(20, TimeUnit.SECONDS));
    }

    /**
     * The tablet's service, connected to the phone, and its Connections tab: a tap on the phone's
     * mirroring icon asks the phone over the control link and, when allowed, starts mirroring.
     */
    @Test
    public void mirroringTapAsksThePhoneAndStartsMirroringOnlyWhenAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device with the display service: its package declares the connection permission.
        PackageInfo display = new PackageInfo();
        display.packageName = "com.velnenor.tvout.wifidisplay";
        PermissionInfo permission = new PermissionInfo();
        permission.name = display.packageName + ".CONNECTION_MANAGER";
        display.permissions = new PermissionInfo[] {permission};
        shadowOf(app.getPackageManager()).installPackage(display);
        ServerInfo phone = new ServerInfo();
        phone.productName = "Phone";
        phone.btAddress = PHONE;
        // Registers the phone as a known server with product name and address before the service
        // is created.
        ClientUtil.getInstance(app, PHONE, KEY).registerServerInfo(phone);
        Intent bind = new Intent(app, XperiaLinkServiceImpl.class);
        ServiceController<XperiaLinkServiceImpl> service =
                Robolectric.buildService(XperiaLinkServiceImpl.class, bind).create();
        // Waits for the service's flag that the saved connections are parsed before its listener
        // is driven.
        waitFor(() -> ReflectionHelpers.getField(service.get(), "mIsConnectionInfosParsed"));
        // Connected on the home network, as ControlClient reports it to the service.
        ControlClient.OnListener control = ReflectionHelpers.getField(service.get(), "mControlClientListener");
        ControlClient.ClientStatusInfo status = new ControlClient.ClientStatusInfo();
        status.clientStatus = new ClientStatus();
        // Calls the service's ControlClient listener as the client does on connect, then with a
        // PUT result whose features carry mirroring support.
        control.onStateUpdate(PHONE, ControlClient.STATUS_CONNECTED, status, "3.2");
        ServerStatus serverStatus = new ServerStatus();
        serverStatus.feature.mirrorSupported = mPhone.isScreenMirroringSupported();
        control.onPutServerStatusResultUpdate(PHONE, 2, 2, serverStatus);
        // Makes a bindService for XperiaLinkServiceImpl return this service instance's binder, so
        // the activity talks to the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XperiaLinkServiceImpl.class), service.get().onBind(bind));
        // setup takes the activity through create, start and resume.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View mirroring = activity.findViewById(R.id.device_view_screen_mirroring_image_btn);
        // The test expects the icon shown, given the installed display package and the phone's
        // mirroring support.
        assertEquals(View.VISIBLE, mirroring.getVisibility());
        // The widget manager, started by the connection broadcast, set the user serial number.
        XperiaLinkUtility.setUserSerialNo("10");

        // The phone does not allow it.
        mirroring.performClick();
        // Scans every broadcast sent so far for the mirroring error and passes only when its
        // ErrorMsg extra is the not-allowed result.
        waitFor(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (XperiaLinkService.ACTION_XPERIA_LINK_SCREEN_MIRRORING_ERROR.equals(intent.getAction())) {
                    return ScreenMirroringClient.MirroringResult.SCREEN_MIRRORING_NOT_ALLOWED
                            == intent.getSerializableExtra("ErrorMsg");
                }
            }
            return false;
        });
        // After the refusal the service's mirroring state is still 0.
        assertEquals(0, service.get().getScreenMirroringState());

        // Allowed: the tab hands the start to the service, which starts the display service.
        mPhone.mMirroringAllowed = true;
        // Clearing earlier service starts makes the next started service the one the second tap
        // causes.
        shadowOf(app).clearStartedServices();
        // The tab rebuilds its device views after the refusal.
        waitFor(() -> activity.findViewById(R.id.device_view_screen_mirroring_image_btn) != mirroring);
        // The button is looked up again because the tab replaced the old view.
        activity.findViewById(R.id.device_view_screen_mirroring_image_btn).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric records the start without running it, so the test hands the intent to
        // onStartCommand itself.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits for the mirroring state to reach 5, then checks that the mirroring address names
        // the phone.
        waitFor(() -> service.get().getScreenMirroringState() == 5);
        assertEquals(PHONE, service.get().getScreenMirroringDeviceAddress());
        service.destroy();
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails on timeout. It idles the main looper
     * between checks and once more at the end, so work the condition set off also runs.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabletUserThePhoneDoesNotKnowIsRefusedAsNotPaired() throws Exception {
        // User "11" fails the phone's access check.
        ControlClient client = connect("11", KEY);

        assertEquals(ControlClient.ControlResult.NOT_PAIRED_DEVICE, mTablet.mError);
        assertEquals(ControlServer.ControlResult.NOT_PAIRED_DEVICE, mPhone.mError);
        // No state event reached the tablet and neither status callback ran on the phone.
        assertEquals("", mTablet.mStates.toString());
        assertEquals(-1, mPhone.mConnectionMode);
        assertNull(mPhone.mClientStatus);
        // The keep-alive is refused the same way.
        assertEquals(ControlClient.ControlResult.OTHER_ERROR, client.getServerStatus());
        // No GET result reaches the listener either.
        assertNull(mTablet.mGetServerStatus);
    }
}
