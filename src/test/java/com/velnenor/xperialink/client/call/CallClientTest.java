/*
 * Runs CallClient's call-records sync against a one-shot loopback socket that answers as the
 * phone. The server thread reads only the request line, writes a prepared success reply holding
 * one record, and closes. The test then checks the request path and that the parsed record reached
 * the caller's list. The client finds the phone's IP through the ClientUtil.Callback, which is how
 * it is pointed at 127.0.0.1.
 */
package com.velnenor.xperialink.client.call;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.google.gson.Gson;
import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.CallRecords;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallClientTest {
    /**
     * Sixteen bytes encoded without line breaks; the same key builds the reply and the client,
     * which is all the test relies on.
     */
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);

    @Test
    public void syncCallRecordsFillsTheListFromThePhonesReply() throws Exception {
        CallRecords records = new CallRecords();
        CallRecord record = new CallRecord();
        record.phoneNumber = "+123456";
        record.type = 2;
        records.callRecords.add(record);
        HttpResp resp = new HttpResp();
        HttpResp.httpRespSucceededMsg(resp, KEY, new Gson().toJson(records));
        final String reply = resp.compose();

        // Port 0 lets the system choose a free port; a backlog of 1 is enough for the single
        // request.
        final ServerSocket phone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = phone.getLocalPort();
        final AtomicReference<String> requestLine = new AtomicReference<String>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 5-second timeouts keep the thread from hanging if the client never connects
                    // or never sends.
                    phone.setSoTimeout(5000);
                    Socket socket = phone.accept();
                    try {
                        socket.setSoTimeout(5000);
                        // Only the first line is read; the rest of the request is ignored and the
                        // reply is written at once.
                        requestLine.set(new BufferedReader(new InputStreamReader(
                                socket.getInputStream(), "UTF-8")).readLine());
                        socket.getOutputStream().write(reply.getBytes("UTF-8"));
                        socket.getOutputStream().flush();
                    } finally {
                        socket.close();
                    }
                } catch (Exception e) {
                    // the client sees the closed connection
                } finally {
                    try {
                        // Closing the listening socket in finally also ends a pending accept if
                        // the inner steps failed.
                        phone.close();
                    } catch (Exception e) {
                        // nothing to do
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();

        List<CallRecord> out = new ArrayList<CallRecord>();
        // The call returns only after the reply is handled, having filled out; the two zero
        // arguments are passed as they are.
        ClientUtil.Result result = CallClient.getInstance(RuntimeEnvironment.getApplication(),
                "00:11:22:33:44:55", KEY).syncCallRecordsRequest(0, 0, port, out,
                new ClientUtil.Callback() {
                    @Override
                    public String getIpAddress(String deviceAddress) {
                        return "127.0.0.1";
                    }
                });
        // Joined before the asserts so the server thread has finished; the AtomicReference makes
        // the recorded request line visible here as well.
        thread.join(5000);

        // The client must ask with GET on the call-records path.
        assertEquals("GET /call/call-records HTTP/1.1", requestLine.get());
        assertEquals(ClientUtil.Result.SUCCEEDED, result);
        assertEquals(1, out.size());
        assertEquals("+123456", out.get(0).phoneNumber);
        assertEquals(2, out.get(0).type);
    }
}
