/*
 * Robolectric tests of the engine as reached through the DolVMBridge plugin and the static
 * JniMessageHelper callbacks, plus DolPacketComm's packet reads over a shadow Bluetooth socket.
 * The engine tests call initialize first and then await the engine's messages on the UI callback
 * by their cmd. Modem bytes are fed by writing into the shadow socket's input feeder.
 */
package com.lannotor.dol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothSocket;

import com.lannotor.doloff.WebUi;

import java.io.PipedOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Test
    public void initializeSendModemIdAndSuspendRunThroughTheEngine() throws Exception {
        WebUi web = WebUi.start().listen();
        assertTrue(web.call("DolVMBridge", "initialize", "[true]").ok());

        // the UI's events reach the engine, whose answer comes back on the UI callback
        assertEquals("a", web.call("DolVMBridge", "send", "[6818,{\"cmd\":6818,\"para1\":\"a\"}]").json().getString("para1"));
        // Sending 6818 both answers the call with the engine's JSON and pushes the same para1 to
        // the UI; for 6843 only the UI side is checked.
        assertEquals("a", web.waitUi(6818).getString("para1"));
        web.call("DolVMBridge", "send", "[6843,{\"cmd\":6843,\"para1\":\"b\"}]");
        assertEquals("b", web.waitUi(6843).getString("para1"));

        // VM_MCODE=1A2B3C4D5E6F: the serial drops the first hex digit
        assertEquals("VMa2b3c4d5e6f", web.call("DolVMBridge", "getVehicleModemID", "[]").json().getString("sn"));
        // After use, suspendVM must answer ok.
        assertTrue(web.call("DolVMBridge", "suspendVM", "[]").ok());
    }

    @Test
    public void engineCallsIntoJniMessageHelperReachTheUi() throws Exception {
        WebUi web = WebUi.start().listen();
        web.call("DolVMBridge", "initialize", "[true]");
        // Id 00730 gives the same text as in the language table, and an unknown id gives an empty
        // string.
        assertEquals("Uploading log files", JniMessageHelper.getResourceMessage("00730"));
        assertEquals("", JniMessageHelper.getResourceMessage("no-such-id"));

        // postNetMessage shapes the UI message by cmd. 6903 keeps para1 and puts the string in
        // para2; 6904 puts the number in para2 instead; 6905 puts the string alone in para1. Any
        // other cmd becomes Code, Data and Message fields.
        JniMessageHelper.postNetMessage(6903, 7, 0, "pkg.bin");
        JniMessageHelper.postNetMessage(6904, 7, 50, "");
        JniMessageHelper.postNetMessage(6905, 0, 0, "caption");
        JniMessageHelper.postNetMessage(6000, 1, 2, "other");
        // sendVMJSONMessage returns 0, and the JSON it is given reaches the UI under its own cmd,
        // 42.
        assertEquals(0, JniMessageHelper.sendVMJSONMessage(1, "{\"cmd\":42}"));
        assertEquals("{\"cmd\":6903,\"para1\":7,\"para2\":\"pkg.bin\"}", web.waitUi(6903).toString());
        assertEquals("{\"cmd\":6904,\"para1\":7,\"para2\":50}", web.waitUi(6904).toString());
        assertEquals("{\"cmd\":6905,\"para1\":\"caption\"}", web.waitUi(6905).toString());
        JSONObject other = web.waitUi(6000);
        assertEquals(1, other.getInt("Code"));
        assertEquals(2, other.getInt("Data"));
        assertEquals("other", other.getString("Message"));
        assertNotNull(web.waitUi(42));
    }

    @Test
    public void packetLinkReadsBothHeaderFormsTimesOutRejectsBadHeaderAndReportsLoss() throws Exception {
        WebUi web = WebUi.start().listen();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The packet link is built directly on a MAC, outside the plugin, with only the connect
        // permission granted.
        DolPacketComm link = new DolPacketComm("00:11:22:33:44:55");
        assertTrue(link.connect());
        BluetoothSocket socket = ReflectionHelpers.getField(link, "mSocket");
        PipedOutputStream modem = shadowOf(socket).getInputStreamFeeder();
        byte[] buf = new byte[512];
        // len is an out parameter that receivePacket fills with the length of the packet read.
        int[] len = new int[1];

        // A packet starting with 0x86 is read as all six bytes written, and the call returns 0.
        modem.write(new byte[]{(byte) 0x86, 1, 2, 3, 4, 5});
        assertEquals(0, link.receivePacket(buf, len, 2000));
        assertEquals(6, len[0]);

        // The 0x80 form is 0x0105 = 261 bytes long, the value placed in bytes 3 and 4; the final
        // byte 9 shows the whole packet was copied.
        byte[] large = new byte[0x0105];
        large[0] = (byte) 0x80;
        large[3] = 0x01;
        large[4] = 0x05;
        large[0x0104] = 9;
        modem.write(large);
        assertEquals(0, link.receivePacket(buf, len, 2000));
        assertEquals(0x0105, len[0]);
        assertEquals(9, buf[0x0104]);

        // With nothing waiting within 50 ms the call returns 3, and a packet starting with 0x10
        // returns 2.
        assertEquals(3, link.receivePacket(buf, len, 50));
        modem.write(new byte[]{0x10, 0, 0, 0});
        assertEquals(2, link.receivePacket(buf, len, 2000));

        // After the feeder closes, the loss reaches the UI as 6953 with the MAC, and later reads
        // return 1.
        modem.close();
        assertEquals("00:11:22:33:44:55", web.waitUi(6953).getString("para1"));
        assertEquals(1, link.receivePacket(buf, len, 50));
    }

    @Test
    public void engineMessageIsShownAsADialog() throws Exception {
        WebUi web = WebUi.start();
        web.call("DolVMBridge", "suspendVM", "[]");
        web.call("DolVMBridge", "initialize", "[true]");
        // The dialog may appear after the call returns, so the test polls for up to 5000 ms before
        // checking its title, message and that it is showing.
        JniMessageHelper.showMessageDialog("Check the cable", "Modem", 0);
        assertTrue(web.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Modem", dialog.getTitle());
        assertEquals("Check the cable", dialog.getMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
