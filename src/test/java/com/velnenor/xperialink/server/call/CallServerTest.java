/*
 * Checks the phone-side CallServer's call-record sync against a CallLogProvider that takes the
 * place of the system call log. Each test registers the provider and starts the server on a
 * ServerThread with a PhoneServerCallback. It then seeds calls through the ContentResolver, asks
 * as the tablet's CallClient over loopback and checks what comes back. The callback's mCallAllowed
 * switch lets a test refuse the tablet.
 */
package com.velnenor.xperialink.server.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog;
import android.util.Base64;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.server.PhoneServerCallback;
import com.velnenor.xperialink.server.ServerThread;
import com.velnenor.xperialink.server.TableProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallServerTest {
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The phone's call log. */
    public static class CallLogProvider extends TableProvider {
        public CallLogProvider() {
            // The column names match the CallLog.Calls constants that addCall writes, so every
            // inserted value lands in a real column.
            super("_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER,"
                    + " type INTEGER, new INTEGER");
        }
    }

    /**
     * Given the same KEY that the tablet client below is built with.
     */
    private final PhoneServerCallback mCallback = new PhoneServerCallback(KEY);
    private ServerThread mServer;

    @Before
    public void setUp() throws Exception {
        // Registers the provider under the call log authority, so CallLog.Calls.CONTENT_URI
        // reaches it. This must come before addCall and before the server's queries.
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
        final CallServer server = CallServer.getInstance(RuntimeEnvironment.getApplication());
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
    }

    private static void addCall(String number, int type, long date, boolean isNew) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        // The NEW flag is stored as 1 or 0, and the sync reports it back inverted as the record's
        // read field.
        values.put(CallLog.Calls.NEW, isNew ? 1 : 0);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** The tablet's own request, as its call log screen makes it (type 2, 29). */
    private ClientUtil.Result syncCallRecords(List<CallRecord> out) {
        return com.velnenor.xperialink.client.call.CallClient.getInstance(
                RuntimeEnvironment.getApplication(), PhoneServerCallback.TABLET, KEY)
                .syncCallRecordsRequest(2, 29, mServer.mPort, out, new ClientUtil.Callback() {
                    @Override
                    public String getIpAddress(String deviceAddress) {
                        return "127.0.0.1";
                    }
                });
    }

    @Test
    public void callRecordsAreTheCallLogsRecentCallsNewestFirst() {
        long now = System.currentTimeMillis();
        // The calls are two days, one day and forty days old, and they are added out of date order
        // so that the result's order comes from the server.
        addCall("+111", CallLog.Calls.INCOMING_TYPE, now - 2 * DAY, false);
        addCall("+222", CallLog.Calls.MISSED_TYPE, now - DAY, true);
        addCall("+333", CallLog.Calls.OUTGOING_TYPE, now - 40 * DAY, false);

        List<CallRecord> out = new ArrayList<CallRecord>();
        assertEquals(ClientUtil.Result.SUCCEEDED, syncCallRecords(out));

        // The 40-day-old call is outside the 29 days asked for.
        assertEquals(2, out.size());
        // Newest first, so the missed call from one day ago comes before the incoming one from two
        // days ago. The missed type 3 arrives as 2, incoming type 1 stays 1, and read is the
        // inverse of NEW.
        assertEquals("+222", out.get(0).phoneNumber);
        assertEquals(2, out.get(0).type);
        assertEquals(false, out.get(0).read);
        assertEquals("+111", out.get(1).phoneNumber);
        assertEquals(1, out.get(1).type);
        assertEquals(true, out.get(1).read);
    }

    @Test
    public void callsNotAllowedForTheTabletAreAnswered503() {
        addCall("+111", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), false);
        // With calls refused, the server answers 503, which the client reports as
        // SERVICE_UNAVAILABLE, and out is left untouched.
        mCallback.mCallAllowed = false;

        List<CallRecord> out = new ArrayList<CallRecord>();
        assertEquals(ClientUtil.Result.SERVICE_UNAVAILABLE, syncCallRecords(out));
        assertTrue(out.isEmpty());
    }
}
