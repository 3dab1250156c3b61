/*
 * Robolectric tests of the bridge's Bluetooth actions: discovery run by the serviceDiscovery
 * service, connecting a modem through the engine or through LiteBT, and relaying modem text and
 * link loss to the UI. Before each test the shadow adapter is enabled and the Bluetooth
 * permissions are granted. Remote devices are shadows given names and bond states. Modem traffic
 * is injected by writing to a shadow socket's input-stream feeder, which is reached by reflection.
 */
package com.lannotor.dol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.lannotor.doloff.WebUi;

import java.io.PipedOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bluetoothOn() {
        // Grants the scan and connect permissions that newer Android versions require for
        // Bluetooth, then turns the adapter on.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Devices come from the adapter by MAC, and the name set here is what discovery and the UI
     * messages see.
     */
    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void discoveryReportsAutolandModemsOnlyThenItsEnd() throws Exception {
        WebUi web = WebUi.start().listen();
        assertTrue(web.call("DolVMBridge", "startDiscovery", "[]").ok());
        Intent started;
        // Started services are skipped until the one for serviceDiscovery turns up.
        do {
            started = shadowOf(web.activity).getNextStartedService();
        } while (!serviceDiscovery.class.getName().equals(started.getComponent().getClassName()));
        // the scan's background wait sleeps on Robolectric's clock, which does not wait, so it
        // would end the discovery at once: here it is held
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // Robolectric does not run a started service by itself, so it is built from that intent,
        // then created and started; after that the adapter must be discovering.
        ServiceController<serviceDiscovery> service = Robolectric.buildService(serviceDiscovery.class, started).create().startCommand(0, 1);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice modem = device("00:11:22:33:44:55", "AUTOLAND-0001");
        shadowOf(modem).setBondState(BluetoothDevice.BOND_BONDED);
        // The device named Phone is found first and the modem second. Only the modem is reported
        // as 6950, with its name, its bond state as the string "true" and its MAC. A count of
        // exactly one 6950 shows that Phone was dropped.
        web.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("66:77:88:99:AA:BB", "Phone")));
        web.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, modem));
        JSONObject found = web.waitUi(6950);
        assertEquals("AUTOLAND-0001", found.getString("NAME"));
        assertEquals("true", found.getString("BOND"));
        assertEquals("00:11:22:33:44:55", found.getString("MAC"));
        assertEquals(1, web.ui.stream().filter(m -> m.optInt("cmd") == 6950).count());

        // The end of discovery reaches the UI as 6951.
        web.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(web.waitUi(6951) != null);

        // stopDiscovery stops the service, and after destroy the adapter is no longer discovering.
        assertTrue(web.call("DolVMBridge", "stopDiscovery", "[]").ok());
        assertEquals(serviceDiscovery.class.getName(), shadowOf(web.activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void connectLinksABondedModemThroughTheEngine() throws Exception {
        WebUi web = WebUi.start().listen();
        // With the engine initialized and the modem already bonded, setBTConnect with true must
        // report 6952 with para1 equal to 1.
        web.call("DolVMBridge", "initialize", "[true]");
        shadowOf(device("00:11:22:33:44:66", "AUTOLAND-0002")).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(web.call("DolVMBridge", "setBTConnect", "[\"00:11:22:33:44:66\",true]").ok());
        assertEquals(1, web.waitUi(6952).getInt("para1"));
        web.call("DolVMBridge", "suspendVM", "[]");
    }

    @Test
    public void connectPairsThenLiteBtRelaysModemTextAndLoss() throws Exception {
        WebUi web = WebUi.start().listen();
        BluetoothDevice modem = device("00:11:22:33:44:55", "AUTOLAND-0001");
        // setCreatedBond lets a bond request succeed, so the unbonded modem ends up bonded after
        // connecting with false.
        shadowOf(modem).setCreatedBond(true);
        assertTrue(web.call("DolVMBridge", "setBTConnect", "[\"00:11:22:33:44:55\",false]").ok());
        assertEquals(1, web.waitUi(6952).getInt("para1"));
        assertEquals(BluetoothDevice.BOND_BONDED, modem.getBondState());

        // The plugin's LiteBT link and its socket are private fields, read by reflection to reach
        // the feeder that supplies the socket's input.
        LiteBT link = ReflectionHelpers.getField(web.appView.getPluginManager().getPlugin("DolVMBridge"), "gLBT");
        BluetoothSocket socket = ReflectionHelpers.getField(link, "mSocket");
        PipedOutputStream modemOut = shadowOf(socket).getInputStreamFeeder();
        // The terminal escape sequences around the text are removed before it reaches the UI as
        // 23301.
        modemOut.write("\u001b[50;0HEngine running\u001b[0m".getBytes("UTF-8"));
        assertEquals("Engine running", web.waitUi(23301).getString("para1"));

        // Closing the feeder ends the input stream. The loss must come as 6953 with the MAC, the
        // link must be down, and disconnectBT still answers ok.
        modemOut.close();
        assertEquals("00:11:22:33:44:55", web.waitUi(6953).getString("para1"));
        assertFalse(link.IsConnected());
        assertTrue(web.call("DolVMBridge", "disconnectBT", "[]").ok());
    }
}
