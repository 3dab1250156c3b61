/*
 * Cordova plugin that handles Bluetooth discovery, modem connection and download-manager setup
 * itself, and passes every other action to BaseVMBridge. initialize fetches the DownloadManager
 * singleton and the language XML. The machine code (sMCode) and nVM start empty and are filled on
 * first need by getVMInfo from the native GetVMConfig JSON. Connecting runs on Cordova's thread
 * pool, so setBTConnect's callback succeeds at once and the real result reaches JavaScript later
 * through Common.sendJavascript. onDestroy closes the LiteBT link and stops downloads before the
 * base cleanup runs.
 */
package com.lannotor.dol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;

import com.lannotor.Autoland;
import com.lannotor.Common;
import com.lannotor.EventMessageCmd;
import com.lannotor.doloff.R;
import com.lannotor.vehicleupdate.DownloadManager;

import java.io.File;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DolVMBridge extends BaseVMBridge {
    protected String TAG = "DolVMBridge";

    /**
     * Action names compared with the action string in execute; any name not matched there is
     * passed to BaseVMBridge.execute.
     */
    private final String startBTDiscoveryActionName = "startDiscovery";
    private final String stopBTDiscoveryActionName = "stopDiscovery";
    private final String setBTConnectActionName = "setBTConnect";
    private final String disconnectBTActionName = "disconnectBT";
    private final String getActInfoActionName = "getActInfo";
    private final String saveActInfoActionName = "saveActInfo";

    private final String initDownloadManagerActionName = "initDownloadManager";

    /**
     * Created on the first checkAppUpdate call and kept, and because it stays non-null later calls
     * never check again.
     */
    private UpdateManager updateManager = null;

    /**
     * Serial link used when a connection is requested without handing the MAC to the native layer;
     * DisconnectBT closes and clears it before a new one is made.
     */
    private LiteBT gLBT = null;
    private DownloadManager downloadManager = null;


    public DolVMBridge() {
        super();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Only fetched here; server, paths, machine code and nVM are given to it later in
        // initDownloadManagerAction.
        downloadManager = DownloadManager.getInstance();

        xmlResource = activity.getResources().getXml(R.xml.langtable);

        // Cleared so that checkAppUpdateAction and initDownloadManagerAction find an empty machine
        // code and call getVMInfo first.
        sMCode = "";
        nVM = 0;
        sAct = "";
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {

        final String logMsg = String.format("[Plugin] [action]%s [args]%s", action, args.toString());
        Common.DebugLog(TAG, logMsg);
        Common.writeLog(logMsg);

        if (startBTDiscoveryActionName.equals(action)) {
            startBTDiscoveryAction(callbackContext);
        }
        else if (stopBTDiscoveryActionName.equals(action)) {
            stopBTDiscoveryAction(callbackContext);
        }
        else if (setBTConnectActionName.equals(action)) {
            setBTConnectAction(args, callbackContext);
        }
        else if (disconnectBTActionName.equals(action)) {
            disconnectBTAction(args, callbackContext);
        }
        else if (initDownloadManagerActionName.equals(action)) {
            initDownloadManagerAction(callbackContext);
        }
        else {
            // Handled actions return true; for the rest, the base class's return value tells
            // Cordova whether the action exists.
            return super.execute(action, args, callbackContext);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // The manager's stopAllDownload runs only if initialize obtained it.
        DisconnectBT();

        if (downloadManager != null) {
            downloadManager.stopAllDownload(false);
        }

        super.onDestroy();
    }

    @Override
    protected void initializeAction(JSONArray args, CallbackContext callbackContext) {
        try {
            // The native side gets the external storage root before the base initialization; an
            // exception from either step is sent to JavaScript as an initializ_error message
            // instead of propagating.
            final String sDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            SetExternalDir(sDir);

            super.initializeAction(args, callbackContext);
        }
        catch (Exception e) {
            callbackContext.error(String.format("initializ_error: %s", e.toString()));
        }
    }

    @Override
    protected void sendAction(JSONArray args, CallbackContext callbackContext) {
        try {
            // args[0] is the event command and args[1] the payload object, which is echoed back
            // through success once dispatched; a malformed args array ends in
            // send_error_in_plugin.
            final int cmd = args.getInt(0);
            JSONObject jobj = args.getJSONObject(1);
            final String jsonStr = jobj.toString();
            Common.DebugLog(TAG, "[toVM] " + jsonStr);
            Common.writeLog("[toVM] " + jsonStr);

            switch (cmd) {
                case EventMessageCmd.myUI_LOGIN: {
                    // Login is the only command run on a pool thread, so its success callback
                    // fires before NotifyEventToVM finishes; the other commands run on the calling
                    // thread.
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            NotifyEventToVM(cmd, jsonStr);
                        }
                    });
                }
                break;

                case EventMessageCmd.myUI_GET_PACKAGE_DOWNLOAD_LIST: {
                    downloadManager.getPackageListFromServer(true);
                }
                break;

                case EventMessageCmd.myUI_PACKAGE_COMMAND:
                {
                    try {
                        // para1 and para2 are required, and a missing one fails only this command;
                        // para3 is optional, so vt stays 0 when it is absent.
                        int packCmd = jobj.getInt("para1");
                        int pkgID = jobj.getInt("para2");
                        int lang = 0;
                        long ver = 0L;
                        int vt = 0;
                        if (jobj.has("para3")) {
                            vt = jobj.getInt("para3");
                        }

                        // lang and ver stay 0 unless the native reply has ver, and lang is read
                        // only then, so a reply with ver but no lang reports send_error_in_plugin.
                        // lang is cast to short, so 70000 would arrive as 4464.
                        JSONObject jRet = new JSONObject(GetVehicldeInfo(packCmd, vt));
                        if (jRet.has("ver")) {
                            ver = jRet.getLong("ver");
                            lang = jRet.getInt("lang");
                        }

                        downloadManager.packageCommand(packCmd, pkgID, (short)lang, ver, vt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("send_error_in_plugin");
                        return;
                    }
                }
                break;

                default: {
                    NotifyEventToVM(cmd, jsonStr);
                }
                break;
            }

            callbackContext.success(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("send_error_in_plugin");
        }
    }

    private void startBTDiscoveryAction(CallbackContext callbackContext) {
        Intent mIntent = new Intent(activity, serviceDiscovery.class);
        activity.startService(mIntent);
        callbackContext.success();
    }

    private void stopBTDiscoveryAction(CallbackContext callbackContext) {
        activity.stopService(new Intent(activity, serviceDiscovery.class));
        callbackContext.success();
    }

    private void setBTConnectAction(JSONArray args, CallbackContext callbackContext) {
        try {
            // The MAC is upper-cased because getRemoteDevice rejects lowercase hex. args[1]
            // chooses the native link (true) or a LiteBT link (false).
            String sMac = args.getString(0);
            sMac = sMac.toUpperCase();
            boolean bSetDolBT = args.getBoolean(1);
            ConnectVehicleModem(sMac, bSetDolBT);

            callbackContext.success();
        }
        catch (JSONException e) {
            callbackContext.error("Error: JSONException.");
        }
    }

    private void disconnectBTAction(JSONArray args, CallbackContext callbackContext) {
        DisconnectBT();
        callbackContext.success();
    }

    @Override
    protected void checkAppUpdateAction(CallbackContext callbackContext) {
        // Loads the machine code on first need; the update check itself runs at most once per
        // bridge because updateManager is kept.
        if (sMCode == null || sMCode.isEmpty()) {
            getVMInfo();
        }

        if (updateManager == null) {
            updateManager = new UpdateManager(activity);
            updateManager.checkUpdateInfo();
            isUpdateChecked = true;
        }

        callbackContext.success();
    }

    /**
     * Parses GetVMConfig: mcode is trimmed and vm read as an integer, but a non-empty vmstr
     * replaces it, e.g. vm 3 with vmstr "12" gives nVM 12. A missing key stops parsing there and
     * only logs, so later fields and getDeviceInfo are skipped.
     */
    private void getVMInfo() {
        try {
            String jsonStr = GetVMConfig();
            JSONObject jsonObject = new JSONObject(jsonStr);

            Common.DebugLog("getVMInfo", jsonStr);
            sMCode = jsonObject.getString("mcode").trim();

            nVM = jsonObject.getInt("vm");
            String vmStr = jsonObject.getString("vmstr");
            if (! vmStr.isEmpty()) {
                nVM = Integer.parseInt(vmStr);
            }

            getDeviceInfo();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initDownloadManagerAction(CallbackContext callbackContext) {
        // Builds <external storage>/<app dir>/pkg/data and pkg/tmp. Each mkdirs is tried at most
        // three times and stops at the first success; only the top folder's existence decides
        // between success and error.
        File file = new File(Environment.getExternalStorageDirectory(), Autoland.GetAppDir());
        if (sMCode == null || sMCode.isEmpty()) {
            getVMInfo();
        }

        if (!file.exists()) {
            for (int failCount = 1; ! file.mkdirs() && failCount < 3; failCount++) {}
        }

        if (file.exists()){
            File dataFolder = new File(file, "pkg/data/");
            if (!dataFolder.exists()) {
                for (int failCount = 1; ! dataFolder.mkdirs() && failCount < 3; failCount++) {}
            }

            if (dataFolder.exists()){
                dataFolder.setReadable(true, false);
                dataFolder.setWritable(true, false);
                dataFolder.setExecutable(true, false);
            }

            File tmpFolder = new File(file, "pkg/tmp/");
            if (! tmpFolder.exists()) {
                for (int failCount = 1; ! tmpFolder.mkdirs() && failCount < 3; failCount++) {}
            }

            if (tmpFolder.exists()) {
                tmpFolder.setReadable(true, false);
                tmpFolder.setWritable(true, false);
                tmpFolder.setExecutable(true, false);
            }

            final String url = "https://api-server.example";
            // The tmp folder path ends with a separator, e.g. ".../pkg/tmp/", so the download
            // manager can append file names directly.
            final String strPath = String.format("%s%s", tmpFolder.getAbsolutePath(), File.separator);

            // If getVMInfo failed, sMCode and nVM are still the empty string and 0 from
            // initialize.
            downloadManager.initialize(this, sMCode, url, strPath, nVM);

            try {
                // These defaults are process-wide: every HttpsURLConnection opened after this
                // point uses them, not only the download manager's. A failure here is only logged,
                // and success is still reported.
                SSLContext sc  = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{new MyTrustManager()}, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());

            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }

            callbackContext.success();
        }
        else {
            callbackContext.error("initDownloadManager error");
        }
    }

    /**
     * On a pool thread: pairs the device if it has no bond, then connects either through the
     * native layer or a new LiteBT. It posts CONNECT_BT_STATUS with para1 1 only when both pairing
     * and connecting succeed, otherwise 0.
     */
    private void ConnectVehicleModem(String BTMac, boolean setDolBT) {

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject jRet = new JSONObject();
                // The timeout counts from here, so the time pair() takes counts toward it.
                long startTime = System.currentTimeMillis();
                BluetoothDevice mDevicePair = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BTMac);

                boolean bPair = true;
                if (mDevicePair.getBondState() == BluetoothDevice.BOND_NONE) {
                    AutoPairing mAutoPairing = new AutoPairing(activity);
                    mAutoPairing.init(gPairingCode);
                    mAutoPairing.pair(mDevicePair);
                    //循环判断是否配对完成，超过60s退出
                    while (mDevicePair.getBondState() != BluetoothDevice.BOND_BONDED) {
                        long curTime = System.currentTimeMillis();
                        if (curTime - startTime > 60000) {
                            bPair = false;
                            break; //超时退出
                        }

                        try {
                            //每隔1s检测一次配对状态
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Runs whether pairing finished or timed out.
                    mAutoPairing.unInit();
                }

                boolean bConn = false;
                if (bPair) {
                    if (setDolBT) {
                        // The native path keeps no LiteBT. The other path closes any existing link
                        // before opening a new one.
                        bConn = SetVehicleModemBTMac(BTMac);
                    }
                    else {
                        DisconnectBT();
                        gLBT = new LiteBT(BTMac);
                        bConn = gLBT.connect();
                    }
                }
                else {
                    bConn = false;
                }

                try {
                    jRet.put("cmd", serviceDiscovery.CONNECT_BT_STATUS);
                    jRet.put("para1", (bPair && bConn) ? 1 : 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Common.sendJavascript(jRet);
            }
        });
    }

    /**
     * Used by onDestroy, disconnectBT and the connect path; clearing gLBT makes a second call do
     * nothing.
     */
    private void DisconnectBT() {
        if (gLBT != null) {
            gLBT.disconnect();
            gLBT = null;
        }
    }

    /**
     * Provided by the libraries loaded in the static block, which runs when the class is
     * initialized, before any of these can be called.
     */
    public native void SetExternalDir(String sFullPath);
    public native String GetVMConfig();
    public native String SetStatus(String sJSON);
    public native String SetStatus2(int args, String sJSON);
    public native String GetVehicldeInfo(int packCmd, int vt);
    public native boolean ParseXMLData(String cpuID, String xFullPath);
    public native boolean SetVehicleModemBTMac(String sMac);

    static {
        // If any of these libraries cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("crystax");
        System.loadLibrary("tinyxml");
        System.loadLibrary("bzip2");
        System.loadLibrary("iscane_offline");
    }
}
