/*
 * Runs the tablet-side CallServer on a ServerThread and sends it one call-status change from the
 * phone-side CallClient over loopback. The server asks TabletCallback for the device, the key and
 * the access rule. It then hands the resulting CallRecord back through onCallStatusChanged, and
 * the test checks that record field by field.
 */
package com.velnenor.xperialink.server.call;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.server.ServerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallClientTest {
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    private static final String PHONE = "00:11:22:33:44:66";

    /** The tablet's service: one paired phone on 127.0.0.1. */
    private static class TabletCallback implements com.velnenor.xperialink.client.call.CallServer.Callback {
        /**
         * Written on the server's thread and read by the test thread after the request returns,
         * hence volatile.
         */
        volatile CallRecord mRecord;

        @Override
        public String getDeviceAddress(String remoteIp) {
            // Only a loopback peer maps to the paired phone; any other address gets null.
            return "127.0.0.1".equals(remoteIp) ? PHONE : null;
        }

        @Override
        public String getSecretKey(String deviceAddress) {
            return KEY;
        }

        @Override
        public boolean accessCheck(String deviceAddress, String account) {
            // Accepts only the phone's address together with account "user-1", which is the
            // account the client below is built with.
            return PHONE.equals(deviceAddress) && "user-1".equals(account);
        }

        @Override
        public void onCallStatusChanged(String deviceAddress, CallRecord callRecord) {
            mRecord = callRecord;
        }
    }

    @Test
    public void ringingCallReachesTheTabletAsAnIncomingCallRecord() throws Exception {
        final TabletCallback tablet = new TabletCallback();
        final com.velnenor.xperialink.client.call.CallServer tabletServer =
                com.velnenor.xperialink.client.call.CallServer.getInstance(
                        RuntimeEnvironment.getApplication());
        ServerThread thread = new ServerThread() {
            @Override
            protected void runServer() {
                tabletServer.start(mPort, tablet);
            }

            @Override
            protected void stopServer() {
                tabletServer.stop();
            }
        };
        thread.start();
        try {
            // Status 2 is ringing, as CallStatusMonitorTest shows. The number and the 1000 ms date
            // travel with it, and the callback points the client at loopback.
            CallClient.CallResult result = CallClient.getInstance(
                    RuntimeEnvironment.getApplication(), PHONE, KEY, "user-1")
                    .putChangeCallStatus(2, "+123456", 0, 1000L, true, thread.mPort,
                            new CallClient.Callback() {
                                @Override
                                public String getIpAddress(String address, String userSerialNo) {
                                    return "127.0.0.1";
                                }
                            });

            assertEquals(CallClient.CallResult.SUCCEEDED, result);
            // A ringing status arrives as type 1, the call log's incoming type.
            assertEquals(1, tablet.mRecord.type);
            assertEquals("+123456", tablet.mRecord.phoneNumber);
            assertEquals(1000L, tablet.mRecord.date);
        } finally {
            // Shuts the server down even when an assertion above fails.
            thread.stop();
        }
    }
}
