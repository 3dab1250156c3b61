/*
 * Tests the app's vendor-facing services end to end: each test starts the app through WebUi, calls
 * DolVMBridge or Plugins actions as the web page would, and checks the direct answers, the UI
 * messages pushed to the registered callback, and files on both sides. A VendorServer runs on a
 * fresh data folder for each test. Files written into that folder before a call are what the
 * server offers, such as update descriptions, APKs and vehicle packages. Files that appear there
 * afterwards, such as uploaded logs and stored reports, are what it received. Package tests share
 * packageList, which does initialize, initDownloadManager and the list request before any package
 * command.
 */
package com.lannotor.dol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.lannotor.Autoland;
import com.lannotor.doloff.WebUi;
import com.lannotor.stub.VendorServer;
import com.lannotor.vehicleupdate.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VendorServicesTest {
    /**
     * TemporaryFolder gives each test its own empty folder and removes it afterwards, so server
     * files from one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    /**
     * Started in startServer before any test body runs and stopped in stopServer, so it is live
     * before WebUi.start.
     */
    private VendorServer server;

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("data");
        // start() returns the server itself, so construction and start chain in one expression;
        // data is the folder it serves from and stores into.
        server = new VendorServer(data).start();
    }

    @After
    public void stopServer() {
        // Running in @After means the server is stopped even when an assertion fails, so a failed
        // test does not leave it running.
        server.stop();
    }

    /**
     * Creates missing parent folders first, because paths such as update/v2/doloff-new.apk are
     * nested. Files.write with no options truncates, so rewriting a file replaces its earlier
     * content.
     */
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Decodes as UTF-8 to match write, so text round-trips unchanged.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void diagnosticLogsUploadDeletingOnlyThoseMarkedAndReportProgress() throws Exception {
        // listen registers the UI callback before the upload starts; without it the progress
        // messages would never be collected and every waitUi below would return null.
        WebUi web = WebUi.start().listen();
        // Logs go under the app's work folder on external storage. The one in LogCanDelete must be
        // gone after the upload, and the one in LogNotDelete must stay.
        File work = new File(Environment.getExternalStorageDirectory(), Autoland.GetDolWorkDir());
        write(new File(work, "LogCanDelete/a.log"), "alpha");
        write(new File(work, "LogNotDelete/b.log"), "beta");

        // Before anything is sent, the answer text is the number of files found, "2" here.
        assertEquals("2", web.call("DolVMBridge", "preDiagnosticReport", "[]").text);
        // The call returns only after the upload, so the server-side copies can be checked right
        // away.
        WebUi.Answer sent = web.call("DolVMBridge", "startDiagnosticReport", "[true]");
        assertTrue(sent.ok());
        assertEquals("2", sent.text);
        // u_name: the last nine hex digits of the modem code
        assertEquals("alpha", read(new File(data, "logs/b3c4d5e6f/a.log")));
        assertEquals("beta", read(new File(data, "logs/b3c4d5e6f/b.log")));
        assertFalse(new File(work, "LogCanDelete/a.log").exists());
        assertTrue(new File(work, "LogNotDelete/b.log").exists());
        // waitUi searches the whole collected list, so a message that arrived earlier still
        // matches. The loop only needs each of the four commands to have arrived at some point, in
        // any order.
        assertEquals(2, web.waitUi(6730).getInt("para1"));
        for (int cmd : new int[]{6729, 6731, 6732, 6733}) {
            assertNotNull("cmd " + cmd, web.waitUi(cmd));
        }
        assertTrue(web.call("DolVMBridge", "stopDiagnosticReport", "[]").ok());
    }

    @Test
    public void activationIsRefusedAndNoActInfoIsThere() throws Exception {
        // No listen here: only the direct answers are checked.
        WebUi web = WebUi.start();
        WebUi.Answer update = web.call("DolVMBridge", "updateActInfo", "[]");
        // Only the payload text is checked, not the status.
        assertEquals("error", update.text);
        WebUi.Answer get = web.call("DolVMBridge", "getActInfo", "[]");
        assertFalse(get.ok());
        // An empty string payload decodes to "", while no payload at all would decode to "null" in
        // WebUi.take, so this asserts an empty string was sent back.
        assertEquals("", get.text);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledOlderIsNotNeeded() throws Exception {
        // the file is named from the update folder, here in a folder of its own
        write(new File(data, "update/doloff_update_v2.xml"), "<update><version value=\"10403\"/><file value=\"v2/doloff-new.apk\"/></update>");
        // The APK sits at the path the XML gives relative to the update folder, v2/doloff-new.apk.
        write(new File(data, "update/v2/doloff-new.apk"), "apk bytes");
        WebUi web = WebUi.start().listen();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The answer comes at once; the download and install run afterwards, which is why the next
        // lines wait on UI messages.
        assertTrue(web.call("DolVMBridge", "checkAppUpdate", "[]").ok());
        assertNotNull(web.waitUi(m -> m.optInt("cmd") == 20000 && m.optInt("para1") == 4));
        assertNotNull("the version check's wait dialog is closed", web.waitUi(6714));
        // Only the file name is kept: v2/doloff-new.apk on the server lands as doloff-new.apk
        // directly in Downloads.
        assertEquals("apk bytes", read(new File(downloads, "doloff-new.apk")));
        Intent install = web.started(Intent.ACTION_INSTALL_PACKAGE);
        // The install intent carries a FileProvider content URI under the "download" root, not a
        // file path; WebUi.start cleared FileProvider's cache so that root maps to this test's
        // storage.
        assertEquals("content://com.lannotor.doloff.fileprovider/download/doloff-new.apk", install.getDataString());
        assertTrue(web.call("DolVMBridge", "isUpdateChecked", "[]").json().getBoolean("isUpdateChecked"));

        // The same description is rewritten with the lower version 10402, so the second check must
        // not lead to a download.
        write(new File(data, "update/doloff_update_v2.xml"), "<update><version value=\"10402\"/><file value=\"doloff-new.apk\"/></update>");
        // A new WebUi starts with an empty ui list; reusing the first one would let waitUi match
        // messages left from the first check.
        WebUi again = WebUi.start().listen();
        again.call("DolVMBridge", "checkAppUpdate", "[]");
        assertNotNull(again.waitUi(m -> m.optInt("cmd") == 20000 && m.optInt("para1") == 1));
    }

    @Test
    public void largeApkReachesFullProgress() throws Exception {
        // 22 × 1024 × 1024 = 23,068,672 zero bytes, so progress has to climb through many steps to
        // reach 100.
        byte[] apk = new byte[22 * 1024 * 1024];
        write(new File(data, "update/doloff_update_v2.xml"), "<update><version value=\"10403\"/><file value=\"doloff-big.apk\"/></update>");
        // Files.write is used directly because write only takes text.
        Files.write(new File(data, "update/doloff-big.apk").toPath(), apk);
        WebUi web = WebUi.start().listen();

        web.call("DolVMBridge", "checkAppUpdate", "[]");
        // Requires a progress message (para1 2) that reports para2 100, not merely the finished
        // message.
        assertNotNull(web.waitUi(m -> m.optInt("cmd") == 20000 && m.optInt("para1") == 2 && m.optInt("para2") == 100));
        assertNotNull(web.waitUi(m -> m.optInt("cmd") == 20000 && m.optInt("para1") == 4));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only the length is compared, since the content is all zeros.
        assertEquals(apk.length, new File(downloads, "doloff-big.apk").length());
    }

    @Test
    public void vehiclePackagesListDownloadInstallChangesDeleteAndFail() throws Exception {
        // The .pkg body, .des description and .changes text share the stem 7_0_3_1; the list entry
        // for it is expected to read Vid 7, Ver 3.
        write(new File(data, "vlv2/release/7_0_3_1.pkg"), "package seven, version three");
        write(new File(data, "vlv2/release/7_0_3_1.des"), "Seven");
        write(new File(data, "vlv2/release/7_0_3_1.changes"), "fixed things");
        WebUi web = WebUi.start().listen();
        // initialize and initDownloadManager come before any package command, in the same order
        // packageList uses.
        web.call("DolVMBridge", "initialize", "[true]");
        assertTrue(web.call("DolVMBridge", "initDownloadManager", "[]").ok());

        // send carries a command code and its JSON; 6836 asks for the list, which arrives as UI
        // message 6759 with one List entry per package.
        web.call("DolVMBridge", "send", "[6836,{\"cmd\":6836}]");
        JSONObject pkg = web.waitUi(6759).getJSONArray("List").getJSONObject(0);
        assertEquals(7, pkg.getInt("Vid"));
        assertEquals(3, pkg.getInt("Ver"));
        assertEquals("Seven", pkg.getString("Des"));

        // In these tests para1 picks the operation (1 download, 5 changes, -1 delete, 0 stop),
        // para2 the vehicle, and para3 is always 1.
        web.call("DolVMBridge", "send", "[6837,{\"para1\":1,\"para2\":7,\"para3\":1}]");
        // Skips Status 0 and 2 messages so it matches the final one. Success is Status 1 without a
        // Fail field.
        JSONObject done = web.waitUi(m -> m.optInt("cmd") == 6760 && m.optInt("Status") != 0 && m.optInt("Status") != 2);
        assertEquals(1, done.getInt("Status"));
        assertEquals(7, done.getInt("Vid"));
        assertFalse(done.has("Fail"));
        // A Status 2 message with Pos 100 is still found after completion, because waitUi searches
        // everything collected.
        assertEquals(100, web.waitUi(m -> m.optInt("cmd") == 6760 && m.optInt("Status") == 2).getInt("Pos"));
        File installed = new File(Environment.getExternalStorageDirectory(), Autoland.GetAppDir() + "pkg/data/7_0_3_1.pkg");
        assertEquals("package seven, version three", read(installed));

        web.call("DolVMBridge", "send", "[6837,{\"para1\":5,\"para2\":7,\"para3\":1}]");
        JSONObject changes = web.waitUi(6765);
        assertEquals(1, changes.getInt("Status"));
        assertEquals("fixed things", changes.getString("Des"));

        web.call("DolVMBridge", "send", "[6837,{\"para1\":-1,\"para2\":7,\"para3\":1}]");
        // Nothing is awaited here: the call returns with its answer, and by then the installed
        // file is expected to be gone.
        assertFalse(installed.exists());

        // The server has no files for vehicle 8, so its download ends with Status -1 and Fail -1.
        web.call("DolVMBridge", "send", "[6837,{\"para1\":1,\"para2\":8,\"para3\":1}]");
        JSONObject failed = web.waitUi(m -> m.optInt("cmd") == 6760 && m.optInt("Vid") == 8 && m.optInt("Status") == -1);
        assertEquals(-1, failed.getInt("Fail"));
    }

    @Test
    public void reportMailIsStoredByTheServerAndRefusedWithoutRecipient() throws Exception {
        // No listen: the report job's outcome comes back as its direct answer.
        WebUi web = WebUi.start();
        // initDownloadManager runs before the report job, as ReportsTest's app() also does.
        web.call("DolVMBridge", "initDownloadManager", "[]");
        // A bare JSON fragment, spliced into each job object, so both calls share the same page.
        String page = "\"title\":\"Engine\",\"content\":[{\"type\":9,\"no\":\"1\",\"caption\":\"RPM\",\"value\":\"800\"}]";

        WebUi.Answer mail = web.call("Plugins", "doJob", "[{\"jobType\":41,\"sender\":\"shop\",\"recipient\":\"owner@mail.example\"," + page + "}]");
        assertTrue(mail.toString(), mail.ok());
        // Filtering on .html leaves out the .json file stored beside the report, so exactly one
        // file must match.
        File[] stored = new File(data, "reports").listFiles((d, n) -> n.endsWith(".html"));
        assertEquals(1, stored.length);
        assertTrue(read(stored[0]).contains("<td>RPM</td><td>800</td>"));
        // The recipient is kept in a side file whose name is the report path with .json appended.
        assertEquals("owner@mail.example", new JSONObject(read(new File(stored[0] + ".json"))).getString("recipient"));

        // The same page without sender or recipient must fail, and its error text must contain
        // 400.
        WebUi.Answer refused = web.call("Plugins", "doJob", "[{\"jobType\":41," + page + "}]");
        assertFalse(refused.ok());
        assertTrue(refused.text.contains("400"));
    }

    @Test
    public void packageCommandStartsAndStopsTheRightVehiclesDownload() throws Exception {
        write(new File(data, "vlv2/release/7_0_3_1.pkg"), "package seven, version three");
        // With a .processing file beside the package, the download is expected to stay at Status 0
        // long enough for the stop command to reach it.
        write(new File(data, "vlv2/release/7_0_3_1.processing"), "");
        WebUi web = packageList();

        web.call("DolVMBridge", "send", "[6837,{\"para1\":1,\"para2\":7,\"para3\":1}]");
        assertNotNull(web.waitUi(m -> m.optInt("cmd") == 6760 && m.optInt("Vid") == 7 && m.optInt("Status") == 0));
        web.call("DolVMBridge", "send", "[6837,{\"para1\":0,\"para2\":7,\"para3\":1}]");
        // A stop ends with Status -1 and Fail 0, which tells it apart from the missing-package
        // failure (Fail -1).
        JSONObject stopped = web.waitUi(m -> m.optInt("cmd") == 6760 && m.optInt("Status") == -1);
        assertEquals(7, stopped.getInt("Vid"));
        assertEquals(0, stopped.getInt("Fail"));
    }

    @Test
    public void finishedDownloadWhoseInstallFailsCarriesFail() throws Exception {
        write(new File(data, "vlv2/release/7_0_3_1.pkg"), "package seven, version three");
        WebUi web = packageList();
        File pkgData = new File(Environment.getExternalStorageDirectory(), Autoland.GetAppDir() + "pkg/data");
        // File.delete removes only an empty folder, so this also asserts pkg/data held nothing.
        // With the folder gone, the download finishes but the install step fails, so Status 1
        // comes with a Fail field.
        assertTrue(pkgData.delete());

        web.call("DolVMBridge", "send", "[6837,{\"para1\":1,\"para2\":7,\"para3\":1}]");
        JSONObject done = web.waitUi(m -> m.optInt("cmd") == 6760 && m.optInt("Status") == 1);
        assertTrue(done.has("Fail"));
    }

    @Test
    public void destroyingThePluginCancelsQueuedAndRunningDownloads() throws Exception {
        write(new File(data, "vlv2/release/7_0_3_1.pkg"), "package seven, version three");
        // Vehicles 1 to 5 get .processing markers so their downloads are expected to stay pending
        // while the queue is inspected.
        for (int vid = 1; vid <= 5; vid++) {
            write(new File(data, "vlv2/release/" + vid + "_0_3_1.processing"), "");
        }
        WebUi web = packageList();
        for (int vid = 1; vid <= 5; vid++) {
            web.call("DolVMBridge", "send", "[6837,{\"para1\":1,\"para2\":" + vid + ",\"para3\":1}]");
        }
        // The default of 9 in optInt keeps messages without a Status from counting; a default of 0
        // would count them. Four downloads at Status 0 plus one left in the work queue is the
        // state under test.
        assertTrue(web.until(() -> web.ui.stream().filter(m -> m.optInt("Status", 9) == 0).count() == 4, 10000));
        // The private work queue is read by reflection, so its size can be checked before and
        // after destroy.
        BlockingQueue<?> queue = ReflectionHelpers.getField(DownloadManager.getInstance(), "mDownloadWorkQueue");
        assertEquals(1, queue.size());

        try {
            // Destroying the plugin must empty the queue at once and end all four running
            // downloads with Status -1.
            web.appView.getPluginManager().getPlugin("DolVMBridge").onDestroy();
            assertEquals(0, queue.size());
            assertTrue(web.until(() -> web.ui.stream().filter(m -> m.optInt("Status", 9) == -1).count() == 4, 10000));
        } finally {
            // the app's process ends with its plugins; the next test's app gets a new manager
            ReflectionHelpers.setStaticField(DownloadManager.class, "sInstance", ReflectionHelpers.callConstructor(DownloadManager.class));
        }
    }

    @Test
    public void resumedDownloadIsCheckedByItsMd5AndStartsAgainWhenTheServerSendsTheWholeFile() throws Exception {
        write(new File(data, "vlv2/release/7_0_3_1.pkg"), "package seven, version three");
        WebUi web = packageList();
        // The part file the download of vehicle 7 resumes from.
        File part = new File(Environment.getExternalStorageDirectory(), Autoland.GetAppDir() + "pkg/tmp/0007_000000003_01.tmp");

        // a part that differs from the server's package fails the MD5 check and is deleted
        write(part, "PACKAGE");
        web.call("DolVMBridge", "send", "[6837,{\"para1\":1,\"para2\":7,\"para3\":1}]");
        JSONObject failed = web.waitUi(m -> m.optInt("cmd") == 6760 && (m.optInt("Status") == 1 || m.optInt("Status") == -1));
        assertEquals(-1, failed.getInt("Status"));
        // The mismatch ends the download with Status -1 and Fail -4, and the bad part is removed.
        assertEquals(-4, failed.getInt("Fail"));
        assertFalse(part.exists());

        // a server that ignores the range sends the whole package, which replaces the part
        write(new File(data, "vlv2/release/7_0_3_1.pkg.whole"), "");
        // Lowercase "package" does match the first seven bytes on the server. The .whole marker
        // makes the server send the full file, and the result must equal the package, not the part
        // followed by the whole file.
        write(part, "package");
        // Clearing ui keeps the predicate below from matching the earlier failure message.
        web.ui.clear();
        web.call("DolVMBridge", "send", "[6837,{\"para1\":1,\"para2\":7,\"para3\":1}]");
        JSONObject done = web.waitUi(m -> m.optInt("cmd") == 6760 && (m.optInt("Status") == 1 || m.optInt("Status") == -1));
        assertEquals(1, done.getInt("Status"));
        assertEquals("package seven, version three",
                read(new File(Environment.getExternalStorageDirectory(), Autoland.GetAppDir() + "pkg/data/7_0_3_1.pkg")));
    }

    /** A started app with the engine, the download manager and the server's package list. */
    private WebUi packageList() throws Exception {
        // Waiting for 6759 before returning keeps the package commands in the tests from racing
        // the list request.
        WebUi web = WebUi.start().listen();
        web.call("DolVMBridge", "initialize", "[true]");
        web.call("DolVMBridge", "initDownloadManager", "[]");
        web.call("DolVMBridge", "send", "[6836,{\"cmd\":6836}]");
        assertNotNull(web.waitUi(6759));
        return web;
    }
}
