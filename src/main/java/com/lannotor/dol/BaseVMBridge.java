/*
 * Bridges Cordova JavaScript actions to a native engine reached through JNI methods, plus helpers
 * for diagnostic log upload and device activation info. execute maps each action name to a handler
 * and picks its thread: suspendVM runs on the UI thread, diagnostic start and act-info work run on
 * the Cordova thread pool, and the rest run on the calling thread. The static mHandler marks a
 * running engine: the initialize action creates it on a background HandlerThread, and suspendVM or
 * onDestroy close the engine and quit that looper. The diagnostic actions share logUploadManager,
 * whose file list is built before start uploads it. Activation info is fetched over HTTP, cached
 * as a file in the app directory on external storage, and read back from there.
 */
package com.lannotor.dol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.HandlerThread;

import com.lannotor.Autoland;
import com.lannotor.BaseTools;
import com.lannotor.Common;
import com.lannotor.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseVMBridge extends CordovaPlugin {
    protected CordovaActivity activity;
    protected String TAG = "BaseVMBridge";
    /**
     * Stays null unless assigned elsewhere; while null, initializeAction skips
     * JniMessageHelper.init.
     */
    protected XmlResourceParser xmlResource = null;
    /**
     * Nothing in this class sets it to true; the isUpdateChecked action only reports it.
     */
    protected boolean isUpdateChecked = false;
    protected int nVM = 0;
    protected final String isUpdateCheckedActionName = "isUpdateChecked";
    protected final String initializeActionName = "initialize";
    protected final String suspendVMActionName = "suspendVM";
    protected final String sendActionName = "send";
    protected final String checkAppUpdateActionName = "checkAppUpdate";
    protected final String getVehicleModemIDActionName = "getVehicleModemID";

    //iscan actions
    protected final String preDiagnosticReportActionName = "preDiagnosticReport";
    protected final String startDiagnosticReportActionName = "startDiagnosticReport";
    protected final String stopDiagnosticReportActionName = "stopDiagnosticReport";
    protected final String getActInfoActionName = "getActInfo";
    protected final String updateActInfoActionName = "updateActInfo";

    protected static final String ACT_INFO_FILENAME = "act_info";
    /**
     * Static, so every plugin instance shares it; getDeviceInfo fills it from sMCode, and
     * updateActInfoAction reads its act field for the query.
     */
    protected static DeviceInfo deviceInfo = new DeviceInfo();
    protected static final String gPairingCode = "5191";
    /**
     * getDeviceInfo needs this non-null and at least 8 characters long, or it throws.
     */
    protected static String sMCode = null;
    protected static String sAct = null;
    protected static final String QUERYINFO_URL = "http://query.vendor.example/api/query.php" ;

    LogUploadManager logUploadManager = null;

    public static final int APP_LINK_WEBSERVICE = 23301;

    /**
     * Static and shared across instances; non-null means the engine was initialized and its
     * message looper is still running.
     */
    static protected DolEventHandler mHandler = null;

    /**
     * Keeps the activity so later actions can reach the UI thread, cache directory and package
     * manager.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = (CordovaActivity) cordova.getActivity();
    }

    /**
     * Returns false only for an unknown action name. Every known action returns true at once, and
     * its result arrives later through cb.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext cb) throws JSONException {
        Common.DebugLog("BaseVMBridge", String.format("[execute] action: %s", action));
        // While the activity is finishing, the action is accepted but cb is never called.
        if (cordova.getActivity().isFinishing()) {
            return true;
        }

        if (sendActionName.equals(action)) {
            sendAction(args, cb);
        }
        else if (isUpdateCheckedActionName.equals(action)) {
            isUpdateCheckedAction(cb);
        }
        else if (initializeActionName.equals(action)) {
            initializeAction(args, cb);
        }
        else if (suspendVMActionName.equals(action)) {
            // suspendVM is handled on the UI thread, so execute returns before its callback fires.
            activity.runOnUiThread(() -> suspendVMAction(cb));
        }
        else if (checkAppUpdateActionName.equals(action)) {
            checkAppUpdateAction(cb);
        }
        else if (getVehicleModemIDActionName.equals(action)) {
            getVehicleModemIDAction(cb);
        }
        else if (preDiagnosticReportActionName.equals(action)) {
            preDiagnosticReportAction(cb);
        }
        else if (startDiagnosticReportActionName.equals(action)) {
            // The callback waits for the count returned by logUploadManager.start, so this work
            // stays off the WebView thread.
            cordova.getThreadPool().execute(() -> startDiagnosticReportAction(args, cb));
        }
        else if (stopDiagnosticReportActionName.equals(action)) {
            stopDiagnosticReportAction(cb);
        }
        else if (getActInfoActionName.equals(action)) {
            cordova.getThreadPool().execute(() -> getActInfoAction(cb));
        }
        else if (updateActInfoActionName.equals(action)) {
            cordova.getThreadPool().execute(() -> updateActInfoAction(cb));
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Same teardown as suspendVMAction. A failure in CloseDolEngine is ignored so the looper
        // is still quit and the handler cleared.
        if (mHandler != null) {
            try {
                CloseDolEngine();
            } catch (Exception ex) {
            }
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
        super.onDestroy();
    }

    public CordovaActivity getActivity() { return activity; }

    //========================== Callback action ==================================================
    protected void isUpdateCheckedAction(CallbackContext cb) {
        JSONObject retJSONObject;
        try {
            retJSONObject = new JSONObject();
            retJSONObject.put("isUpdateChecked", isUpdateChecked);
            cb.success(retJSONObject);
        }
        catch (JSONException ex) {
            // A JSON failure is still reported through success, with a text message as the
            // payload.
            cb.success("[isUpdateChecked] JSON ERROR!");
        }
    }

    protected void initializeAction(JSONArray args, CallbackContext cb) {
        try {
            // args[0] false skips all setup and just succeeds. When it is true, the directories
            // and InitDolEngine are redone on every call, but the handler thread is made only
            // once.
            if (args.getBoolean(0)) {
                if (mHandler == null) {
                    // InitContext and the handler come first; the temp and work directories are
                    // passed before InitDolEngine is called.
                    InitContext(activity);
                    HandlerThread thread = new HandlerThread(
                        "MessageThread");
                    thread.start();
                    mHandler = new DolEventHandler(thread.getLooper(), activity);
                    if (xmlResource != null) {
                        JniMessageHelper.init(mHandler,xmlResource);
                    }
                }
                File mFileTmp = activity.getCacheDir();
                File sdcard = Environment.getExternalStorageDirectory();
                // Creates the engine work directory and the app's pkg/data directory under
                // external storage.
                File mFileWork = BaseTools.createFreeDirectory(sdcard, Autoland.GetDolWorkDir());
                BaseTools.createFreeDirectory(sdcard, Autoland.GetAppDir() + "/pkg/data/");
                SetTempDir(mFileTmp.getAbsolutePath());
                SetWorkDir(mFileWork.getAbsolutePath());
                InitDolEngine();
                Common.DebugLog(TAG, "Start VM Thread");
            }
            cb.success();
        }
        catch (Exception ex) {
            // Also catches a missing or non-boolean args[0].
            cb.error(String.format("initializ_error: %s", ex.getMessage()));
        }
    }

    protected void suspendVMAction(CallbackContext cb) {
        try {
            if (mHandler != null) {
                try {
                    CloseDolEngine();
                }
                catch (Exception ex) {
                }
                mHandler.getLooper().quitSafely();
                mHandler = null;
            }
            cb.success();
        }
        catch (Exception ex) {
            cb.error(String.format("[suspendVM] Exception. %s", ex.getLocalizedMessage()));
        }
    }

    protected void sendAction(JSONArray args, CallbackContext cb) {
        try {
            // args holds [event code, JSON object]; the object goes to the engine as text and is
            // echoed back to the caller on success.
            int event = args.getInt(0);
            JSONObject jsonObj = args.getJSONObject(1);
            String strJSON = jsonObj.toString();
            Common.DebugLog(TAG, String.format("[toVM] %s", strJSON));
            Common.writeLog(String.format("[toVM] %s", strJSON));

            NotifyEventToVM(event, strJSON);
            cb.success(jsonObj);
        }
        catch (Exception ex) {
            cb.error(String.format("[sendAction] Exception. %s", ex.getLocalizedMessage()));
        }
    }

    protected void getVehicleModemIDAction(CallbackContext cb) {
        try {
            long lMCode = GetVehicleModemID();
            JSONObject retJSONObject = new JSONObject();
            // Long.toHexString drops leading zeros, and substring(1) then drops the first hex
            // digit: 0x1ABCDEF gives "1abcdef", which becomes "VMabcdef"; an ID of 0 gives just
            // "VM".
            retJSONObject.put("sn", String.format("VM%s", Long.toHexString(lMCode).substring(1)));
            cb.success(retJSONObject);
        } catch (JSONException ex) {
            cb.error("[getVehicleModemID] JSON ERROR!");
        }
    }

    /**
     * Also called with a null cb from startDiagnosticReportAction. The first call creates the
     * manager, and later calls clear its list and rescan both log directories.
     */
    protected void preDiagnosticReportAction(CallbackContext cb) {
        File sdcard = Environment.getExternalStorageDirectory();
        File mFileWork = new File(sdcard, Autoland.GetDolWorkDir());
        if (logUploadManager == null) {
            long lMCode = GetVehicleModemID();
            String mcode = Long.toHexString(lMCode);
            Common.DebugLog("preDiagnosticReportAction", String.format("mcode: %s", mcode));
            // Keeps the last 9 hex digits, so "123456789abc" becomes "456789abc". An ID with fewer
            // than 9 hex digits throws StringIndexOutOfBoundsException.
            mcode = mcode.substring(mcode.length() - 9);
            logUploadManager = new LogUploadManager(mcode);
        } else {
            logUploadManager.clearFiles();
        }
        logUploadManager.addFiles(new File(mFileWork, "LogCanDelete" + File.separator), true);
        logUploadManager.addFiles(new File(mFileWork, "LogNotDelete" + File.separator), false);
        Common.DebugLog("preDiagnosticReportAction", String.format("files size: %d", logUploadManager.getFiles().size()));

        if (cb != null) {
            // Reports how many files are queued for upload.
            cb.success(logUploadManager.getFiles().size());
        }
    }

    protected void startDiagnosticReportAction(JSONArray args, CallbackContext cb) {
        // The list is built here only if no manager exists yet; otherwise the list from the last
        // preDiagnosticReport is reused without a rescan.
        if (logUploadManager == null) {
            preDiagnosticReportAction(null);
        }

        // Optional args[0] sets the report status flag; a non-boolean value is ignored.
        if (args.length() > 0) {
            try {
                boolean enableStatus = args.getBoolean(0);
                logUploadManager.enableReportStatus(enableStatus);
            } catch (JSONException e) {}
        }

        int totalFileSize = logUploadManager.getFiles().size();
        // With no files, the call succeeds with 0 and no upload starts.
        if (totalFileSize == 0) {
            cb.success(0);
            return;
        }

        int totalSended = logUploadManager.start();
        // Example: with 5 files queued, start returning 5 gives success(5), while start returning
        // 3 gives error(2), the number of files not sent.
        if (totalSended >= totalFileSize) {
            cb.success(totalSended);
        } else {
            cb.error(totalFileSize - totalSended);
        }
    }

    protected void stopDiagnosticReportAction(CallbackContext cb) {
        // Succeeds whether or not an upload was running.
        if (logUploadManager != null && logUploadManager.isWorking()) {
            logUploadManager.stop();
        }

        cb.success();
    }

    //========================== Utility ==========================================================

    private void getActInfoAction(CallbackContext cb) {
        try {
            // Null means the app directory could not be created.
            File uiPath = getUiTempDir();
            if (uiPath == null) {
                cb.error("[getActInfo] IO error.");
                return;
            }
            String jsonStr = BaseTools.readTxtFile(uiPath.toString(), ACT_INFO_FILENAME);
            // A missing or unreadable cache file is reported with an empty error message.
            if (jsonStr == null) {
                cb.error("");
                return;
            }
            // A null result means the cached text could not be parsed.
            ActInfo oActInfo = ActInfo.Parse(jsonStr);
            if (oActInfo != null) {
                JSONObject retJSONObject = oActInfo.toJSON();
                cb.success(retJSONObject);
            } else {
                cb.error("[getActInfo] Wrong format.");
            }
        }catch (JSONException ex) {
            cb.error("[getActInfo] JSONException.");
        }catch (Exception ex) {
            cb.error(String.format("[getActInfo] %s", ex.getMessage()));
        }
    }

    private void updateActInfoAction(CallbackContext cb) {
        try {
            // The name parameter is deviceInfo.act, so getDeviceInfo must have filled it first.
            String sAPI = String.format("%s?name=%s", QUERYINFO_URL,deviceInfo.act);
            Common.DebugLog("updateActInfoAction", String.format("sAPI: %s", sAPI));
            URL url = new URL(sAPI);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setUseCaches( false );
            // 8000*2 gives a 16000 ms (16 s) limit for both connecting and reading.
            urlConnection.setConnectTimeout(8000*2);
            urlConnection.setReadTimeout(8000*2);
            urlConnection.setRequestMethod("GET");
            boolean success = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
            // On a non-200 status the error stream is read, so the server's body can be passed to
            // cb.error.
            InputStream r = success ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(r));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
            String strResp = total.toString();
            Common.DebugLog("updateActInfo", String.format("[url]%s [back:%d]%s[end]", url.toString(), success ? 1:0, strResp));
            if (!success) {
                cb.error(strResp);
            }
            else if (strResp.contains("error")) {
                // A 200 response whose body contains "error" goes to success with the plain string
                // "error", not to the error callback.
                cb.success("error");
            }
            else {
                ActInfo oActInfo = ActInfo.Parse(strResp);
                if (oActInfo != null) {
                    // The raw response is cached only after it parses, so getActInfoAction later
                    // reads valid content.
                    saveActInfo2File(strResp);
                    JSONObject retJSONObject = oActInfo.toJSON();
                    cb.success(retJSONObject);
                } else {
                    cb.error("error");
                }
            }
        } catch (IOException | JSONException ex) {
            // Network failures, timeouts and JSON errors all give the same "error" message.
            cb.error("error");
        }
    }

    protected void saveActInfo2File(String jsonStr) {
        try {
            File uiPath = getUiTempDir();
            File actInfoFile = new File(uiPath,ACT_INFO_FILENAME);
            // Tries createNewFile up to three times; an IOException it throws goes to the catch
            // block and is only logged.
            if (actInfoFile.exists() == false) {
                int try_count = 0;
                while (++try_count <= 3 && actInfoFile.createNewFile() == false){
                }
            }
            if (actInfoFile.exists()) {
                // The false argument applies these permissions to all users, not just the owner.
                actInfoFile.setReadable(true, false);
                actInfoFile.setWritable(true, false);
                actInfoFile.setExecutable(true, false);
            }
            // Overwrites any existing content, so the file holds only the latest response.
            FileWriter fw = new FileWriter(actInfoFile, false);
            fw.write(jsonStr);
            fw.close();
        } catch (Exception ex) {
            Common.DebugLog(TAG, String.format("[saveActInfo2File] Exception: %s", ex.toString()));
        }
    }

    /**
     * Returns -1 when there is no activity or package manager, or when the package is not
     * installed.
     */
    protected int getAppVersionCode(String pkg_name) {
        int versionCode = -1;
        if (activity == null) {
            return versionCode;
        }
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager != null) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(pkg_name, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        }
        return versionCode;
    }

    /**
     * Example: code "AB01123456" gives sn "01123456", and since characters 7 and 8 from the end
     * are "01", act is "DM00123456". Code "A1B2C3D4E5F6" gives sn "C3D4E5F6" and act "VMC3D4E5F6".
     */
    public static DeviceInfo getDeviceInfo() {
        deviceInfo.code = sMCode;
        int code_len = deviceInfo.code.length();
        deviceInfo.sn = deviceInfo.code.substring(code_len-8);
        deviceInfo.type = "iSCAN-e";
        String code78 = deviceInfo.code.substring(code_len-8,code_len-6);
        Common.DebugLog("getDeviceInfo", String.format("code78: %s", code78));
        if (code78.equals("01")) {
            deviceInfo.act = String.format("%s00%s","DM", deviceInfo.code.substring(code_len-6));
        } else {
            deviceInfo.act = String.format("%s%s","VM", deviceInfo.sn);
        }
        return deviceInfo;
    }

    /**
     * Creates the app directory if it is missing and applies permissions for all users either way.
     * Returns null only when mkdirs fails.
     */
    public static File getUiTempDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        File uiPath = new File(sdcard, Autoland.GetAppDir());
        boolean success = true;
        if (!uiPath.exists()) {
            success = uiPath.mkdirs();
        }
        uiPath.setReadable(true, false);
        uiPath.setWritable(true, false);
        uiPath.setExecutable(true, false);
        return (success ? uiPath:null);
    }

    /**
     * Each subclass supplies how the checkAppUpdate action is answered.
     */
    protected abstract void checkAppUpdateAction(CallbackContext cb);


    //========================== JNI For VM =======================================================
    public native void InitContext(Context context);
    /**
     * initializeAction calls InitContext, SetTempDir, SetWorkDir and then InitDolEngine;
     * CloseDolEngine is called from suspendVMAction and onDestroy.
     */
    public native void SetTempDir(String fileDir);
    public native void SetWorkDir(String fileDir);
    public native void InitDolEngine();
    public native void CloseDolEngine();

    //========================== Event From VM ====================================================
    public static native void DoVDolCoreEvent(int event);
    /**
     * sendAction passes the event code and the JSON text of the payload.
     */
    public native void NotifyEventToVM(int event, String eventValue);
    /**
     * Hex-formatted by getVehicleModemIDAction, and cut to its last 9 digits by
     * preDiagnosticReportAction.
     */
    public native long GetVehicleModemID();
}
