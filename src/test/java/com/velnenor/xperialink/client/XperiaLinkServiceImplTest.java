/*
 * Checks that paired phones outlive a service instance: one XperiaLinkServiceImpl registers a
 * phone through its own callback and is destroyed, then a second instance reads the saved
 * preferences on create and answers getConnectionInfos through its local binder. The wait on
 * mIsConnectionInfosParsed has to come before that query, because parsing runs on a separate
 * thread.
 */
package com.velnenor.xperialink.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.velnenor.xperialink.client.XperiaLinkService.ConnectionInfo;
import com.velnenor.xperialink.common.json.ServerInfo;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XperiaLinkServiceImplTest {

    @Test
    public void boundServiceAnswersPairedConnectionsFromPreferences() throws Exception {
        // A registered phone is saved to the paired-connections preferences by the service itself.
        ServiceController<XperiaLinkServiceImpl> registering =
                Robolectric.buildService(XperiaLinkServiceImpl.class).create();
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.productName = "Phone";
        serverInfo.btAddress = "00:11:22:33:44:55";
        serverInfo.btTetheringSupported = true;
        // An inner-class instance bound to the first service; the key string passed is not checked
        // later.
        registering.get().new RegistrationHandlerCallback().serverInfoRegistered("key", serverInfo);
        // The registering service is destroyed before the second one is created.
        registering.destroy();

        // A new service reads them back when created, and answers a bound client.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XperiaLinkServiceImpl.class);
        ServiceController<XperiaLinkServiceImpl> controller =
                Robolectric.buildService(XperiaLinkServiceImpl.class, intent).create();
        // LocalBinder hands back the service object itself, as a bind within the same process
        // does.
        XperiaLinkService service =
                ((XperiaLinkServiceImpl.LocalBinder) controller.get().onBind(intent)).getService();
        // Robolectric's SystemClock.sleep does not wait, so the service's own wait for the parser
        // thread returns at once; wait here for that thread instead.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(Boolean) ReflectionHelpers.getField(controller.get(), "mIsConnectionInfosParsed")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Called only after the parse flag is set or 5 seconds have passed, so the list reflects
        // the saved entry.
        List<ConnectionInfo> infos = service.getConnectionInfos();

        assertEquals(1, infos.size());
        ConnectionInfo info = infos.get(0);
        assertEquals("00:11:22:33:44:55", info.getServerAddress());
        assertEquals("Phone", info.getConnectionName());
        // btTetheringSupported set at registration survives the save and reload.
        assertTrue(info.isBtTetheringSupported());
        // Registration leaves mode 0 where Bluetooth pairing is needed; a lost value loads as 1.
        assertEquals(0, info.getConnectionMode());
        controller.destroy();
    }
}
