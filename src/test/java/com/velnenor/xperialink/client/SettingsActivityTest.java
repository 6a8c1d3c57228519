/*
 * Drives SettingsActivity against a real XperiaLinkServiceImpl whose control-link listener is
 * called by hand, so the tabs and call log follow a connection reported without any Bluetooth or
 * network link. startSettings creates the service, waits for its saved connections to be parsed,
 * registers the phone, and reports a connected state and a server status with the chosen feature
 * flags. It then binds the activity to that same service instance. The first test also runs a
 * one-shot HTTP server on loopback that answers as the phone's call endpoint, and its port reaches
 * the activity only through the client status reported in startSettings.
 */
package com.velnenor.xperialink.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnenor.xperialink.R;
import com.velnenor.xperialink.client.control.ControlClient;
import com.velnenor.xperialink.common.SlidingTabLayout;
import com.velnenor.xperialink.common.http.HttpResp;
import com.velnenor.xperialink.common.json.CallRecord;
import com.velnenor.xperialink.common.json.CallRecords;
import com.velnenor.xperialink.common.json.ClientStatus;
import com.velnenor.xperialink.common.json.ServerInfo;
import com.velnenor.xperialink.common.json.ServerStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final String PHONE = "00:11:22:33:44:55";
    /**
     * Base64 secret used both to register the phone and to build the phone's reply.
     */
    private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";

    /**
     * Held in fields so tearDown can release them even when an assertion fails.
     */
    private ServiceController<XperiaLinkServiceImpl> mService;
    private ServerSocket mPhone;

    /**
     * Closes the socket and destroys the service so neither outlives its test.
     */
    @After
    public void tearDown() throws Exception {
        if (mPhone != null) {
            mPhone.close();
        }
        if (mService != null) {
            mService.destroy();
        }
    }

    @Test
    public void connectedPhoneGetsItsTabsAndCallLogListsItsRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's call server on 127.0.0.1: answers one call-records request.
        mPhone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        CallRecord missed = new CallRecord();
        missed.phoneNumber = "0123456789";
        missed.contactName = "Alice";
        missed.type = 2;
        missed.date = 1700000000000L;
        final CallRecords records = new CallRecords();
        records.callRecords.add(missed);
        Thread phone = new Thread() {
            @Override
            public void run() {
                try (Socket s = mPhone.accept()) {
                    s.setSoTimeout(5000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    int length = 0;
                    // Reads header lines up to the blank line that ends them; a null from a closed
                    // stream also stops the loop, leaving length at 0.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.startsWith("Content-Length:")) {
                            // 15 is the length of "Content-Length:", so the substring keeps only
                            // the number: "Content-Length: 42" gives 42.
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    // Consumes the request body that Content-Length announced before replying; its
                    // contents are ignored.
                    in.read(new char[length]);
                    HttpResp resp = new HttpResp();
                    // The reply body is built with KEY, the same key startSettings registers the
                    // phone with.
                    HttpResp.httpRespSucceededMsg(resp, KEY, new Gson().toJson(records));
                    OutputStream out = s.getOutputStream();
                    out.write(resp.compose().getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    // The test's wait below fails if no answer was given.
                }
            }
        };
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive; closing mPhone in
        // tearDown also makes accept throw and end the thread.
        phone.setDaemon(true);
        phone.start();

        ServerStatus serverStatus = new ServerStatus();
        serverStatus.feature.callSupported = true;
        // Only call sharing is on, so exactly two tabs are expected; the call port is where the
        // thread above listens.
        SettingsActivity activity = startSettings(serverStatus, mPhone.getLocalPort(), null);

        // Connections and call log: the phone shares calls only.
        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        // The tab strip is the layout's first child, and each tab is a TextView child of it in
        // page order.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals(app.getString(R.string.xl_client_strings_tab_connections_txt),
                ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.xl_client_strings_tab_call_log_txt),
                ((TextView) strip.getChildAt(1)).getText().toString());

        // A tap on the call-log tab shows it, and it lists what the phone's call log holds.
        strip.getChildAt(1).performClick();
        // Runs the work the click posted, so the pager has moved before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.tab_pager);
        assertEquals(1, pager.getCurrentItem());
        ListView list = null;
        // The records arrive over the socket from another thread, so this polls for up to 10
        // seconds and idles the main looper each round so the adapter's update can land.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            list = pager.findViewById(R.id.call_app_notifications_log_list);
            if (list != null && list.getAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.call_log_item_name);
        assertEquals("Alice", name.getText().toString());
    }

    @Test
    public void widgetCallLogActionOpensCallLogWhenSmsIsNotShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The widget provider answers the call-log tap by starting an activity, and that recorded
        // intent becomes SettingsActivity's launch intent.
        new com.velnenor.xperialink.common.XperiaLinkWidgetProvider().onReceive(app,
                new Intent("com.sonyericsson.xperialink.client.ACTION_WIDGET_CALL_LOG_TAPPED"));
        Intent callLog = shadowOf(app).getNextStartedActivity();
        ServerStatus serverStatus = new ServerStatus();
        serverStatus.feature.callSupported = true;
        serverStatus.feature.notifSupported = true;
        // Port 0 because this test never reaches the call server; call and notification sharing
        // give three tabs.
        SettingsActivity activity = startSettings(serverStatus, 0, callLog);

        // Tabs: connections, call log, notifications.
        ViewPager pager = activity.findViewById(R.id.tab_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The page the launch intent selects must be the call log, not the connections tab.
        assertEquals(app.getString(R.string.xl_client_strings_tab_call_log_txt),
                pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    /**
     * The service registers the phone (saving it to its preferences), then the control link
     * reports it connected and what it shares, as ControlClient does; then the settings start.
     */
    private SettingsActivity startSettings(ServerStatus serverStatus, int callPort, Intent intent)
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, XperiaLinkServiceImpl.class);
        // Created with the bind intent so that onBind below gets the same intent.
        mService = Robolectric.buildService(XperiaLinkServiceImpl.class, bind).create();
        XperiaLinkServiceImpl service = mService.get();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the flag the service sets once its saved connections are
        // parsed, so the registration below happens after that parse.
        while (!(Boolean) ReflectionHelpers.getField(service, "mIsConnectionInfosParsed")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.productName = "Phone";
        serverInfo.btAddress = PHONE;
        // RegistrationHandlerCallback is an inner class, so it is created on this service instance
        // and saves to its preferences.
        service.new RegistrationHandlerCallback().serverInfoRegistered(KEY, serverInfo);
        // The listener the service gives ControlClient; calling it reports state exactly as a live
        // control link would.
        ControlClient.OnListener control = ReflectionHelpers.getField(service, "mControlClientListener");
        ControlClient.ClientStatusInfo status = new ControlClient.ClientStatusInfo();
        status.clientStatus = new ClientStatus();
        // The activity reaches the phone's call server at this address and callPort.
        status.clientStatusResp.ipAddress = "127.0.0.1";
        status.clientStatusResp.callPortNumber = callPort;
        // The same PHONE address used at registration identifies which connection is being
        // reported.
        control.onStateUpdate(PHONE, 11, status, "3.2");
        // The feature flags in serverStatus decide which tabs the activity builds.
        control.onPutServerStatusResultUpdate(PHONE, 0, 0, serverStatus);
        // Makes the activity's bindService return this service's binder, so it sees the state
        // reported above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XperiaLinkServiceImpl.class), service.onBind(bind));

        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Drains main-looper work queued during setup, such as the service connection callback,
        // before the activity is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
