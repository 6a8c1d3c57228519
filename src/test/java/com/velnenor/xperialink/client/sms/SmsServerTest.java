/*
 * Runs SmsServer on a daemon thread on a free local port and sends it, over a raw socket, the
 * receive-message request that MessageUtil composes for the phone. The reply is parsed with
 * HttpResp. Callback maps the loopback address to PHONE and grants access only while mPaired is
 * set and the user serial is "user-1". The tests check that a paired sender gets 200 and its
 * message reaches onSmsReceived, while an unpaired sender gets 403 and no callback.
 */
package com.velnenor.xperialink.client.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.RecieveSmsMessage;
import com.velnenor.xperialink.common.json.SmsMessage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsServerTest {
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    private static final String PHONE = "00:11:22:33:44:55";

    private final Callback mCallback = new Callback();
    private SmsServer mServer;
    private Thread mThread;
    private int mPort;

    /** The service's answers: one phone, paired or not. */
    private static class Callback implements SmsServer.Callback {
        /**
         * Each test sets this before it sends its request.
         */
        boolean mPaired;
        volatile String mAddress;
        volatile SmsMessage mMessage;

        @Override
        public String getDeviceAddress(String remoteIp) {
            return "127.0.0.1".equals(remoteIp) ? PHONE : null;
        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            // "user-1" matches the serial that putReceiveMessage passes when composing the
            // request.
            return mPaired && PHONE.equals(deviceAddress) && "user-1".equals(userSerialNo);
        }

        @Override
        public String getSecretKey(String deviceAddress) {
            return KEY;
        }

        @Override
        public void onSmsReceived(String deviceAddress, SmsMessage smsMessage) {
            mAddress = deviceAddress;
            mMessage = smsMessage;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Binding to port 0 lets the system pick a free port. The socket is closed right away so
        // the server can listen on that port.
        ServerSocket free = new ServerSocket(0);
        mPort = free.getLocalPort();
        free.close();
        mServer = SmsServer.getInstance(RuntimeEnvironment.getApplication());
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mServer.start(mPort, mCallback);
            }
        });
        // As a daemon, the server thread cannot keep the JVM alive if tearDown fails to stop it.
        mThread.setDaemon(true);
        mThread.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // Waits up to 1 s for start() to return after stop().
        mThread.join(1000);
        if (mThread.isAlive()) {
            // stop() came while the next listening socket was being opened: one connection lets
            // the loop see it.
            try {
                new Socket("127.0.0.1", mPort).close();
            } catch (IOException e) {
                // already gone
            }
            mThread.join(5000);
        }
    }

    /** Sends the phone's receive-message request as server/sms/SmsClient composes it. */
    private HttpResp putReceiveMessage(String body) throws Exception {
        RecieveSmsMessage message = new RecieveSmsMessage();
        message.smsMessage.phoneNumber = "+123456";
        message.smsMessage.body = body;
        message.smsMessage.status = 2;
        // The KEY and "user-1" passed here are the values Callback expects, so only mPaired
        // decides whether the request is accepted.
        String request = MessageUtil.composePutReceiveMessageRequest(message, KEY, "user-1");

        Socket socket = new Socket();
        // The server thread may not be listening yet, so connection attempts repeat every 20 ms
        // for up to 5 s. A socket whose connect failed cannot be reused, so a new one is made for
        // each attempt.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", mPort), 1000);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                socket.close();
                socket = new Socket();
                Thread.sleep(20);
            }
        }
        try {
            // The 5 s read timeout turns a server that never replies into a test failure instead
            // of a hang.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes("UTF-8"));
            socket.getOutputStream().flush();
            // The server closes the connection after its reply.
            InputStream is = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                reply.write(buf, 0, len);
            }
            // The whole reply, read until end of stream, is handed to HttpResp.parse.
            return HttpResp.parse(new BufferedReader(new StringReader(reply.toString("UTF-8"))));
        } finally {
            socket.close();
        }
    }

    @Test
    public void receivedSmsGoesToCallbackAndIsAnswered200() throws Exception {
        mCallback.mPaired = true;

        HttpResp resp = putReceiveMessage("Hello from the phone");

        assertEquals(200, resp.statusCode);
        assertEquals(PHONE, mCallback.mAddress);
        assertEquals("+123456", mCallback.mMessage.phoneNumber);
        assertEquals("Hello from the phone", mCallback.mMessage.body);
    }

    @Test
    public void senderNotPairedIsAnswered403() throws Exception {
        mCallback.mPaired = false;

        HttpResp resp = putReceiveMessage("Hello");

        assertEquals(403, resp.statusCode);
        // A null message shows the refused request never reached onSmsReceived.
        assertNull(mCallback.mMessage);
    }
}
