/*
 * Starts the CallStatusMonitor, drives Robolectric's telephony shadow into the ringing state and
 * checks that the monitor's listener reports status 2 with the caller's number. Events pass from
 * the monitor's thread to the test thread through a blocking queue.
 */
package com.velnenor.xperialink.server.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CallStatusMonitorTest {

    @Test
    public void ringingIsReportedAsStatus2WithTheNumber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf(
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // A thread-safe queue, since the listener runs on the monitor's thread rather than the
        // test's.
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        CallStatusMonitor monitor = CallStatusMonitor.getInstance(context);
        monitor.start(new CallStatusMonitor.CallStatusListener() {
            @Override
            public void onCallStatusChanged(int status, String phoneNumber) {
                events.add(status + " " + phoneNumber);
            }
        });
        try {
            // The listener is registered on the monitor's own thread.
            long deadline = System.currentTimeMillis() + 5000;
            while (telephony.getListener() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // Set only once a listener exists; set earlier, the shadow would have no listener to
            // notify.
            telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+123456");

            // Each poll waits at most 5 seconds, and a null after that fails the assertion below.
            String event = events.poll(5, TimeUnit.SECONDS);
            while (event != null && !event.startsWith("2 ")) {
                // the idle state reported on registration
                event = events.poll(5, TimeUnit.SECONDS);
            }
            assertEquals("2 +123456", event);
        } finally {
            monitor.stop();
        }
    }
}
