/*
 * Drives the client's auto-connect for a saved phone whose Wi-Fi network differs from the tablet's
 * current one, and checks the order of service starts it asks for. First comes an SSID request; a
 * connect comes only after the tablet reports a Wi-Fi connection again. Service starts are read
 * from the application shadow, and nextStart polls the main looper until one appears or its
 * deadline passes. The Bluetooth adapter stub is cleared after each test so the next test starts
 * without it.
 */
package com.velnenor.xperialink.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velnenor.xperialink.common.wrapper.BluetoothAdapterEx;
import com.velnenor.xperialink.common.wrapper.LoopbackBluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XperiaLinkAutoConnectTest {
    private static final String PHONE = "00:11:22:33:44:55";

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(BluetoothAdapterEx.class, "sStubAdapter", null);
    }

    private static Intent wifiConnected() {
        // Builds the Wi-Fi state-change broadcast with a connected Wi-Fi NetworkInfo in its
        // networkInfo extra. It is sent sticky first so it is already there when auto-connect
        // starts, and sent again later as the switch to the phone's network.
        return new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits for the next service start that the attempt asks for. */
    private static Intent nextStart(Application app, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        // Peeking leaves the start queued so the final get can return it; on timeout get returns
        // null, which the no-connect-yet check relies on.
        while (shadowOf(app).peekNextStartedService() == null
                && System.currentTimeMillis() < deadline) {
            // Idling the main looper lets posted work and broadcast receivers run, so the attempt
            // can make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void connectWaitsForTheSwitchToTheHomeNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BluetoothAdapterEx.class, "sStubAdapter",
                new LoopbackBluetoothAdapter("AA:BB:CC:DD:EE:FF"));
        app.getSharedPreferences("xperia_link_settings", Context.MODE_PRIVATE).edit()
                .putString("auto_connect_device_address", PHONE).commit();
        // Turns on the home-network flag for this phone; the key is the prefix followed by the
        // phone's address.
        app.getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE).edit()
                .putBoolean("home-network-" + PHONE, true).commit();
        // The tablet is on another network; the phone's network is saved here.
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"Cafe\"";
        cafe.status = WifiConfiguration.Status.CURRENT;
        wifiManager.addNetwork(cafe);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        home.status = WifiConfiguration.Status.ENABLED;
        wifiManager.addNetwork(home);
        app.sendStickyBroadcast(wifiConnected());

        XperiaLinkAutoConnect.getInstance().autoConnect(app);
        assertEquals("com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_REQ",
                nextStart(app, 5000).getAction());
        // Answers the SSID request as the phone would, naming HomeNet with its quotes, the same
        // form as the saved configuration's SSID.
        app.sendBroadcast(new Intent(
                "com.sonyericsson.xperialink.client.action.ACTION_SERVER_CONNECTED_SSID_RESP")
                .putExtra("com.sonyericsson.xperialink.EXTRA_TARGET_DEVICE_ADDRESS", PHONE)
                .putExtra("com.sonyericsson.xperialink.client.EXTRA_SERVER_CONNECTED_SSID",
                        "\"HomeNet\""));

        // Still on the old network: no connect yet.
        assertNull(nextStart(app, 1000));
        app.sendBroadcast(wifiConnected());
        assertEquals("com.sonyericsson.xperialink.client.action.CONNECT",
                nextStart(app, 5000).getAction());
    }
}
