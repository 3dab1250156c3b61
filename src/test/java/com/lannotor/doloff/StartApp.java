package com.lannotor.doloff;

import com.lannotor.stub.VendorServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's runner (see README): starts MainActivity under Robolectric, registers the UI
 * callback, then runs each call of the file named by -Dcalls, one JSON line each
 * ({"service":…, "action":…, "args":[…]}), printing every answer and UI message. The vendor
 * server stand-in runs meanwhile on the data folder named by -Ddata.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        VendorServer server = new VendorServer(new File(System.getProperty("data"))).start();
        WebUi web = WebUi.start();
        web.echo = true;
        web.listen();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            String id = web.send(call.getString("service"), call.getString("action"),
                    call.optJSONArray("args") != null ? call.getJSONArray("args").toString() : "[]");
            if (web.answer(id, call.optLong("wait", 10000)) == null) {
                System.out.println("<- (no answer yet)");
            }
            if (call.has("until") && web.waitUi(call.getInt("until")) == null) {
                System.out.println("(no UI message " + call.getInt("until") + " yet)");
            }
        }
        web.until(() -> false, 1000);
        server.stop();
    }
}
