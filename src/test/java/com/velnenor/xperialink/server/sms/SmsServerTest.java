/*
 * Runs the phone's SMS server on a thread inside Robolectric and drives it over loopback with the
 * tablet-side SMS client, checking what reaches SmsManager and what the server answers. setUp
 * registers an in-memory "sms" provider, puts a new SmsManagerEx into its static field and keeps
 * the shadow of the SmsManager inside it, then starts the server. send() plays two parts at once:
 * a helper thread acts as the system, storing the sent message once the shadow has recorded it,
 * while the calling thread acts as the tablet. tearDown stops the server and empties the static
 * field, so every test starts from a new manager.
 */
package com.velnenor.xperialink.server.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.util.Base64;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.json.SendSmsMessage;
import com.velnenor.xperialink.common.wrapper.SmsManagerEx;
import com.velnenor.xperialink.server.PhoneServerCallback;
import com.velnenor.xperialink.server.ServerThread;
import com.velnenor.xperialink.server.TableProvider;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SmsServerTest {
    /**
     * The server's callback and the tablet client are both built from this one key.
     */
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);

    /** The phone's SMS store. */
    public static class SmsProvider extends TableProvider {
        /**
         * These columns match the fields that send() inserts. With _id autoincrementing, the first
         * row stored in a new provider gets 1, which is the messageId the first test expects.
         */
        public SmsProvider() {
            super("_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                    + " body TEXT, date INTEGER, read INTEGER, type INTEGER");
        }
    }

    /**
     * Shadow of the SmsManager inside the installed SmsManagerEx. Its last sent text is what the
     * assertions read and what the system thread polls for.
     */
    private ShadowSmsManager mSmsManager;
    /**
     * Hosts the server. Its mPort is the port the client connects to.
     */
    private ServerThread mServer;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildContentProvider(SmsProvider.class).create("sms");
        // ReflectionHelpers builds the instance without needing a public constructor. The next
        // line makes it the value of the static sStubSmsManagerEx, so the instance is one this
        // test controls.
        SmsManagerEx smsManagerEx = ReflectionHelpers.callConstructor(SmsManagerEx.class);
        ReflectionHelpers.setStaticField(SmsManagerEx.class, "sStubSmsManagerEx", smsManagerEx);
        // Reads the private mSmsManager field and takes its Robolectric shadow, which records the
        // parameters of each text sent.
        mSmsManager = shadowOf((SmsManager) ReflectionHelpers.getField(smsManagerEx, "mSmsManager"));

        final SmsServer server = SmsServer.getInstance(RuntimeEnvironment.getApplication());
        final PhoneServerCallback callback = new PhoneServerCallback(KEY);
        // runServer starts the server on the thread's mPort with the key's callback, and
        // stopServer stops it when the thread is stopped.
        mServer = new ServerThread() {
            @Override
            protected void runServer() {
                server.start(mPort, callback);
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
        // Resets the static field so that the next setUp installs, and shadows, a new manager.
        ReflectionHelpers.setStaticField(SmsManagerEx.class, "sStubSmsManagerEx", null);
    }

    @Test
    public void sendMessageSendsTheSmsAndAnswersTheStoredMessage() throws Exception {
        SendSmsMessage reply = new SendSmsMessage();
        // The reply is filled from the server's answer after the system thread has stored the row:
        // id 1 in the new provider, thread 7 and body Hello, as send() inserts them.
        ClientUtil.Result result = send("Hello", reply);

        assertEquals("+123456", mSmsManager.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Hello", mSmsManager.getLastSentTextMessageParams().getText());
        assertEquals(ClientUtil.Result.SUCCEEDED, result);
        assertEquals(1, reply.smsMessage.messageId);
        assertEquals(7, reply.smsMessage.threadId);
        assertEquals("Hello", reply.smsMessage.body);
    }

    @Test
    public void messageLongerThanOneReadIsSentWhole() throws Exception {
        // Encrypted, this request is longer than the 2048 bytes that one read takes.
        final String text = new String(new char[2000]).replace('\0', 'a');
        // A cut request leaves the tablet waiting for an answer, so the wait is bounded here.
        FutureTask<ClientUtil.Result> sending = new FutureTask<>(
                () -> send(text, new SendSmsMessage()));
        // A daemon thread cannot keep the JVM alive if the send hangs. The get below gives up
        // after 20 seconds with a TimeoutException, which fails the test.
        Thread tablet = new Thread(sending);
        tablet.setDaemon(true);
        tablet.start();

        assertEquals(ClientUtil.Result.SUCCEEDED, sending.get(20, TimeUnit.SECONDS));
        // The full 2000-character text must have reached SmsManager, not the part that one read
        // would hold.
        assertEquals(text, mSmsManager.getLastSentTextMessageParams().getText());
    }

    /**
     * Sends text to +123456 as the tablet and returns the client's result, with reply filled from
     * the server's answer. It first starts a helper thread that stores the sent message, because
     * the server's answer depends on that stored row.
     */
    private ClientUtil.Result send(final String text, SendSmsMessage reply) throws Exception {
        // As the system does for an app that is not the default SMS app, the sent message is
        // stored once it has gone out.
        Thread system = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 20 ms for up to 5 seconds until the shadow's last sent text equals
                // this text. If the deadline passes, the row is inserted anyway. If the thread is
                // interrupted, it returns without inserting.
                long deadline = System.currentTimeMillis() + 5000;
                while ((mSmsManager.getLastSentTextMessageParams() == null
                        || !text.equals(mSmsManager.getLastSentTextMessageParams().getText()))
                        && System.currentTimeMillis() < deadline) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Thread 7, the address and the body are what the first test reads back from the
                // reply. The type marks the row as sent.
                ContentValues values = new ContentValues();
                values.put(Sms.THREAD_ID, 7);
                values.put(Sms.ADDRESS, "+123456");
                values.put(Sms.BODY, text);
                values.put(Sms.DATE, System.currentTimeMillis());
                values.put(Sms.READ, 1);
                values.put(Sms.TYPE, Sms.MESSAGE_TYPE_SENT);
                RuntimeEnvironment.getApplication().getContentResolver().insert(
                        Uri.parse("content://sms/sent"), values);
            }
        });
        // A daemon thread, so a poll that is still running cannot keep the JVM alive after the
        // test.
        system.setDaemon(true);
        system.start();

        return com.velnenor.xperialink.client.sms.SmsClient.getInstance(
                RuntimeEnvironment.getApplication(), PhoneServerCallback.TABLET, KEY)
                .sendMessage(text, "+123456", mServer.mPort, reply, new ClientUtil.Callback() {
                    @Override
                    public String getIpAddress(String deviceAddress) {
                        return "127.0.0.1";
                    }
                });
    }
}
