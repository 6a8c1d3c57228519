/*
 * Runs the tablet's Bluetooth DeviceRegistration and the phone's RegistrationClient on two pool
 * threads, because each start call blocks until the exchange ends. The shadow sockets of both
 * sides are found by reflection once each side has created them. Two carry threads then relay
 * bytes between those sockets, one for each direction. register performs a single exchange, stores
 * both results in mResults, and the tablet's callback stores the pairing code and server info it
 * received. The tests cover success, a request body resealed under another key so that both sides
 * report HTTP_ERROR, and a request delivered in pieces.
 */
package com.velnenor.xperialink.client.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XperiaLinkConstants;
import com.velnenor.xperialink.common.json.ClientInfo;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.server.registration.RegistrationClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's RegistrationClient against the tablet's RegistrationServer, both over the real
 * BluetoothClient / BluetoothServer and wrappers on Robolectric's Bluetooth shadows; the test only
 * carries the bytes between the two shadow sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationServerTest {
    private static final String PHONE = "AA:BB:CC:DD:EE:01";
    private static final String TABLET = "AA:BB:CC:DD:EE:02";

    /**
     * These are written by the tablet's callback on a pool thread. They stay null if the callback
     * never runs, which the failure test relies on.
     */
    private volatile String mPairingCode;
    private volatile ServerInfo mServerInfo;
    /**
     * Index 0 holds the tablet's DeviceRegistration result and index 1 holds the phone's
     * RegistrationClient result.
     */
    private Object[] mResults;
    /**
     * Applies only to the phone-to-tablet direction; the reply is always relayed whole.
     */
    private boolean mInPieces;

    @Before
    public void setUp() {
        // One adapter serves both sides; its address is the phone's own.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Because of this setting, the tablet sees PHONE as its remote device, and the server info
        // the phone sends carries PHONE as its btAddress.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(PHONE);
    }

    @Test
    public void phoneRegistersItsServerInfoWithTheTablet() throws Exception {
        register(false);

        assertEquals(DeviceRegistration.RegistrationResult.SUCCEEDED, mResults[0]);
        assertEquals(RegistrationClient.RegistrationResult.SUCCEEDED, mResults[1]);
        assertEquals("pairing-code", mPairingCode);
        assertEquals(PHONE, mServerInfo.btAddress);
        assertEquals(android.os.Build.MODEL, mServerInfo.productName);
    }

    @Test
    public void bodyTheTabletCannotDecryptFailsBothSidesWithHttpError() throws Exception {
        // The registration messages use the fixed registration key, not the secret key; a body
        // sealed with another key is what the tablet cannot decrypt.
        register(true);

        assertEquals(DeviceRegistration.RegistrationResult.HTTP_ERROR, mResults[0]);
        assertEquals(RegistrationClient.RegistrationResult.HTTP_ERROR, mResults[1]);
        assertNull(mServerInfo);
    }

    @Test
    public void requestArrivingInPiecesIsRegistered() throws Exception {
        mInPieces = true;
        register(false);

        assertEquals(DeviceRegistration.RegistrationResult.SUCCEEDED, mResults[0]);
        assertEquals(PHONE, mServerInfo.btAddress);
    }

    private void register(boolean foreignKey) throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            final DeviceRegistration tablet = DeviceRegistration.getRegistration(
                    DeviceRegistration.REGISTRATION_METHOD_BLUETOOTH,
                    RuntimeEnvironment.getApplication());
            Future<DeviceRegistration.RegistrationResult> tabletResult = threads.submit(
                    () -> tablet.start("pairing-code", (pairingCode, serverInfo) -> {
                        mPairingCode = pairingCode;
                        mServerInfo = serverInfo;
                    }));

            final ClientInfo clientInfo = new ClientInfo();
            clientInfo.btAddress = TABLET;
            // The client info tells the phone which device to reach (TABLET) and which service
            // UUID to use.
            clientInfo.uuid = XperiaLinkConstants.REGISTRATION_SERVICE_UUID.toString();
            clientInfo.secretKey = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
            final RegistrationClient phone =
                    RegistrationClient.getRegistrationClient(RuntimeEnvironment.getApplication());
            Future<RegistrationClient.RegistrationResult> phoneResult =
                    threads.submit(() -> phone.start(clientInfo));

            // The phone's RFCOMM socket arrives at the tablet's listening socket.
            BluetoothServerSocket listening =
                    (BluetoothServerSocket) await(tablet, "mBtServer", "mServerSocket", "mSocket");
            BluetoothSocket phoneSocket =
                    (BluetoothSocket) await(phone, "mClient", "mSocket", "mSocket");
            // Simulates the phone connecting. The returned socket is the tablet's side of the
            // accepted connection.
            BluetoothSocket tabletSocket = shadowOf(listening).deviceConnected(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE));
            // The request direction may be resealed or split. The reply direction is always copied
            // unchanged.
            carry(phoneSocket, tabletSocket, foreignKey, mInPieces);
            carry(tabletSocket, phoneSocket, false, false);

            // Each get waits at most 10 s and throws if that side is still blocked, so a stuck
            // exchange fails the test instead of hanging it.
            mResults = new Object[] {
                tabletResult.get(10, TimeUnit.SECONDS), phoneResult.get(10, TimeUnit.SECONDS)
            };
        } finally {
            // shutdownNow interrupts any side still blocked after a failure so that its thread
            // does not linger.
            threads.shutdownNow();
        }
    }

    /** Polls a chain of fields until it is set; the sides set them from their own threads. */
    private static Object await(Object owner, String... fields) throws InterruptedException {
        // Every round walks the chain again from owner, stopping at the first null. It retries
        // every 10 ms for up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Object value = owner;
            for (int i = 0; value != null && i < fields.length; i++) {
                value = ReflectionHelpers.getField(value, fields[i]);
            }
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        // On timeout the message names the whole chain, for example "mClient.mSocket.mSocket".
        throw new AssertionError("not set: " + String.join(".", fields));
    }

    /**
     * Copies what one side writes into what the other side reads, until the writer closes. With
     * foreignKey the body is sealed again with another key on the way; with inPieces the first
     * bytes of each write come alone, as a slow link may deliver them.
     */
    private static void carry(BluetoothSocket from, BluetoothSocket to, final boolean foreignKey,
            final boolean inPieces) {
        // The sink yields what `from` wrote, and the feeder supplies what `to` will read.
        final InputStream in = shadowOf(from).getOutputStreamSink();
        final OutputStream out = shadowOf(to).getInputStreamFeeder();
        new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                int n;
                // The loop ends when read returns -1 after the writer closes, and also on a 0
                // return.
                while ((n = in.read(buffer)) > 0) {
                    // The copy is needed because buffer is reused by the next read.
                    byte[] bytes = java.util.Arrays.copyOf(buffer, n);
                    if (foreignKey) {
                        String message = new String(bytes, "UTF-8");
                        // This step assumes one read holds the headers plus the blank line. The
                        // body starts 4 bytes past the start of "\r\n\r\n".
                        int body = message.indexOf("\r\n\r\n") + 4;
                        String json = CipherUtil.getCipherStringForRegistration(
                                Cipher.DECRYPT_MODE, message.substring(body));
                        // The headers are kept as they are, and only the body is replaced: it is
                        // decrypted with the registration cipher and encrypted again with the
                        // control-message cipher under a different key.
                        bytes = (message.substring(0, body) + CipherUtil
                                .getCipherStringForControlMessage(Cipher.ENCRYPT_MODE,
                                        Base64.encodeToString("another-16b-key!".getBytes("UTF-8"),
                                                Base64.NO_WRAP), json)).getBytes("UTF-8");
                    }
                    if (inPieces) {
                        // The first 20 bytes go alone, followed by a 300 ms pause and then the
                        // rest. This assumes every write is at least 20 bytes long.
                        out.write(bytes, 0, 20);
                        out.flush();
                        Thread.sleep(300);
                        bytes = java.util.Arrays.copyOfRange(bytes, 20, bytes.length);
                    }
                    out.write(bytes);
                    out.flush();
                }
                // Closing the feeder ends the reading side's stream, so the receiver sees end of
                // input once the writer is gone.
                out.close();
            } catch (java.io.IOException | InterruptedException e) {
                // One side has gone away.
            }
        }).start();
    }
}
