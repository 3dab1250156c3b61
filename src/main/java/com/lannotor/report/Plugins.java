/*
 * Handles a single Cordova action, "doJob", which turns a JSON job description into a report and
 * then prints it, saves it, mails it or returns it. doJobAction reads the job type and cover
 * fields from the first argument and builds a PrintDocument holding device, optional company,
 * vehicle and customer data. One of the add*IntoDoc helpers then appends data sets, and the
 * document is rendered to HTML once. Printing goes through an offscreen WebView and reports later
 * through gTempCallbackContext, while saving and mailing run on the Cordova thread pool.
 * batchPrintBuffer carries pages across calls: BATCH_ADD calls must come before a PRINT, SAVE or
 * MAIL batch job, which consumes the buffer and empties it.
 */
package com.lannotor.report;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannotor.Autoland;
import com.lannotor.BaseTools;
import com.lannotor.Common;
import com.lannotor.ConfigManager;
import com.lannotor.dol.BaseVMBridge;
import com.lannotor.doloff.R;
import com.lannotor.erp.CompanySourceType;
import com.lannotor.erp.Erp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugins extends CordovaPlugin {
    /**
     * execute accepts only this action name, and doJobAction picks the real work from the
     * "jobType" field.
     */
    private final String doJobActionName = "doJob";
    /**
     * Set in initialize and used as the Context for the WebView, the PrintManager, the resources
     * and the Erp lookups.
     */
    private CordovaActivity activity = null;
    /**
     * Holds the callback of the latest job so the WebView client can answer the print request
     * after the page has loaded; it is cleared once an answer is sent.
     */
    private CallbackContext gTempCallbackContext;
    /**
     * Used as both the PrintDocumentAdapter name and the PrintJob name, and overwritten by every
     * job that gets past parsing.
     */
    private String tempReportFileName = "Report Document";
    /**
     * Each element is the full argument array of one BATCH_ADD call, and its first object is read
     * as a page by addDolPageInfoIntoDoc.
     */
    private List<JSONArray> batchPrintBuffer;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Cordova calls initialize before any execute, so the fields below are ready when the
        // first job arrives.
        super.initialize(cordova, webView);
        // The cast needs the host activity to be a CordovaActivity, otherwise it throws
        // ClassCastException.
        activity = (CordovaActivity) cordova.getActivity();
        // Starting with an empty list lets BATCH_ADD work before any BATCH_CLEAR has been sent.
        batchPrintBuffer = new ArrayList<>();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (doJobActionName.equals(action)) {
            doJobAction(args, callbackContext);
            return true;
        }
        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The outer try covers failures before the callback is kept open, such as args[0] not being an
     * object. The inner try covers document building and dispatch. Each job type ends in exactly
     * one of these: the print path, the background save or mail, or a direct success.
     */
    private void doJobAction(JSONArray inputArgs, CallbackContext inputCallbackContext) {
        try {
            JSONObject jobConfig = inputArgs.getJSONObject(0);
            // A missing "jobType" is parsed as 0.
            ReportJobType jobType = ReportJobType.parse(jobConfig.has("jobType") ? jobConfig.getInt("jobType") : 0);

            if (jobType == ReportJobType.UNKNOWN) {
                inputCallbackContext.error("Unkown report job!");
                return;
            }

            gTempCallbackContext = inputCallbackContext;

            // NO_RESULT with keepCallback leaves the JavaScript call open, so success or error can
            // be sent later from the UI thread or a pool thread.
            PluginResult resultPluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            resultPluginResult.setKeepCallback(true);
            inputCallbackContext.sendPluginResult(resultPluginResult);

            try {
                PrintDocument doc = new PrintDocument(activity);

                /*********************************
                 * add Cover data into template. *
                 *********************************/
                doc.device = BaseVMBridge.getDeviceInfo();
                // A missing "situationType" defaults to DIAGNOSIS.
                doc.situationType = jobConfig.has("situationType") ? ReportSituationType.parse(jobConfig.getInt("situationType")) : ReportSituationType.DIAGNOSIS;

                // A missing key gives false, while a non-boolean value throws JSONException, which
                // the inner catch reports.
                doc.includeCompany = jobConfig.has("includeCompany") && jobConfig.getBoolean("includeCompany");
                if (doc.includeCompany) {
                    // The company source is read from the UI config file only when the company
                    // section is requested.
                    ConfigManager uiConfMgr = new ConfigManager(Autoland.AutolandDir, Autoland.UIConfigFile,
                            Autoland.UIConfigDefault);
                    CompanySourceType companySourceType = CompanySourceType.parse(uiConfMgr.read().getInt("Erp_CompanySource"));

                    doc.company = Erp.getCompany(activity, companySourceType);
                }

                // A missing "plateNo" is looked up as an empty string, and the returned vehicle
                // supplies the plate number used in the mail metadata.
                doc.vehicle = Erp.getVehicleByPlateNo(jobConfig.has("plateNo") ? jobConfig.getString("plateNo") : "", activity);
                doc.includeCustomer = jobConfig.has("includeCustomer") && jobConfig.getBoolean("includeCustomer");
                // Make, model, VIN, mileage and repair order replace the looked-up values only
                // when includeCustomer is true; otherwise the lookup result stays.
                if (doc.includeCustomer) {
                    doc.vehicle.make = jobConfig.has("make") ? jobConfig.getString("make") : "";
                    doc.vehicle.model = jobConfig.has("model") ? jobConfig.getString("model") : "";
                    doc.vehicle.vin = jobConfig.has("vin") ? jobConfig.getString("vin") : "";
                    doc.vehicle.mileage = jobConfig.has("mileage") ? jobConfig.getString("mileage") : "";

                    doc.repairOrder = jobConfig.has("repairOrder") ? jobConfig.getString("repairOrder") : "";
                }

                // Picks the language text id from the situation type: one id for PRE_SCAN, one for
                // POST_SCAN and a third for every other type.
                String situationText = Common.getLangTxtById(doc.situationType == ReportSituationType.PRE_SCAN ? "01132" : (doc.situationType == ReportSituationType.POST_SCAN ? "01133" : "01131"));
                // The prefix is "VeDiS" when the device type starts with "v" in either case, else
                // "iSCAN". Only the last five serial characters are kept, so "ABC1234567" gives
                // "34567", and the serial must be at least five characters long.
                String deviceText = String.format("[%s %s] %s", doc.device.type.toLowerCase().startsWith("v") ? "VeDiS" : "iSCAN", doc.device.sn.substring(doc.device.sn.length() - 5), situationText);
                // Each part gets a leading space only when non-empty, and the VIN is wrapped in
                // parentheses, e.g. make "Ford", model "Focus", VIN "V1" gives " Ford Focus (V1)".
                String carText = new StringBuilder()
                        .append(doc.vehicle.make.length() > 0 ? String.format(" %s", doc.vehicle.make) : "")
                        .append(doc.vehicle.model.length() > 0 ? String.format(" %s", doc.vehicle.model) : "")
                        .append(doc.vehicle.vin.length() > 0 ? String.format(" (%s)", doc.vehicle.vin) : "")
                        .append(doc.repairOrder.length() > 0 ? String.format(" %s", doc.repairOrder) : "")
                        .toString();
                // Fourteen digits, year to second, make the name unique per second.
                String datetimeText = new SimpleDateFormat("yyyyMMddHHmmss").format(doc.datetime);
                // With the example values this gives "[iSCAN 34567] <situation> - Ford Focus
                // (V1)_<timestamp>.html", and the " -" joiner is dropped when carText is empty.
                tempReportFileName = String.format("%s%s_%s.html", deviceText, carText.length() > 0 ? String.format(" -%s", carText) : "", datetimeText);
                // Characters that BaseTools treats as reserved in file names are replaced with a
                // space.
                tempReportFileName = BaseTools.replaceReservedCharsForFileName(tempReportFileName, " ");
                // the background save and mail keep this job's name, whatever a later job sets
                String reportFileName = tempReportFileName;

                /*****************************
                 * add data into template.   *
                 *****************************/
                if (jobType.equals(ReportJobType.PRINT_DOLPAGE) || jobType.equals(ReportJobType.GET_DOLPAGE) || jobType.equals(ReportJobType.SAVE_DOLPAGE) || jobType.equals(ReportJobType.MAIL_DOLPAGE)) {
                    // The job config object doubles as the page: addDolPageInfoIntoDoc reads
                    // "title", "pageBreak" and "content" from the same args[0].
                    addDolPageInfoIntoDoc(inputArgs, doc);
                } else if (jobType.equals(ReportJobType.PRINT_OBDII) || jobType.equals(ReportJobType.SAVE_OBDII) || jobType.equals(ReportJobType.MAIL_OBDII)) {
                    addDolOBD2InfoIntoDoc(inputArgs, doc);
                } else if (jobType.equals(ReportJobType.PRINT_SCREEN) || jobType.equals(ReportJobType.SAVE_SCREEN) || jobType.equals(ReportJobType.MAIL_SCREEN)) {
                    addScreenshotIntoDoc(doc);
                } else if (jobType.equals(ReportJobType.PRINT_SHORTTEST) || jobType.equals(ReportJobType.SAVE_SHORTTEST) || jobType.equals(ReportJobType.MAIL_SHORTTEST)) {
                    addDolSTInfoIntoDoc(inputArgs, doc);
                } else if (jobType.equals(ReportJobType.BATCH_CLEAR)) {
                    // Replacing the list discards buffered pages. The job still renders an empty
                    // document and ends with plain success.
                    batchPrintBuffer = new ArrayList<>();
                } else if (jobType.equals(ReportJobType.BATCH_ADD)) {
                    // The whole argument array is kept, and its page is only parsed when a batch
                    // job renders it.
                    batchPrintBuffer.add(inputArgs);
                } else if (jobType.equals(ReportJobType.PRINT_BATCH) || jobType.equals(ReportJobType.SAVE_BATCH) || jobType.equals(ReportJobType.MAIL_BATCH)) {
                    // Pages are appended in the order they were added. A buffered page with
                    // "pageBreak" gets a break before it unless it is the first data set.
                    int bufferSize = batchPrintBuffer.size();
                    Common.DebugLog("PRINT_BATCH", String.format("bufferSize: %d", bufferSize));
                    for (int i = 0; i < bufferSize; i++) {
                        addDolPageInfoIntoDoc(batchPrintBuffer.get(i), doc);
                    }
                    // The buffer is emptied even when rendering fails later, so the next batch
                    // starts from nothing.
                    batchPrintBuffer = new ArrayList<>();
                }

                // Rendered for every job type, including BATCH_CLEAR and BATCH_ADD, whose HTML is
                // not used.
                String printHTML = doc.toHTML();
                if (jobType.equals(ReportJobType.PRINT_DOLPAGE) || jobType.equals(ReportJobType.PRINT_OBDII) || jobType.equals(ReportJobType.PRINT_SCREEN) || jobType.equals(ReportJobType.PRINT_SHORTTEST) || jobType.equals(ReportJobType.PRINT_BATCH)) {
                    // WebView must be created on the UI thread, and the answer comes later from
                    // the WebView client through gTempCallbackContext.
                    activity.runOnUiThread(() -> openWebToPrint(printHTML));
                    return;
                }

                if (jobType.equals(ReportJobType.SAVE_DOLPAGE) || jobType.equals(ReportJobType.SAVE_OBDII) || jobType.equals(ReportJobType.SAVE_SCREEN) || jobType.equals(ReportJobType.SAVE_SHORTTEST) || jobType.equals(ReportJobType.SAVE_BATCH)) {
                    // The folder is resolved relative to the external storage root by
                    // saveReportToUdisk, and an empty value means the root itself.
                    String udiskStorage = jobConfig.has("udisk_dir") ? jobConfig.getString("udisk_dir") : "";
                    // The file write runs off the calling thread. The local reportFileName is
                    // captured because tempReportFileName may already hold the next job's name
                    // when this runs.
                    cordova.getThreadPool().execute(() -> {
                        try {
                            JSONObject resultJSON = saveReportToUdisk(udiskStorage, reportFileName, printHTML);

                            // getBoolean and getString throw only if saveReportToUdisk failed to
                            // put both keys, which the catch reports as "[JSONException]".
                            boolean result = resultJSON.getBoolean("result");
                            String message = resultJSON.getString("message");

                            if (result) {
                                inputCallbackContext.success(message);
                            } else {
                                inputCallbackContext.error(message);
                            }
                        } catch (JSONException e) {
                            inputCallbackContext.error("[JSONException]");
                        }
                    });

                    return;
                }

                if (jobType.equals(ReportJobType.MAIL_DOLPAGE) || jobType.equals(ReportJobType.MAIL_OBDII) || jobType.equals(ReportJobType.MAIL_SCREEN) || jobType.equals(ReportJobType.MAIL_SHORTTEST) || jobType.equals(ReportJobType.MAIL_BATCH)) {
                    // Missing sender or recipient become empty strings, and sendWebToMail omits an
                    // empty sender from the form.
                    String from = jobConfig.has("sender") ? jobConfig.getString("sender") : "";
                    String to = jobConfig.has("recipient") ? jobConfig.getString("recipient") : "";

                    // Metadata sent as a JSON string next to the HTML body, and the datetime uses
                    // a readable format unlike the compact one in the file name.
                    JSONObject vmeta = new JSONObject();
                    vmeta.put("situationType", situationText);
                    vmeta.put("make", doc.vehicle.make);
                    vmeta.put("model", doc.vehicle.model);
                    vmeta.put("vin", doc.vehicle.vin);
                    vmeta.put("mileage", doc.vehicle.mileage);
                    vmeta.put("device_type", doc.device.type);
                    vmeta.put("device_code", doc.device.code);
                    vmeta.put("repairOrder", doc.repairOrder);
                    vmeta.put("plateNo", doc.vehicle.plateno);
                    vmeta.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(doc.datetime));

                    String postSN = doc.device.sn;
                    cordova.getThreadPool().execute(() -> {
                        // An empty string means the server accepted the report, and any other text
                        // is passed to the caller as the error.
                        String error = sendWebToMail(postSN, from, to, vmeta.toString(), reportFileName, printHTML);
                        if (error.length() > 0) {
                            inputCallbackContext.error(error);
                        } else {
                            inputCallbackContext.success();
                        }
                    });
                    return;
                }

                // GET_DOLPAGE hands the rendered HTML back to JavaScript instead of outputting it.
                if (jobType.equals(ReportJobType.GET_DOLPAGE)) {
                    inputCallbackContext.success(printHTML);
                } else {
                    // BATCH_CLEAR and BATCH_ADD end here
                    inputCallbackContext.success();
                }
            } catch (Exception e) {
                inputCallbackContext.error(e.getMessage());
                // Clearing the shared callback keeps a later page load from answering a job that
                // has already failed.
                gTempCallbackContext = null;
            }
        } catch (Exception e) {
            inputCallbackContext.error(e.getMessage());
        }
    }

    /**
     * Converts one page object into a single data set titled by "title", and each content cell
     * becomes one DataItem. A cell whose "type" is missing (read as -1) or not in any case list is
     * skipped silently. Every text field defaults to "" when absent.
     */
    private void addDolPageInfoIntoDoc(JSONArray source_data, PrintDocument destination_doc) throws JSONException {
        List<DataItem> dataItems = new ArrayList<>();

        JSONObject dolPage = source_data.getJSONObject(0);

        boolean newPage = dolPage.has("pageBreak") && dolPage.getBoolean("pageBreak");
        JSONArray content = dolPage.has("content") ? dolPage.getJSONArray("content") : new JSONArray();

        if (destination_doc.data == null) {
            destination_doc.data = new ArrayList<>();
        }

        // The break goes in only when the document already has data, so the first page of a batch
        // does not start with an empty page.
        if (newPage && destination_doc.data.size() > 0) {
            List<DataItem> ebItems = new ArrayList<>();
            ebItems.add(new DataItem(DataItemType.PAGEBREAK));
            destination_doc.data.add(new DataSet(DataSetType.NORMAL, null, ebItems));
        }

        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.getJSONObject(i);
            int cellType = item.has("type") ? item.getInt("type") : -1;

            switch (cellType) {
                case 0:
                case 6:
                case 7:
                // Types 0, 5, 6 and 7 become DS items with three strings: caption, value and unit.
                case 5: {
                    DataItemType itemDataType = DataItemType.DS;
                    String itemCoord = item.has("no") ? item.getString("no") : "";
                    String itemRange = item.has("rTable") ? item.getString("rTable") : "";
                    String itemColor = item.has("style") ? item.getString("style") : "";
                    String itemDescription = item.has("caption") ? item.getString("caption") : "";
                    String itemValue = item.has("value") ? item.getString("value") : "";
                    String itemUnit = item.has("unit") ? item.getString("unit") : "";
                    dataItems.add(new DataItem(itemDataType, itemCoord, itemRange, itemColor, new String[]{itemDescription, itemValue, itemUnit}));
                    break;
                }
                // Type 3 becomes an FC item whose strings are ordered value first and caption
                // second.
                case 3: {
                    DataItemType itemDataType = DataItemType.FC;
                    String itemCoord = item.has("no") ? item.getString("no") : "";
                    String itemRange = item.has("rTable") ? item.getString("rTable") : "";
                    String itemColor = item.has("style") ? item.getString("style") : "";
                    String itemDescription = item.has("value") ? item.getString("value") : "";
                    String itemCode = item.has("caption") ? item.getString("caption") : "";
                    dataItems.add(new DataItem(itemDataType, itemCoord, itemRange, itemColor, new String[]{itemDescription, itemCode}));
                    break;
                }
                // Type 9 is a KV pair when the "value" key exists, even with an empty value, and a
                // single-string ITEM otherwise.
                case 9: {
                    DataItemType itemDataType;
                    String itemCoord = item.has("no") ? item.getString("no") : "";
                    String itemRange = item.has("rTable") ? item.getString("rTable") : "";
                    String itemColor = item.has("style") ? item.getString("style") : "";
                    String itemName = item.has("caption") ? item.getString("caption") : "";
                    String itemValue = item.has("value") ? item.getString("value") : "";

                    if (item.has("value")) {
                        itemDataType = DataItemType.KV;
                        dataItems.add(new DataItem(itemDataType, itemCoord, itemRange, itemColor, new String[]{itemName, itemValue}));
                    } else {
                        itemDataType = DataItemType.ITEM;
                        dataItems.add(new DataItem(itemDataType, itemCoord, itemRange, itemColor, new String[]{itemName}));
                    }

                    break;
                }
                // These types keep only the caption as a one-string ITEM.
                case 1:
                case 2:
                case 4:
                case 11:
                case 12:
                case 8:
                case 10:
                case 255: {
                    DataItemType itemDataType = DataItemType.ITEM;
                    String itemCoord = item.has("no") ? item.getString("no") : "";
                    String itemRange = item.has("rTable") ? item.getString("rTable") : "";
                    String itemColor = item.has("style") ? item.getString("style") : "";
                    String itemName = item.has("caption") ? item.getString("caption") : "";
                    dataItems.add(new DataItem(itemDataType, itemCoord, itemRange, itemColor, new String[]{itemName}));
                    break;
                }
            }
        }

        String title = dolPage.has("title") ? dolPage.getString("title") : "";
        // The page's data set is added even when no cell matched, so a page with an unknown-only
        // content still produces a titled empty set.
        destination_doc.data.add(new DataSet(DataSetType.NORMAL, title, dataItems));
    }

    /**
     * Each content entry whose "Name" matches one of four markers becomes its own data set, and
     * other names leave title null and are skipped. "Content" holds one record per line, each a
     * run of double-quoted fields separated by single spaces.
     */
    private void addDolOBD2InfoIntoDoc(JSONArray source_data, PrintDocument destination_doc) throws JSONException {
        JSONObject obdMonitorObj = source_data.getJSONObject(0);
        JSONArray content = obdMonitorObj.has("content") ? obdMonitorObj.getJSONArray("content") : new JSONArray();

        for (int i = 0; i < content.length(); i++) {
            String title = null;
            int columnCount = 0;
            DataItemType dataItemType = DataItemType.UNKNOWN;

            JSONObject item = content.getJSONObject(i);
            String itemName = item.has("Name") ? item.getString("Name") : "";
            switch (itemName) {
                case "__autoland_obdii_monitor":
                    dataItemType = DataItemType.DS;
                    title = "On-Boarder Vehicle Monitors";
                    columnCount = 3;
                    break;
                case "__autoland_obdii_parameter":
                    dataItemType = DataItemType.DS;
                    title = "Data Parameters";
                    columnCount = 3;
                    break;
                case "__autoland_obdii_others":
                    dataItemType = DataItemType.ITEM;
                    title = "Data Parameters";
                    columnCount = 1;
                    break;
                case "__autoland_obdii_dtc":
                    dataItemType = DataItemType.FC;
                    title = "Diagnostic Trouble Codes";
                    columnCount = 2;
                    break;
            }

            if (title != null) {
                List<DataItem> dataItems = new ArrayList<>();
                // String.split drops trailing empty strings, so a final newline adds no record.
                String[] contentLines = item.has("Content") ? item.getString("Content").split("\\n") : new String[0];
                for (int line = 0; line < contentLines.length; line++) {
                    // The first and last characters are stripped before splitting on
                    // quote-space-quote, e.g. "P0101" "Mass air flow" gives ["P0101", "Mass air
                    // flow"]. An empty line yields no fields.
                    String[] recordItems = contentLines[line].length() > 0 ? contentLines[line].substring(1, contentLines[line].length() - 1).split("\" \"") : new String[0];
                    // Records are fitted to the section's column count: extra fields are dropped
                    // and missing ones become "", so a two-field line in a three-column DS section
                    // ends with "".
                    String[] recordItemsAry = new String[columnCount];
                    for (int column = 0; column < recordItemsAry.length; column++) {
                        recordItemsAry[column] = column < recordItems.length ? recordItems[column] : "";
                    }

                    // The coordinate is the 1-based line number, and empty lines still count, so
                    // numbering follows the raw content.
                    String recordCoord = Integer.toString(line + 1);
                    dataItems.add(new DataItem(dataItemType, recordCoord, recordItemsAry));
                }

                if (destination_doc.data == null) {
                    destination_doc.data = new ArrayList<>();
                }

                // Sections are appended in the order they appear in "content", so a document may
                // hold two sets titled "Data Parameters".
                destination_doc.data.add(new DataSet(DataSetType.NORMAL, title, dataItems));
            }
        }
    }

    /**
     * Adds one IMAGE item per .png file in the screenshot directory as a single untitled set. A
     * missing directory or a failed listing gives an empty set, which is still added.
     */
    private void addScreenshotIntoDoc(PrintDocument destination_doc) {
        if (destination_doc.data == null) {
            destination_doc.data = new ArrayList<>();
        }

        List<DataItem> dataItems = new ArrayList<>();
        FilenameFilter filenameFilter = BaseTools.getFileTypeFilter(new String[]{".png"});
        File screenshotDir = Common.getScreenshotDir();
        if (screenshotDir != null) {
            // File.listFiles guarantees no order, so images may not appear in capture order.
            File[] files = screenshotDir.listFiles(filenameFilter);
            if (files != null){
                for(int i = 0; i < files.length; i++) {
                    dataItems.add(new DataItem(DataItemType.IMAGE, files[i]));
                }
            }
        }

        destination_doc.data.add(new DataSet(DataSetType.NORMAL, null, dataItems));
    }

    /**
     * Each content entry becomes a SHORTTEST data set. Its title comes from the string resource
     * only for the shorttest marker name and is "" for any other name. Records are lines of quoted
     * fields whose first field names the record kind, and empty lines are skipped here, unlike in
     * the OBD-II parser.
     */
    private void addDolSTInfoIntoDoc(JSONArray source_data, PrintDocument destination_doc) throws JSONException {
        Resources r = activity.getResources();
        JSONObject shortErrObj = source_data.getJSONObject(0);
        JSONArray content = shortErrObj.has("content") ? shortErrObj.getJSONArray("content") : new JSONArray();

        for (int i = 0; i < content.length(); i++) {
            JSONObject item = content.getJSONObject(i);
            String itemName = item.has("Name") ? item.getString("Name") : "";

            String title = "";
            if (itemName.equals("__autoland_obdii_shorttest"))
                title = r.getString(R.string.print_tab_shorttest);

            List<DataItem> dataItems = new ArrayList<>();
            String[] contentLines = item.has("Content") ? item.getString("Content").split("\\n") : new String[0];
            int systemCounter = 0;
            for (int ln = 0; ln < contentLines.length; ln++) {
                String[] recordItems = contentLines[ln].length() > 0 ? contentLines[ln].substring(1, contentLines[ln].length() - 1).split("\" \"") : new String[0];
                if (recordItems.length > 0) {
                    // Kinds are matched case-insensitively: "system" gives a KV item, "dtc" gives
                    // an FC item, and any other kind gives an UNKNOWN item with no strings that is
                    // still added.
                    String recordType = recordItems[0].toLowerCase();
                    int colIndex = 0;
                    int columnCount = 0;
                    DataItemType dataItemType = DataItemType.UNKNOWN;

                    String coord = "";
                    if (recordType.equals("system")) {
                        columnCount = 2;
                        dataItemType = DataItemType.KV;
                        // Only system records are numbered, so system, dtc, system gives
                        // coordinates "1", "", "2".
                        coord = Integer.toString(++systemCounter);
                    } else if (recordType.equals("dtc")) {
                        columnCount = 2;
                        dataItemType = DataItemType.FC;
                    }

                    // the first field is the record type, the values follow it
                    String[] recordItemsAry = new String[columnCount];
                    // colIndex is pre-incremented before the read, so "DTC" "P0300" "Misfire"
                    // yields {"P0300", "Misfire"}, and a missing second value becomes "".
                    for (int column = 0; column < recordItemsAry.length; column++)
                        recordItemsAry[column] = ++colIndex < recordItems.length ? recordItems[colIndex] : "";

                    dataItems.add(new DataItem(dataItemType, coord, recordItemsAry));
                }
            }

            if (destination_doc.data == null)
                destination_doc.data = new ArrayList<>();

            destination_doc.data.add(new DataSet(DataSetType.SHORTTEST, title, dataItems));
        }
    }

    /**
     * Writes the HTML under the external storage root and reports the outcome as a JSON object
     * with "result" and "message". Any exception, including a rejected folder, is caught and
     * returned as result false with an "[Exception]" message.
     */
    private JSONObject saveReportToUdisk(String storage, String filename, String content) {
        File virtualPermRoot = Environment.getExternalStorageDirectory();
        JSONObject resultJSON = new JSONObject();
        String message = "";
        boolean result = false;

        if (!virtualPermRoot.exists()) {
            message = "USB storage is not found.";
        } else {
            try {
                if (storage.length() > 0) {
                    File f = new File(virtualPermRoot, storage);
                    // Canonical paths stop a value such as "../x" from writing outside the storage
                    // root, and the thrown exception ends up as the failure message.
                    if (!isInsideDirectory(virtualPermRoot, f)) {
                        throw new IllegalArgumentException(String.format("Invalid storage folder: %s", storage));
                    }
                    boolean dirReady = f.exists();
                    if (!dirReady) {
                        int trialCount = 1;
                        // mkdirs is tried up to three times: trialCount goes 2, 3, then 4, which
                        // exceeds 3 and stops the loop.
                        while (!(dirReady = f.mkdirs())) {
                            if (++trialCount > 3) {
                                break;
                            }
                        }
                    }
                    // falls back to the storage root when the folder cannot be created
                    if (dirReady) {
                        virtualPermRoot = f;
                    }
                }

                File file = new File(virtualPermRoot, filename);
                // false opens the file for overwrite, so a second save with the same name replaces
                // the first; getBytes uses the platform default charset.
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    out.write(content.getBytes());
                }

                // Storage and file name are joined with no separator added, so a storage of
                // "reports/" gives "reports/<name>".
                message = storage + file.getName();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                message = String.format("[Exception] %s", e.getLocalizedMessage());
            }
        }

        // The catch exists because put declares JSONException, and both keys are written in every
        // path that reaches here.
        try {
            resultJSON.put("result", result);
            resultJSON.put("message", message);
        } catch (JSONException e) {

        }

        return resultJSON;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. Adding the separator
     * to the prefix keeps "/root/ab" from matching base "/root/a", and a target equal to the base
     * counts as inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
    }

    /**
     * The WebView is never attached to a layout; it only loads the HTML so a print adapter can be
     * made from it. The print job is created when the page finishes loading, and the stored
     * callback is answered there.
     */
    private void openWebToPrint(String printHTML) {
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any navigation request fails the pending job and clears the callback. Returning
                // false still lets the WebView load the URL, so a later onPageFinished finds no
                // callback to answer.
                if (gTempCallbackContext != null) {
                    gTempCallbackContext.error("print fail");
                    gTempCallbackContext = null;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Success means the job was handed to PrintManager, and the user's choices in the
                // print dialog are not awaited.
                String message = createWebPrintJob(view);
                if (gTempCallbackContext != null) {
                    if (message.isEmpty()) {
                        gTempCallbackContext.success();
                    } else {
                        gTempCallbackContext.error(message);
                    }
                    // Clearing after the first answer means repeated onPageFinished calls start
                    // more print jobs but report nothing.
                    gTempCallbackContext = null;
                }
            }
        });
        // The base URL points relative links in the HTML at the app's bundled www/ui assets.
        webView.loadDataWithBaseURL("file:///android_asset/www/ui/", printHTML, "text/HTML", "UTF-8", null);
    }

    /**
     * Returns an empty string when a print job was created, and error text otherwise. The job name
     * is the report file name, .html extension included. Only the A4 media size is preset, and
     * other attributes are left to the system print dialog.
     */
    private String createWebPrintJob(WebView webView) {
        try {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(tempReportFileName);
            PrintAttributes.Builder builder = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            PrintJob printJob = printManager.print(tempReportFileName, adapter, builder.build());

            if (printJob == null) {
                return "Fail to create PrintJob.";
            }
        } catch (Exception e) {
            return String.format("[createWebPrintJob] Exception! %s", e.getLocalizedMessage());
        }

        return "";
    }

    /**
     * Posts the report as a form to the report server and returns "" on success or error text
     * otherwise. Success needs HTTP 200 and a body that contains "ok" in any case. Any thrown
     * exception, including a null error stream on a non-200 reply, is returned as "[Exception] "
     * plus its toString.
     */
    private String sendWebToMail(String sn, String from, String to, String vmeta, String filename, String content) {
        try {
            URL url = new URL("https://report-server.example/api/send_report.php");

            // LinkedHashMap keeps the form fields in insertion order, and sn and sender are sent
            // only when non-empty.
            Map<String, String> arguments = new LinkedHashMap<>();

            if (sn != null && sn.length() > 0) {
                arguments.put("sn", sn);
            }

            if (from != null && from.length() > 0) {
                arguments.put("sender", from);
            }

            // Recipient, metadata, file name and content are always sent, even when the recipient
            // is empty.
            arguments.put("recipient", to);
            arguments.put("vmeta", vmeta);
            arguments.put("filename", filename);
            arguments.put("content", content);

            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : arguments.entrySet()) {
                if (stringBuilder.length() != 0) stringBuilder.append('&');
                stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                stringBuilder.append('=');
                // URLEncoder writes spaces as '+', which is the form-urlencoded convention the
                // Content-Type header declares.
                stringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            String postDataString = stringBuilder.toString();
            Common.DebugLog("sendWebToMail", String.format("[postDataString] %s", postDataString));
            byte[] postData = postDataString.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the UTF-8 byte count, which matches the bytes written because the
            // encoded string is pure ASCII.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            conn.setDoOutput(true);
            conn.getOutputStream().write(postData);

            int responseCode = conn.getResponseCode();
            InputStream is;
            // Non-200 replies carry their body on the error stream, so the body is read from there
            // for the returned message.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String inputStr;
            StringBuilder responseBuilder = new StringBuilder();
            // readLine drops line breaks, so a multi-line reply is joined into one string before
            // the "ok" check.
            while ((inputStr = in.readLine()) != null) {
                responseBuilder.append(inputStr);
            }

            String response = responseBuilder.toString();
            String dbgStr = String.format("[responseCode] %d [echo] %s", responseCode, response);
            Common.DebugLog("sendWebToMail", dbgStr);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The check is a substring match, so any 200 body containing "ok" anywhere counts
                // as accepted.
                if (!response.toLowerCase().contains("ok")) {
                    return dbgStr;
                }
            } else {
                return dbgStr;
            }
        } catch (Exception e) {
            return String.format("[Exception] %s", e);
        }

        return "";
    }
}
