/*
 * Tests the Plugins report jobs through WebUi. A DOL page is turned into HTML with one table per
 * item type. The OBD trouble-code, screenshot and short-test reports are saved under a udisk
 * folder, and a folder that escapes storage is refused. Pages can be batched until saved or
 * cleared. The print job, and the answer to an unknown job type, are checked too. job builds the
 * argument array, and saved reads back a file whose path a job returned. PrintDocument is also
 * used directly to reach the format-error cell.
 */
package com.lannotor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lannotor.doloff.WebUi;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * A JSON fragment, not an object: job wraps it in braces. Its five items cover types 0, 3, 9
     * (with and without value) and 1.
     */
    private static final String PAGE = "\"title\":\"Live data\",\"content\":["
            + "{\"type\":0,\"no\":\"1\",\"caption\":\"Speed\",\"value\":\"40\",\"unit\":\"km/h\"},"
            + "{\"type\":3,\"no\":\"2\",\"caption\":\"P0100\",\"value\":\"MAF circuit\"},"
            + "{\"type\":9,\"no\":\"3\",\"caption\":\"Battery\",\"value\":\"12.6V\"},"
            + "{\"type\":9,\"no\":\"4\",\"caption\":\"Header\"},"
            + "{\"type\":1,\"no\":\"5\",\"caption\":\"Item one\"}]";

    /** A started app whose device info the engine gave (the UI asks it before any report). */
    private static WebUi app() throws Exception {
        WebUi web = WebUi.start();
        web.call("DolVMBridge", "initDownloadManager", "[]");
        return web;
    }

    /**
     * Adds a comma only when more is non-empty; for example job(0x19, "") gives [{"jobType":25}].
     */
    private static String job(int type, String more) {
        return "[{\"jobType\":" + type + (more.isEmpty() ? "" : "," + more) + "}]";
    }

    /**
     * Checks ok first, with the answer text as the failure message. It then reads the file whose
     * path, relative to external storage, is that text.
     */
    private static String saved(WebUi.Answer answer) throws Exception {
        assertTrue(answer.text, answer.ok());
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), answer.text).toPath()));
    }

    @Test
    public void dolPageHtmlHasEachCellTypeAndTheFormatErrorCell() throws Exception {
        WebUi web = app();
        // This job answers with the HTML itself rather than a file path.
        String html = web.call("Plugins", "doJob", job(0x0B, PAGE)).text;
        assertTrue(html.contains("<div class=\"sHeader\"><table class=\"uTable\"><tbody><tr><td>Live data</td>"));
        assertTrue(html.contains("type_ds\"><tbody><tr><td class=\"cell_no\">1</td><td>Speed</td><td>40</td><td>km/h</td>"));
        // For type 3 the value cell comes before the caption: MAF circuit, then P0100.
        assertTrue(html.contains("type_fc\"><tbody><tr><td class=\"cell_no\">2</td><td>MAF circuit</td><td>P0100</td>"));
        assertTrue(html.contains("type_kv\"><tbody><tr><td class=\"cell_no\">3</td><td>Battery</td><td>12.6V</td>"));
        // A type 9 item without a value is drawn as a one-cell item table instead of a key-value
        // row.
        assertTrue(html.contains("type_item\"><tbody><tr><td class=\"cell_no\">4</td><td>Header</td>"));
        assertTrue(html.contains("type_item\"><tbody><tr><td class=\"cell_no\">5</td><td>Item one</td>"));
        // The style rules for the item tables are included in the page.
        assertTrue(html.contains(".type_ds"));

        PrintDocument doc = new PrintDocument(web.activity);
        doc.data.add(new DataSet(DataSetType.NORMAL, null,
                Arrays.asList(new DataItem(DataItemType.KV, "1", new String[]{"only one cell"}))));
        // A KV item with a single cell cannot fill two columns, so a colspan 2 "Format error" cell
        // appears.
        assertTrue(doc.toHTML().contains("<td colspan=\"2\">Format error</td>"));
    }

    @Test
    public void obdScreenshotsAndShortTestAreSavedIntoTheUdiskFolderOnly() throws Exception {
        WebUi web = app();
        // Each line of the content holds two quoted values and becomes a numbered row, so the
        // second line is row 2.
        String obd = saved(web.call("Plugins", "doJob", job(0x16, "\"udisk_dir\":\"udisk/\",\"content\":["
                + "{\"Name\":\"__autoland_obdii_dtc\",\"Content\":\"\\\"P0100\\\" \\\"MAF\\\"\\n\\\"P0200\\\" \\\"Injector\\\"\"}]")));
        assertTrue(obd.contains("Diagnostic Trouble Codes"));
        assertTrue(obd.contains("<td class=\"cell_no\">2</td><td>P0200</td><td>Injector</td>"));

        // Takes a screenshot first, so the 0x17 report has an image to embed as a base64 PNG.
        web.call("Common", "takeSshot", "[]");
        assertTrue(saved(web.call("Plugins", "doJob", job(0x17, "\"udisk_dir\":\"udisk/\""))).contains("<img src=\"data:image/png;base64,"));

        String shortTest = saved(web.call("Plugins", "doJob", job(0x18, "\"udisk_dir\":\"udisk/\",\"content\":["
                + "{\"Name\":\"__autoland_obdii_shorttest\",\"Content\":\"\\\"system\\\" \\\"Engine\\\" \\\"2 DTC\\\"\\n\\\"dtc\\\" \\\"P0100\\\" \\\"MAF\\\"\"}]")));
        assertTrue(shortTest.contains("Short test"));
        assertTrue(shortTest.contains("stTable type_kv\"><tbody><tr><td class=\"cell_no\">1</td><td>Engine</td><td>2 DTC</td>"));
        // The dtc line gets an empty number cell, unlike the numbered system line.
        assertTrue(shortTest.contains("stTable type_fc\"><tbody><tr><td class=\"cell_no\"></td><td>P0100</td><td>MAF</td>"));

        // A udisk_dir that climbs out of storage is refused with this exact text.
        WebUi.Answer outside = web.call("Plugins", "doJob", job(0x16, "\"udisk_dir\":\"../../outside\""));
        assertFalse(outside.ok());
        assertEquals("[Exception] Invalid storage folder: ../../outside", outside.text);
    }

    @Test
    public void batchCollectsPagesUntilSavedAndPrintWaitsForThePage() throws Exception {
        WebUi web = app();
        assertTrue(web.call("Plugins", "doJob", job(0x20, PAGE)).ok());
        // send does not wait for this answer.
        web.send("Plugins", "doJob", job(0x20, PAGE.replace("Live data", "Freeze frame")));
        String batch = saved(web.call("Plugins", "doJob", job(0x19, "")));
        assertTrue(batch.contains("Live data"));
        assertTrue(batch.contains("Freeze frame"));
        // Saving the batch empties it, so a second save holds neither page.
        assertFalse(saved(web.call("Plugins", "doJob", job(0x19, ""))).contains("Live data"));
        web.send("Plugins", "doJob", job(0x20, PAGE));
        // Job 0x1F drops the page added just before, so the next save lacks it.
        assertTrue(web.call("Plugins", "doJob", job(0x1F, "")).ok());
        assertFalse(saved(web.call("Plugins", "doJob", job(0x19, ""))).contains("Live data"));

        // the page is printed once it has loaded; this host has no print service, as a device
        // without the printing feature, so PrintManager makes no job
        WebUi.Answer printed = web.call("Plugins", "doJob", job(0x01, PAGE));
        // Only the answer text is checked, not the status.
        assertEquals("Fail to create PrintJob.", printed.text);

        WebUi.Answer unknown = web.call("Plugins", "doJob", job(0x63, ""));
        assertFalse(unknown.ok());
        // An unknown job type fails with this exact text.
        assertEquals("Unkown report job!", unknown.text);
    }
}
