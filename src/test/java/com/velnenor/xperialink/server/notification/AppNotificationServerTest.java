/*
 * Drives the phone-side AppNotificationServer from the tablet's AppNotificationClient over
 * loopback, with a Robolectric AppNotificationService holding two active notifications. setUp
 * binds the service, seeds the notifications, enables the service as a listener and stores the
 * tablet's chosen apps in shared preferences. It then places the service in the server's static
 * sStubService field and starts the server. The tests sync the list and use its keys to open,
 * clear and toggle notifications. They also switch off each of Phone's rules in turn to see how
 * each refusal is reported, with awaitRelisten between consecutive requests.
 */
package com.velnenor.xperialink.server.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.velnenor.xperialink.client.ClientUtil;
import com.velnenor.xperialink.common.json.AppNotificationInfo;
import com.velnenor.xperialink.server.PhoneServerCallback;
import com.velnenor.xperialink.server.ServerThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tablet's client/notification/AppNotificationClient against the phone's AppNotificationServer
 * on 127.0.0.1, answered from a bound AppNotificationService.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationServerTest {
    private static final String KEY = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
    private static final String PHONE = "00:11:22:33:44:66";
    private static final String MAIL = "com.example.mail";
    private static final String CHAT = "com.example.chat";

    /** The phone service's answers, with the rules a test can turn off. */
    private static class Phone extends PhoneServerCallback {
        volatile boolean mPaired = true;
        volatile boolean mTethering = true;
        volatile boolean mAllowed = true;
        volatile boolean mSupported = true;
        /**
         * The last toggle seen, as "device/package", and its new checked state, both written on
         * the server thread.
         */
        volatile String mToggled;
        volatile boolean mToggledChecked;

        Phone() {
            super(KEY);
        }

        @Override
        public boolean accessCheck(String deviceAddress, String userSerialNo) {
            return mPaired && super.accessCheck(deviceAddress, userSerialNo);
        }

        @Override
        public boolean isTetheringAllowed() {
            return mTethering;
        }

        @Override
        public boolean isAppNotificationsSupported() {
            return mSupported;
        }

        @Override
        public boolean isAppNotificationsAllowed(String deviceAddress, String userSerialNo) {
            // Allows only the TABLET device with user serial "0"; the successful sync shows that
            // the client's requests carry both.
            return mAllowed && TABLET.equals(deviceAddress) && "0".equals(userSerialNo);
        }

        @Override
        public void onUpdateAppNotificationCheckedList(String deviceAddress, String userSerialNo,
                String pkgName, boolean isChecked) {
            mToggled = deviceAddress + "/" + pkgName;
            mToggledChecked = isChecked;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Shared with the server thread, which calls its methods while the test flips its flags.
     */
    private final Phone mPhone = new Phone();
    private AppNotificationService mService;
    private ServerThread mThread;

    @Before
    public void setUp() throws Exception {
        mService = Robolectric.buildService(AppNotificationService.class).create().get();
        // The system binds the listener, which lets the service read the active notifications.
        mService.onBind(new Intent(
                AppNotificationService.ACTION_ANDROID_SERVICE_NOTIFICATION_LISTENER_SERVICE_INTENT));
        // Mail is added first, then chat, and the sync keeps this order, giving indexes 0000 and
        // 0001.
        shadowOf(mService).addActiveNotification(MAIL, 1, notification("Mail", "You have mail"));
        shadowOf(mService).addActiveNotification(CHAT, 2, notification("Chat", "Hi"));
        // Names this app's service as an enabled listener. The last refusal case clears this
        // setting to get 503. The stored choice below is a JSON array of package names keyed by
        // the tablet's address, and only mail is in it.
        Settings.Secure.putString(mApp.getContentResolver(), "enabled_notification_listeners",
                mApp.getPackageName() + "/" + AppNotificationService.class.getName());
        // The tablet has chosen mail as an app to notify.
        mApp.getSharedPreferences("xperia_link_paired_connections", Context.MODE_PRIVATE).edit()
                .putString("app-notifications-checked-" + PhoneServerCallback.TABLET,
                        "[\"" + MAIL + "\"]")
                .commit();
        // Points the server's static sStubService at this test's service, which already holds the
        // notifications. tearDown clears the field so it does not outlive the test.
        ReflectionHelpers.setStaticField(AppNotificationServer.class, "sStubService", mService);

        final AppNotificationServer server = AppNotificationServer.getInstance(mApp);
        mThread = new ServerThread() {
            @Override
            protected void runServer() {
                server.start(mPort, mPhone);
            }

            @Override
            protected void stopServer() {
                server.stop();
            }
        };
        mThread.start();
        // Delivers onServiceConnected of the bind made by start().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        mThread.stop();
        ReflectionHelpers.setStaticField(AppNotificationServer.class, "sStubService", null);
    }

    private Notification notification(String title, String text) {
        // ACTION_VIEW is what the open test checks on the started activity. FLAG_ACTIVITY_NEW_TASK
        // is needed because the activity is started from an application context rather than an
        // activity.
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage(mApp.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new Notification.Builder(mApp, "default")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(mApp, title.length(), open,
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * Built for the phone's address with the same KEY the Phone callback holds.
     */
    private com.velnenor.xperialink.client.notification.AppNotificationClient tablet() {
        return com.velnenor.xperialink.client.notification.AppNotificationClient.getInstance(
                mApp, PHONE, KEY);
    }

    /**
     * Resolves only the phone's address to loopback; any other device gets null.
     */
    private final ClientUtil.Callback mIp = new ClientUtil.Callback() {
        @Override
        public String getIpAddress(String deviceAddress) {
            return PHONE.equals(deviceAddress) ? "127.0.0.1" : null;
        }
    };

    /**
     * Syncs as the tablet against the phone's address, which mIp turns into loopback.
     */
    private ClientUtil.Result sync(List<AppNotificationInfo> out) {
        return tablet().syncAppNotificationsRequest(out, mThread.mPort, mIp);
    }

    /**
     * The server opens a new listening socket after each request; a request sent before that is
     * refused.
     */
    private static void awaitRelisten() throws InterruptedException {
        Thread.sleep(300);
    }

    @Test
    public void syncListsThePhonesNotificationsWithTheAppsToNotify() {
        List<AppNotificationInfo> list = new ArrayList<AppNotificationInfo>();

        assertEquals(ClientUtil.Result.SUCCEEDED, sync(list));

        assertEquals(2, list.size());
        AppNotificationInfo mail = list.get(0);
        assertEquals(MAIL, mail.packageName);
        assertEquals("Mail", mail.titleText);
        assertEquals("You have mail", mail.contentText);
        // Indexes are four-digit, zero-padded positions in the list.
        assertEquals("0000", mail.index);
        // Mail is in the stored choice, so its appsToNotify is true; chat is not, so its flag is
        // false.
        assertTrue(mail.appsToNotify);
        assertTrue(mail.isClearable);
        assertEquals(CHAT, list.get(1).packageName);
        assertEquals("0001", list.get(1).index);
        assertFalse(list.get(1).appsToNotify);
    }

    @Test
    public void openCancelAndToggleRequestsActOnThePhone() throws Exception {
        List<AppNotificationInfo> list = new ArrayList<AppNotificationInfo>();
        // The open and cancel keys used below come from this sync.
        assertEquals(ClientUtil.Result.SUCCEEDED, sync(list));

        // Opening the mail notification sends its content intent.
        awaitRelisten();
        // Sending mail's pendingIntentActionKey fires its content intent, and the shadow
        // application records the ACTION_VIEW activity that intent starts.
        assertEquals(ClientUtil.Result.SUCCEEDED, tablet().putPendingIntentActionRequest(
                list.get(0).pendingIntentActionKey, mThread.mPort, mIp));
        assertEquals(Intent.ACTION_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());

        // Clearing the chat notification removes it from the phone.
        awaitRelisten();
        assertEquals(ClientUtil.Result.SUCCEEDED, tablet().putCancelNotificationRequest(
                list.get(1).cancelKey, mThread.mPort, mIp));
        // The mail notification may remain; only chat's must be gone.
        for (android.service.notification.StatusBarNotification sbn
                : mService.getActiveNotifications()) {
            assertFalse(CHAT.equals(sbn.getPackageName()));
        }

        // Toggling flips the stored choice: mail was chosen, chat was not.
        awaitRelisten();
        // The callback receives the new state: false for mail here, since it was chosen, and true
        // for chat below.
        assertEquals(ClientUtil.Result.SUCCEEDED,
                tablet().putToggleAppsToNotifyRequest(MAIL, mThread.mPort, mIp));
        // The device recorded is TABLET, not the PHONE address the client was built with.
        assertEquals(PhoneServerCallback.TABLET + "/" + MAIL, mPhone.mToggled);
        assertFalse(mPhone.mToggledChecked);
        awaitRelisten();
        assertEquals(ClientUtil.Result.SUCCEEDED,
                tablet().putToggleAppsToNotifyRequest(CHAT, mThread.mPort, mIp));
        assertEquals(PhoneServerCallback.TABLET + "/" + CHAT, mPhone.mToggled);
        assertTrue(mPhone.mToggledChecked);
    }

    @Test
    public void refusedTabletGetsNoNotifications() throws Exception {
        List<AppNotificationInfo> list = new ArrayList<AppNotificationInfo>();

        // Each rule is turned off, checked and turned back on, and awaitRelisten runs before the
        // next request.
        mPhone.mPaired = false;
        assertEquals(ClientUtil.Result.NOT_PAIRED_DEVICE, sync(list));
        mPhone.mPaired = true;
        awaitRelisten();

        mPhone.mTethering = false;
        // Tethering off gives the same NOT_PAIRED_DEVICE result as an unpaired tablet.
        assertEquals(ClientUtil.Result.NOT_PAIRED_DEVICE, sync(list));
        mPhone.mTethering = true;
        awaitRelisten();

        // A phone without notification support answers 501.
        mPhone.mSupported = false;
        assertEquals(ClientUtil.Result.OTHER_ERROR, sync(list));
        mPhone.mSupported = true;
        awaitRelisten();

        mPhone.mAllowed = false;
        // Apps not allowed for this tablet give 503, which the client reports as
        // SERVICE_UNAVAILABLE.
        assertEquals(ClientUtil.Result.SERVICE_UNAVAILABLE, sync(list));
        mPhone.mAllowed = true;
        awaitRelisten();

        // The user has not given this app notification access.
        Settings.Secure.putString(mApp.getContentResolver(), "enabled_notification_listeners", "");
        // No awaitRelisten follows, since this is the test's last request.
        assertEquals(ClientUtil.Result.SERVICE_UNAVAILABLE, sync(list));

        // None of the refused syncs added anything to the list.
        assertEquals(0, list.size());
    }
}
