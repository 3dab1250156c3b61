/*
 * A Cordova plugin that gives the web UI native Android services. It covers debug and file
 * logging, the UI config file and an in-memory key-value store, the language table and app info,
 * Bluetooth and Wi-Fi control and scanning, launching apps and settings screens, package and
 * process lists, and screenshots. execute maps each action name to a private handler and runs it
 * on Cordova's thread pool, on the UI thread, or inline. Native events reach JavaScript through
 * the static vmCallbackContext, which setVMCallback keeps open. wifiCallbackContext is shared by
 * the Wi-Fi enable and scan handlers, and freeResource drops all callbacks and receivers.
 * initialize must run before any action, because it sets activity and fills langTable.
 */
package com.lannotor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lannotor.doloff.R;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static members (the log switches, vmCallbackContext, langTable) are shared by every instance and
 * by the static helpers other classes call. The callbacks, receivers and key-value store are held
 * per instance.
 */
public class Common extends CordovaPlugin {

    public static final String TAG = "Common";
    public static final String UI_CONFIG_ONCHANGE = "UI_CONFIG_ONCHANGED";
    /**
     * Bucket count passed to WifiManager.calculateSignalLevel by both getNetworkInfo and the scan
     * receiver, so both report levels on the same scale.
     */
    public static final int WIFI_SIGNAL_LEVEL_MAX = 5;

    /**
     * Gates DebugLog output to logcat; static booleans start false, so nothing is logged until
     * enableDebugLog(true) is called.
     */
    private static boolean gDebugLogEnabled;
    /**
     * Gates the file logs written by writeLog and writeUILogAction; set from JavaScript through
     * enableLogAction, false until then.
     */
    private static boolean gLogEnabled;
    /**
     * Long-lived channel to JavaScript, installed by setVMCallbackAction and cleared by
     * freeResource; sendJavascript drops messages while it is null, and evtReceiver reads it at
     * delivery time.
     */
    private static CallbackContext vmCallbackContext;
    private CordovaInterface cordova;
    private CordovaActivity activity;
    private WebView webView;
    /**
     * Map from string id to text parsed from R.xml.langtable in initialize; static so
     * getLangTxtById works without an instance, and null if parsing could not start.
     */
    protected static HashMap<String, String> langTable;
    /**
     * Set from the first argument of startWIFIScan; when true the scan receiver keeps only SSIDs
     * containing "gen3ap" in any letter case, and a scan call without a valid boolean keeps the
     * previous value.
     */
    private boolean gOnlyGEN3Ap;
    /**
     * Memory-only store behind saveKeyValue and getKeyValue; it lives as long as this plugin
     * instance, and resetKeyValueAction swaps in a fresh empty object.
     */
    private JSONObject tempKeyValue;

    // Action Names
    private final String setVMCallbackActionName = "setVMCallback";
    private final String setViewStyleActionName = "setViewStyle";
    private final String freeSrcActionName = "freeSrc";
    private final String getLangTableActionName = "getLangTable";
    private final String getAppInfoActionName = "getAppInfo";
    private final String openUriPDFActionName = "openUriPDF";
    private final String readConfigActionName = "readConfig";
    private final String saveConfigActionName = "saveConfig";
    private final String resetConfigActionName = "resetConfig";
    private final String saveKeyValueActionName = "saveKeyValue";
    private final String getKeyValueActionName = "getKeyValue";
    private final String resetKeyValueActionName = "resetKeyValue";
    private final String enableLogActionName = "enableLog";
    private final String writeUILogActionName = "writeUILog";
    private final String debugLogActionName = "debugLog";
    private final String destroyAppActionName = "destroyApp";
    private final String deleteUIFilesActionName = "deleteUIFiles";
    private final String checkBTEnabledActionName = "checkBTEnabled";
    private final String checkWIFIEnabledActionName = "checkWIFIEnabled";
    private final String connectWIFIActionName = "connectWIFI";
    private final String getNetworkInfoActionName = "getNetworkInfo";
    private final String startWIFIScanActionName = "startWIFIScan";
    private final String stopWIFIScanActionName = "stopWIFIScan";
    private final String pickWIFIDialogActionName = "pickWIFIDialog";
    private final String launchAppActionName = "launchApp";
    private final String intentActionName = "intent";
    private final String getPackagesActionName = "getPackages";
    private final String getRunningAppsActionName = "getRunningApps";
    private final String playSoundActionName = "playSound";
    private final String checkSshotDirActionName = "checkSshotDir";
    private final String clearSshotDirActionName = "clearSshotDir";
    private final String takeSshotActionName = "takeSshot";

    // Event
    private BroadcastReceiver evtReceiver = null;
    /**
     * Pending Bluetooth request; the Bluetooth branch of evtReceiver answers it on STATE_ON or
     * STATE_OFF and then clears it, so it is answered at most once.
     */
    private CallbackContext btCallbackContext = null;
    /**
     * Scan-results receiver; startWIFIScan unregisters the previous one before registering a new
     * one, so at most one is registered at a time.
     */
    private BroadcastReceiver wifiReceiver = null;
    /**
     * Pending Wi-Fi request, answered either by the scan receiver with a result list or by
     * evtReceiver's Wi-Fi state branch; whichever answers it sets it back to null.
     */
    private CallbackContext wifiCallbackContext = null;
    /**
     * Fetched lazily on the first playSound call and then reused.
     */
    private AudioManager audioManager = null;

    /**
     * Cordova creates the plugin before initialize, so activity stays null and the key-value store
     * starts empty until then.
     */
    public Common() {
        activity = null;
        gOnlyGEN3Ap = false;
        tempKeyValue = new JSONObject();
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        try {
            // If either cast fails, webView is left null, which setViewStyleAction checks before
            // touching the view.
            activity = (CordovaActivity)cordova.getActivity();
            this.webView = (WebView)webView.getEngine().getView();
        } catch (ClassCastException e) {
            this.webView = null;
        }
        // Parsed again on every initialize, replacing the shared static table for all users of
        // getLangTxtById.
        langTable = parseLangTable(activity.getResources().getXml(R.xml.langtable));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyAppAction();
        activity = null;
        cordova = null;
        webView = null;
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // While the activity is finishing, every action is reported as handled but no callback is
        // answered, so such JavaScript calls get no reply.
        if(this.cordova.getActivity().isFinishing()) {
            return true;
        } else if (playSoundActionName.equals(action)) {
            // Actions that do I/O, query the package manager or start activities go to Cordova's
            // thread pool, and their callbacks are answered from that pool thread; actions without
            // a wrapper run on the thread that called execute.
            this.cordova.getThreadPool().execute(() -> playSoundAction(args, callbackContext));
        } else if (writeUILogActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> writeUILogAction(args, callbackContext));
        } else if (debugLogActionName.equals(action)) {
            debugLogAction(args, callbackContext);
        } else if (enableLogActionName.equals(action)) {
            enableLogAction(args, callbackContext);
        } else if (readConfigActionName.equals(action)) {
            // Config reading is posted to the UI thread; the callback is answered there once
            // ConfigManager returns.
            activity.runOnUiThread(() -> readConfigAction(callbackContext));
        } else if (saveConfigActionName.equals(action)) {
            saveConfigAction(args, callbackContext);
        } else if (resetConfigActionName.equals(action)) {
            resetConfigAction(callbackContext);
        } else if (saveKeyValueActionName.equals(action)) {
            saveKeyValueAction(args, callbackContext);
        } else if (getKeyValueActionName.equals(action)) {
            getKeyValueAction(args, callbackContext);
        } else if (resetKeyValueActionName.equals(action)) {
            resetKeyValueAction(callbackContext);
        } else if (getLangTableActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> getLangTableAction(callbackContext));
        } else if (getAppInfoActionName.equals(action)) {
            getAppInfoAction(callbackContext);
        } else if (openUriPDFActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> openUriPDFAction(args, callbackContext));
        } else if (destroyAppActionName.equals(action)) {
            // The app is finished without answering the callback, although true is still returned
            // below.
            destroyAppAction();
        } else if (setVMCallbackActionName.equals(action)) {
            setVMCallbackAction(callbackContext);
        } else if (setViewStyleActionName.equals(action)) {
            setViewStyleAction(callbackContext);
        } else if (freeSrcActionName.equals(action)) {
            freeSrcAction(callbackContext);
        } else if (deleteUIFilesActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> deleteUIFilesAction(callbackContext));
        } else if (checkBTEnabledActionName.equals(action)) {
            checkBTEnabledAction(callbackContext);
        } else if (checkWIFIEnabledActionName.equals(action)) {
            checkWIFIEnabledAction(callbackContext);
        } else if (connectWIFIActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> connectWIFIAction(args, callbackContext));
        } else if (getNetworkInfoActionName.equals(action)) {
            getNetworkInfoAction(callbackContext);
        } else if (startWIFIScanActionName.equals(action)) {
            startWIFIScanAction(args, callbackContext);
        } else if (stopWIFIScanActionName.equals(action)) {
            stopWIFIScan(callbackContext);
        } else if (pickWIFIDialogActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> pickWIFIDialogAction(callbackContext));
        } else if (launchAppActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> launchAppAction(args, callbackContext));
        } else if (intentActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> intentAction(args, callbackContext));
        } else if (getPackagesActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> getPackagesAction(callbackContext));
        } else if (getRunningAppsActionName.equals(action)) {
            this.cordova.getThreadPool().execute(() -> getRunningAppsAction(args, callbackContext));
        } else if (checkSshotDirActionName.equals(action)) {
            checkSshotDirAction(callbackContext);
        } else if (clearSshotDirActionName.equals(action)) {
            clearSshotDirAction(callbackContext);
        } else if (takeSshotActionName.equals(action)) {
            // the view's drawing cache is read on the UI thread
            activity.runOnUiThread(() -> takeSshotAction(callbackContext));
        } else {
            // Returning false makes Cordova report an invalid action to the JavaScript caller.
            return false;
        }
        return true;
    }

    public static void enableLog(boolean enable) {
        gLogEnabled = enable;
    }

    public static boolean isDebugLogEnabled() {
        return gDebugLogEnabled;
    }

    public static void enableDebugLog(boolean enable) {
        gDebugLogEnabled = enable;
    }

    /**
     * Messages are dropped, not buffered, while debug logging is off.
     */
    public static void DebugLog(String tag, String message) {
        if (gDebugLogEnabled) {
            Log.d(tag, message);
        }
    }

    /**
     * Goes to one file per day whose name carries the date from getNowTimeString("yyyyMMdd"), in
     * the directory Autoland.GetLogDir returns; it writes nothing unless gLogEnabled is set.
     */
    public static void writeLog(String message) {
        if (gLogEnabled)  {
            String path = Autoland.GetLogDir();
            String fileName = String.format("%s_%s.txt", Autoland.APP_TAG, BaseTools.getNowTimeString("yyyyMMdd"));
            BaseTools.writeLog(path, fileName, message, true);
        }
    }

    /**
     * keepCallback true leaves the JavaScript success handler registered, so the same callback can
     * carry any number of events. Each sent message is also written to the debug and file logs.
     * With no channel, the message is lost and only a debug line is written.
     */
    public static void sendJavascript(final JSONObject json) {
        if(vmCallbackContext != null && json != null) {
            PluginResult data = new PluginResult(PluginResult.Status.OK, json);
            data.setKeepCallback(true);
            vmCallbackContext.sendPluginResult(data);
            DebugLog(TAG, "[toJS] " + json.toString());
            writeLog("[toJS] " + json.toString());
        }
        else {
            DebugLog(TAG, "[sendJavascript] gCallbackContext is null!");
        }
    }

    /**
     * A string that is not valid JSON is dropped with a debug line, not sent.
     */
    public static void sendJavascript(final String jsonStr) {
        try {
            sendJavascript(new JSONObject(jsonStr));
        } catch (JSONException e) {
            DebugLog(TAG, "[sendJavascript] JSONException - " + e.toString());
        }
    }

    /**
     * Returns an empty string instead of null when the table is missing or the id is unknown, so
     * callers can concatenate the result directly.
     */
    public static String getLangTxtById(String id) {
        return (langTable != null && langTable.containsKey(id)) ? langTable.get(id) : "";
    }

    /**
     * Hands out the shared map itself, so changes by a caller are seen by every other user.
     */
    public static HashMap<String, String> getLangTable() {
        return langTable;
    }

    /**
     * Only index 1 plays a sound (the key click); any other integer is accepted and succeeds
     * silently, while a missing or non-numeric argument is reported as an error.
     */
    private void playSoundAction(JSONArray args, CallbackContext callbackContext) {
        if (audioManager == null) {
            audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        }
        try {
            int index = args.getInt(0);
            if (index == 1) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(String.format("[playSoundAction] Exception: %s", e.getMessage()));
        }
    }

    /**
     * args[0] goes through JSONArray.getBoolean, which accepts a JSON boolean or the strings
     * "true"/"false" in any case.
     */
    private void enableLogAction(JSONArray args, CallbackContext callbackContext) {
        try {
            Common.enableLog(args.getBoolean(0));
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error("[enableLogAction] JSONException");
        }
    }

    /**
     * UI messages go to a separate daily file with "_UI_" in its name. The callback succeeds
     * whether or not logging is on, so JavaScript cannot tell if anything was written.
     */
    private void writeUILogAction(JSONArray args, CallbackContext callbackContext) {
        try {
            String data = args.getString(0);
            if (gLogEnabled)  {
                String path = Autoland.GetLogDir();
                String filename = String.format("%s_UI_%s.txt", Autoland.APP_TAG, BaseTools.getNowTimeString("yyyyMMdd"));
                BaseTools.writeLog(path, filename, data, false);
            }
            callbackContext.success();
        } catch (JSONException ignored) {
        }
    }

    /**
     * args[0] is the log tag and args[1] the message; success is returned even when debug logging
     * is off and nothing reaches logcat.
     */
    private void debugLogAction(JSONArray args, CallbackContext callbackContext) {
        try {
            final String tag = args.getString(0);
            final String message = args.getString(1);
            DebugLog(tag, message);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error("[debugLogAction] JSONException. " + e.toString());
        }
    }

    /**
     * Each config action builds a fresh ConfigManager over the same directory, file and default,
     * so nothing is cached between calls and every action works on what is on storage.
     */
    private void saveConfigAction(final JSONArray args, final CallbackContext callbackContext) {
        try {
            JSONObject config = args.getJSONObject(0);
            ConfigManager cfg = new ConfigManager(Autoland.AutolandDir,
                    Autoland.UIConfigFile, Autoland.UIConfigDefault);
            cfg.save(activity, config);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void readConfigAction(final CallbackContext callbackContext) {
        try {
            ConfigManager cfg = new ConfigManager(Autoland.AutolandDir,
                    Autoland.UIConfigFile, Autoland.UIConfigDefault);
            // Whatever ConfigManager.read returns is passed straight to success; any exception
            // turns into an error string prefixed with read_error.
            callbackContext.success(cfg.read());
        } catch (Exception e) {
            callbackContext.error(String.format("read_error: %s", e.toString()));
        }
    }

    private void resetConfigAction(final CallbackContext callbackContext) {
        try {
            ConfigManager cfg = new ConfigManager(Autoland.AutolandDir,
                    Autoland.UIConfigFile, Autoland.UIConfigDefault);
            cfg.reset(activity);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(String.format("reset_error: %s", e.toString()));
        }
    }

    /**
     * The value may be any JSON type. Saving an existing key overwrites it, and fewer than two
     * arguments is an error.
     */
    private void saveKeyValueAction(final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (args.length() >= 2) {
                String key = args.getString(0);
                Object value = args.get(1);
                tempKeyValue.put(key, value);
                callbackContext.success();
            }
            else {
                callbackContext.error("Arguments error! Args[0]: key, Args[1]: value.");
            }
        } catch (Exception e) {
            callbackContext.error(String.format("[saveKeyValue] Exception.\n%s", e.toString()));
        }
    }

    /**
     * A found key returns an object holding just that pair, e.g. after saving ("lang","en") a get
     * of "lang" yields {"lang":"en"}. A missing key still succeeds but with a plain message
     * string, so the caller must check the result type.
     */
    private void getKeyValueAction(final JSONArray args, final CallbackContext callbackContext) {
        try {
            String key = args.getString(0);
            if (tempKeyValue.has(key)) {
                JSONObject json = new JSONObject();
                json.put(key, tempKeyValue.get(key));
                callbackContext.success(json);
            }
            else {
                callbackContext.success(String.format("The key [%s] is not found.", key));
            }
        } catch (Exception e) {
            callbackContext.error(String.format("[getKeyValue] Exception.\n%s", e.toString()));
        }
    }

    /**
     * A new object replaces the old one instead of clearing it.
     */
    private void resetKeyValueAction(final CallbackContext callbackContext) {
        tempKeyValue = new JSONObject();
        callbackContext.success();
    }

    /**
     * Sends a JSONObject copy of the table, or an empty object when no table was parsed, so
     * JavaScript always gets an object.
     */
    private void getLangTableAction(final CallbackContext callbackContext) {
        callbackContext.success(langTable != null ? new JSONObject(langTable) : new JSONObject());
    }

    private void getAppInfoAction(final CallbackContext callbackContext) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            ApplicationInfo ai = pm.getApplicationInfo(pi.packageName, 0);
            Configuration configuration = activity.getResources().getConfiguration();
            String versionName = pi.versionName;
            // The text "Beta" in the version name is swapped for langtable entry "40", which is
            // empty when that entry is missing.
            if(versionName.indexOf("Beta") != -1){
                versionName = versionName.replaceAll("Beta", getLangTxtById("40"));
            }
            JSONObject result = new JSONObject();
            result.put("buildVerSdk", Build.VERSION.SDK_INT);
            result.put("packageName", pi.packageName);
            result.put("versionCode", pi.versionCode);
            result.put("versionName", versionName);
            result.put("isSystemApp", ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1)
                    || ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1));
            // Only the language part of the default locale is reported, lowercased, e.g. "en" for
            // an English locale.
            result.put("locale", Locale.getDefault().getLanguage().toLowerCase());
            result.put("fontScale", configuration.fontScale);
            String url = Config.getStartUrl();
            // Keeps what follows the last slash of Cordova's start URL, e.g. ".../www/index.html"
            // gives "index.html"; with no slash, lastIndexOf returns -1 and the whole URL is kept.
            result.put("startUri", url.substring(url.lastIndexOf("/") + 1));

            callbackContext.success(result);
        } catch (Exception ignored) {
            // Any failure building the info is reported with an empty error message.
            callbackContext.error("");
        }
    }

    /**
     * args[0] is parsed as a URI and handed to BaseTools.viewFileFromUri together with the
     * activity.
     */
    private void openUriPDFAction(final JSONArray args, final CallbackContext callbackContext) {
        try {
            Uri uri = Uri.parse(args.getString(0));
            BaseTools.viewFileFromUri(uri, activity);
            callbackContext.success();
        } catch (JSONException e) {
            callbackContext.error(e.toString());
        }
    }

    /**
     * Receivers are unregistered before finish, while the activity still exists; finish is skipped
     * if onDestroy has already cleared activity.
     */
    private void destroyAppAction() {
        freeResource();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The previous channel, if any, is closed with NO_RESULT and keepCallback false so JavaScript
     * releases it. The new one gets NO_RESULT with keepCallback true, which keeps it open for
     * sendJavascript. The same PluginResult object is sent twice with its keep flag changed in
     * between.
     */
    private void setVMCallbackAction(CallbackContext callbackContext) {
        PluginResult data = new PluginResult(PluginResult.Status.NO_RESULT);
        if (vmCallbackContext != null) {
            data.setKeepCallback(false);
            vmCallbackContext.sendPluginResult(data);
        }

        vmCallbackContext = callbackContext;
        data.setKeepCallback(true);
        vmCallbackContext.sendPluginResult(data);

        // Register Bluetooth event
        if (evtReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            evtReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The static field is read when each broadcast arrives, so events always go to
                    // the channel current at that moment.
                    boolean hasCallback = vmCallbackContext != null;
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // Every Bluetooth state is forwarded to JavaScript as a BT_STATE message,
                        // and ERROR is sent when the broadcast carries no state extra.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (hasCallback) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("cmd", EventMessageCmd.BT_STATE);
                                obj.put("state", state);
                                sendJavascript(obj);
                            } catch (Exception ignored) {}
                        }
                        // Only the final ON and OFF states settle a pending Bluetooth request;
                        // transitional states leave it waiting.
                        switch (state) {
                            case BluetoothAdapter.STATE_ON:
                                if (btCallbackContext != null) {
                                    DebugLog(TAG, "[checkBTEnabledAction] BluetoothAdapter.STATE_ON");
                                    btCallbackContext.success();
                                    btCallbackContext = null;
                                }
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                if (btCallbackContext != null) {
                                    DebugLog(TAG, "[checkBTEnabledAction] BluetoothAdapter.STATE_OFF");
                                    Resources resources = activity.getResources();
                                    String msg = resources.getString(R.string.bt_fail);
                                    btCallbackContext.error(msg);
                                    btCallbackContext = null;
                                }
                                break;
                        }
                    } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) && wifiCallbackContext != null) {
                        // answers the callback that checkWIFIEnabled parked while Wi-Fi turns on
                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                        if (state == WifiManager.WIFI_STATE_ENABLED) {
                            wifiCallbackContext.success();
                            wifiCallbackContext = null;
                        } else if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_UNKNOWN) {
                            wifiCallbackContext.error(activity.getResources().getString(R.string.wifi_fail));
                            wifiCallbackContext = null;
                        }
                    }
                }
            };
            activity.registerReceiver(evtReceiver, filter);
        }
    }

    /**
     * Shows a permanent vertical scrollbar overlaid on the content and hides the horizontal one;
     * it fails only when initialize could not obtain a WebView.
     */
    private void setViewStyleAction(CallbackContext callbackContext) {
        if (webView != null) {
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
            callbackContext.success();
        } else {
            callbackContext.error("[setViewStyle] error!");
        }
    }

    /**
     * Drops every callback and receiver without finishing the activity, so JavaScript must call
     * setVMCallback again to get events.
     */
    private void freeSrcAction(CallbackContext callbackContext) {
        freeResource();
        callbackContext.success();
    }

    /**
     * Removes the whole Autoland directory under external storage recursively; a directory that
     * does not exist still counts as success.
     */
    private void deleteUIFilesAction(CallbackContext callbackContext) {
        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File dir = new File(sdcard, Autoland.AutolandDir);
            if (dir.exists()) {
                BaseTools.DeleteRecursive(dir);
            }
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(String.format("[deleteUIFiles] Exception. %s", e.getMessage()));
        }
    }

    /**
     * With no Bluetooth adapter the request fails with the bt_lack string. When Bluetooth is off,
     * the enable request is made and success is sent at once, without waiting for the adapter to
     * turn on.
     */
    private void checkBTEnabledAction(CallbackContext callbackContext) {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                DebugLog(TAG, "[checkBTEnabledAction] Bluetooth is enabled.");
                callbackContext.success();
            } else {
                mBluetoothAdapter.enable();
                callbackContext.success();
            }
        } else {
            callbackContext.error(activity.getResources().getString(R.string.bt_lack));
        }
    }

    private void checkWIFIEnabledAction(CallbackContext callbackContext) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            callbackContext.success();
            DebugLog(TAG,"[checkWIFIEnabledAction] WIFI is enabled.");
        } else {
            // The callback is held open with NO_RESULT and parked in wifiCallbackContext, the same
            // field startWIFIScan uses, until the Wi-Fi state receiver of setVMCallback answers it.
            // A scan started meanwhile replaces it.
            wifiCallbackContext = callbackContext;
            PluginResult data = new PluginResult(PluginResult.Status.NO_RESULT);
            data.setKeepCallback(true);
            callbackContext.sendPluginResult(data);
            // The answer arrives only through evtReceiver, so setVMCallback must have run first
            // for this callback to be settled.
            wifi.setWifiEnabled(true);
            DebugLog(TAG,"[checkWIFIEnabledAction] Enable WIFI ....");
        }
    }

    /**
     * Arguments: args[0] SSID, args[1] security mode (0 open, 1 WEP, 2 or any other value WPA
     * pre-shared key), args[2] key. The SSID and key are passed through
     * BaseTools.convertToQuotedString. This gives the SSID the form it is compared in against
     * WifiInfo.getSSID and the stored configurations.
     */
    private void connectWIFIAction(JSONArray args, CallbackContext callbackContext) {
        try {
            String SSID = args.getString(0);
            int signalMode = args.getInt(1);
            String key = args.getString(2);
            String msg = "";

            SSID = BaseTools.convertToQuotedString(SSID);
            key = BaseTools.convertToQuotedString(key);
            WifiInfo curWifiInfo = getCurWifiInfo();
            // Already connected to the requested SSID: success is returned with no disconnect or
            // reconnect.
            if(curWifiInfo != null && SSID != null && SSID.equals(curWifiInfo.getSSID())) {
                callbackContext.success();
            }
            else {
                WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // An existing saved configuration for the SSID is reused; a new one is built only
                // when none is found.
                WifiConfiguration wifiCfg = getWIFIConfBySSID(SSID);
                if (wifiCfg == null) {
                    WifiConfiguration newCfg = new WifiConfiguration();
                    newCfg.SSID = SSID;
                    switch (signalMode) {
                        case 1:
                            newCfg.wepKeys[0] = key;
                            newCfg.wepTxKeyIndex = 0;
                            newCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            newCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            break;
                        case 0:
                            newCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            break;
                        case 2:
                        default:
                            newCfg.preSharedKey = key;
                            break;
                    }

                    // addNetwork returns -1 on failure; otherwise the list is saved and searched
                    // again by SSID.
                    int networkId = wifi.addNetwork(newCfg);
                    DebugLog(TAG, String.format("[connectWIFIAction] addNetwork return: %d", networkId));
                    if (networkId != -1) {
                        boolean result = wifi.saveConfiguration();
                        if (result) {
                            // Look up the saved entry to get its network id
                            for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                                if (config.SSID != null && config.SSID.equals(SSID)) {
                                    wifiCfg = config;
                                    break;
                                }
                            }
                        } else {
                            msg = "wifiManager - saveConfiguration fail.";
                        }
                    } else {
                        msg = "wifiManager - addNetwork fail.";
                    }
                }

                // enableNetwork with true turns off the other saved networks so the device moves
                // to this one. Success is sent once reconnect is requested, not when the link is
                // actually up.
                if (wifiCfg != null) {
                    wifi.disconnect();
                    DebugLog(TAG, String.format("[connectWIFIAction] reconnect - SSID: %s ,networkId: %s", wifiCfg.SSID, wifiCfg.networkId));
                    wifi.enableNetwork(wifiCfg.networkId, true);
                    wifi.reconnect();
                    callbackContext.success();
                } else {
                    // msg stays empty when saving worked but the new entry was not found by SSID.
                    callbackContext.error(msg);
                }
            }
        }
        catch (Exception e) {
            // also a Wi-Fi that is off, whose configured network list is null
            callbackContext.error("WIFI connection fail.");
        }
    }

    /**
     * A connection gives state CONNECTED, the SSID with its quotes removed (a stored "\"Home\""
     * becomes "Home") and a signal level on the WIFI_SIGNAL_LEVEL_MAX scale. Otherwise only state
     * DISCONNECTED is sent.
     */
    private void getNetworkInfoAction(CallbackContext callbackContext) {
        JSONObject data = new JSONObject();

        try {
            WifiInfo wifiInfo = getCurWifiInfo();
            if(wifiInfo != null) {
                data.put("state", NetworkInfo.State.CONNECTED);
                data.put("SSID", wifiInfo != null ? wifiInfo.getSSID().replace("\"", "") : "");
                data.put("level", wifiInfo != null ? WifiManager.calculateSignalLevel(wifiInfo.getRssi(), WIFI_SIGNAL_LEVEL_MAX) : 0);
            }
            else {
                data.put("state", NetworkInfo.State.DISCONNECTED);
            }
            callbackContext.success(data);
        } catch (Exception e) {
            callbackContext.error("[getNetworkInfo] " + e.toString());
        }
    }

    /**
     * The callback is parked with NO_RESULT and keepCallback true, and the result list comes later
     * from the scan broadcast. A second scan replaces the receiver and the pending callback of the
     * first.
     */
    private void startWIFIScanAction(JSONArray args, CallbackContext callbackContext) {
        try {
            gOnlyGEN3Ap = args.getBoolean(0);
        } catch (JSONException ignored) { }
        final WifiManager mWifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiCallbackContext = callbackContext;
        PluginResult data = new PluginResult(PluginResult.Status.NO_RESULT);
        data.setKeepCallback(true);
        callbackContext.sendPluginResult(data);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        if (wifiReceiver != null) {
            activity.unregisterReceiver(wifiReceiver);
        }
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<ScanResult> wifiScanList = mWifiManager.getScanResults();
                JSONArray arr = new JSONArray();
                for(ScanResult scanResult : wifiScanList) {
                    // The filter lowercases with the English locale, so "Gen3AP_01" becomes
                    // "gen3ap_01" and is kept, whatever the device language.
                    if (!gOnlyGEN3Ap || scanResult.SSID.toLowerCase(Locale.ENGLISH).contains("gen3ap")) {
                        try {
                            JSONObject item = new JSONObject();
                            item.put("SSID", scanResult.SSID);
                            item.put("BSSID", scanResult.BSSID);
                            // The level runs from 0 to 4, as in getNetworkInfo. hasConf is always
                            // 0 here.
                            item.put("level", WifiManager.calculateSignalLevel(scanResult.level, WIFI_SIGNAL_LEVEL_MAX));
                            item.put("capabilities", scanResult.capabilities);
                            item.put("hasConf", 0);
                            arr.put(item);
                        } catch (JSONException ignored) {
                        }
                    }
                }

                // The first results broadcast answers the request and the receiver unregisters
                // itself. If the callback was already taken, the receiver stays registered until
                // stopWIFIScan or freeResource.
                if(wifiCallbackContext != null) {
                    DebugLog(TAG, "WIFI: " + arr.toString());
                    activity.unregisterReceiver(wifiReceiver);
                    wifiReceiver = null;
                    wifiCallbackContext.success(arr);
                    wifiCallbackContext = null;
                }
            }
        };

        activity.registerReceiver(wifiReceiver, filter);
        // The return value of startScan is ignored; the reply comes only from the broadcast.
        mWifiManager.startScan();
    }

    /**
     * Unregisters a pending scan receiver if there is one; succeeds either way.
     */
    private void stopWIFIScan(CallbackContext callbackContext) {
        if(wifiReceiver != null) {
            activity.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        callbackContext.success();
    }

    /**
     * Opens the system network picker; success means the picker was started, not that a network
     * was chosen.
     */
    private void pickWIFIDialogAction(CallbackContext callbackContext) {
        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        this.activity.startActivity(intent);
        callbackContext.success();
    }

    /**
     * args[0] is a package name and the optional args[1] is {name, type, data}. Non-empty data
     * turns the launch into ACTION_SEND with one extra, e.g. {"data":"hello"} sends EXTRA_TEXT
     * "hello" as text/plain. A missing data field is caught and the app starts with its plain
     * launch intent.
     */
    private void launchAppAction(JSONArray args, CallbackContext callbackContext) {
        try {
            String id = args.getString(0);
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(id);
            if (intent != null) {
                if (args.length() > 1) {
                    try {
                        JSONObject obj = args.getJSONObject(1);
                        String name = obj.has("name") ? obj.getString("name") : Intent.EXTRA_TEXT;
                        String type = obj.has("type") ? obj.getString("type") : "text/plain";
                        String value = obj.getString("data");
                        if (value != null && value.length() > 0)
                        {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(name, value);
                            intent.setType(type);
                            DebugLog(TAG, String.format("[launchApp-putExtra][name]%s[type]%s[value]%s", name, type, value));
                        }
                    } catch (JSONException e) {
                        DebugLog(TAG, "[launchApp] Fail to parse args[1].");
                    }
                }
                this.activity.startActivity(intent);
                callbackContext.success();
            } else {
                callbackContext.error(String.format("%s is unavaliable.", id));
            }
        } catch (Exception e) {
            callbackContext.error(String.format("[launchAppAction] %s", e.toString()));
        }
    }

    /**
     * The keyword is lowercased before matching, so "WiFi" selects the Wi-Fi screen, and any
     * unknown keyword opens the main settings screen. From Android O, settings action strings and
     * FLAG_ACTIVITY_NEW_TASK are used; earlier versions use explicit Settings class names. The
     * activity starts only if some activity resolves the intent.
     */
    private void intentAction(JSONArray args, CallbackContext callbackContext) {
        try {
            Intent intent = new Intent();
            String action = args.getString(0).toLowerCase();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if ("wifi".equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction("android.settings.WIFI_SETTINGS");
                }
                else {
                    intent.setClassName("com.android.settings", "com.android.settings.wifi.WifiSettings");
                }
            }
            else if ("sound".equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction("android.settings.SOUND_SETTINGS");
                }
                else {
                    intent.setClassName("com.android.settings", "com.android.settings.SoundSettings");
                }
            }
            else if ("accounts".equals(action)) {
                intent.setAction("android.settings.SYNC_SETTINGS");
            }
            else if ("language".equals(action)) {
                intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            }
            else if ("datetime".equals(action)) {
                intent.setAction("android.settings.DATE_SETTINGS");
            }
            else if ("deviceinfo".equals(action)) {
                intent.setAction("android.settings.DEVICE_INFO_SETTINGS");
            }
            else if ("print".equals(action)) {
                intent.setAction("android.settings.ACTION_PRINT_SETTINGS");
            }
            else if ("home".equals(action)) {
                intent.setAction("android.settings.HOME_SETTINGS");
            } else {
                intent.setAction("android.settings.SETTINGS");
            }

            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                callbackContext.success();
            }
            else {
                callbackContext.error("[intentAction] resolve fail.");
            }
        }
        catch (Exception e) {
            callbackContext.error(String.format("[intentAction] %s", e.toString()));
        }
    }

    /**
     * Apps go into three arrays by flag. FLAG_UPDATED_SYSTEM_APP is tested first, so updated
     * system apps appear only under SYSTEM_UPDATED, and apps without either flag go to USER. Any
     * exception, for example from getPackageInfo, fails the whole call.
     */
    private void getPackagesAction(CallbackContext callbackContext) {
        try {
            JSONArray sysUpdated = new JSONArray();
            JSONArray sys = new JSONArray();
            JSONArray user = new JSONArray();

            PackageManager pm = activity.getPackageManager();
            int flags = PackageManager.GET_META_DATA;
            List<ApplicationInfo> apps = pm.getInstalledApplications(flags);
            for (ApplicationInfo appInfo : apps) {
                JSONArray arr = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0 ? sysUpdated :
                        (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? sys : user;
                PackageInfo pkgInfo = pm.getPackageInfo(appInfo.packageName, 0);
                if (pkgInfo != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", appInfo.packageName);
                    obj.put("name", appInfo.loadLabel(pm).toString());
                    obj.put("versionCode", pkgInfo.versionCode);
                    obj.put("versionName", pkgInfo.versionName);
                    arr.put(obj);
                }
            }
            JSONObject result = new JSONObject();
            result.put("SYSTEM_UPDATED", sysUpdated);
            result.put("SYSTEM", sys);
            result.put("USER", user);
            callbackContext.success(result);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * The optional args[0] is an array of process names used as an exact-match filter, e.g.
     * ["com.a"] returns only processes named exactly com.a; with no argument every running app
     * process is listed. A non-array args[0] throws and ends in an error.
     */
    private void getRunningAppsAction(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONArray apps = new JSONArray();
            HashMap<String, Boolean> filter = null;
            if (args.length() > 0) {
                JSONArray list = args.getJSONArray(0);
                if (list != null) {
                    filter = new HashMap<>();
                    for (int i=0; i<list.length(); i++) {
                        filter.put(list.getString(i), true);
                    }
                }
            }
            List<AndroidAppProcess> procs = AndroidProcesses.getRunningAppProcesses();
            for (AndroidAppProcess proc : procs) {
                if (filter == null || filter.containsKey(proc.name)) {
                    JSONObject json = new JSONObject();
                    json.put("id", proc.name);
                    apps.put(json);
                }
            }
            callbackContext.success(apps);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Counts the files the BaseTools filter accepts for ".png" in the screenshot directory. A
     * missing directory (null dir or null listing) throws and is reported as an error.
     */
    private void checkSshotDirAction(CallbackContext callbackContext) {
        try {
            FilenameFilter filter = BaseTools.getFileTypeFilter(new String[]{".png"});
            JSONObject result = new JSONObject();
            result.put("count", getScreenshotDir().listFiles(filter).length);
            callbackContext.success(result);

        } catch (Exception e) {
            callbackContext.error("[checkSshotDir] Exception!\n" + e.getMessage());
        }
    }

    /**
     * Deletes the screenshot directory itself, not just its contents; the next getScreenshotDir
     * call creates it again.
     */
    private void clearSshotDirAction(CallbackContext callbackContext) {
        try {
            BaseTools.DeleteRecursive(getScreenshotDir());
            callbackContext.success();

        } catch (Exception e) {
            callbackContext.error("[clearSshotDir] Exception!\n" + e.getMessage());
        }
    }

    /**
     * Runs on the UI thread. The drawing cache is switched on only long enough to copy it into
     * bmp. The file name is the time to the second, so two shots in the same second write to the
     * same file. Throwable is caught so even an out-of-memory error is reported to JavaScript.
     */
    private void takeSshotAction(CallbackContext callbackContext) {
        try {
            View rootView = activity.getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File dir = getScreenshotDir();
            File file = new File(dir, BaseTools.getNowTimeString("yyyyMMddHHmmss") + ".png");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }
            callbackContext.success();
        } catch(Throwable e) {
            callbackContext.error("[takeSshotAction] " + e.getMessage());
        }
    }

    /**
     * Returns null when the external storage root does not exist; otherwise it creates the
     * directory if needed and opens read, write and execute to all users, since ownerOnly is
     * false. The result of mkdirs is not checked.
     */
    public static File getScreenshotDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = null;
        if (sdcard.exists()) {
            dir = new File(sdcard, Autoland.GetScreenshotDir());
            if (!dir.exists()) {
                dir.mkdirs();

            }
            dir.setReadable(true, false);
            dir.setWritable(true, false);
            dir.setExecutable(true, false);
        }
        return dir;
    }

    /**
     * Callbacks are dropped without being answered. Unregistering needs activity, so this must run
     * while it is still set whenever a receiver is registered.
     */
    private void freeResource() {
        vmCallbackContext = null;
        btCallbackContext = null;
        wifiCallbackContext = null;
        if (evtReceiver != null) {
            activity.unregisterReceiver(evtReceiver);
            evtReceiver = null;
        }
        if (wifiReceiver != null) {
            activity.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * The length check rejects null, "" and a bare pair of quotes "\"\"" (length 2). Otherwise the
     * first saved configuration whose SSID equals the argument exactly is returned.
     */
    private WifiConfiguration getWIFIConfBySSID(String SSID) {
        WifiConfiguration result = null;
        if (SSID != null && SSID.length() > 2) {
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                if (config.SSID.equals(SSID)) {
                    result = config;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns info only while the Wi-Fi network is connected and reports a non-empty SSID; null
     * means "not connected" to both connectWIFIAction and getNetworkInfoAction.
     */
    private WifiInfo getCurWifiInfo()
    {
        WifiInfo result = null;
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiLayer = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(wifiLayer.isConnected()) {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && (!TextUtils.isEmpty(wifiInfo.getSSID()))) {
                result = wifiInfo;
            }
        }
        return result;
    }

    /**
     * Expects <string id="...">text</string> elements. The first next() steps past START_DOCUMENT.
     * nextText reads the text and leaves the parser on the matching END_TAG, so the loop's next()
     * moves on to the following element. A parse error inside the loop stops it but keeps the
     * entries read so far, while one on the first step returns null. A repeated id keeps its last
     * text.
     */
    private static HashMap<String, String> parseLangTable(final XmlResourceParser xpp) {
        HashMap<String, String> result = null;
        if (xpp != null) {
            try {
                xpp.next();
                int eventType = xpp.getEventType();
                result = new HashMap<>();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (xpp.getName().equals("string")) {
                                String key = xpp.getAttributeValue(null, "id");
                                try {
                                    String value = xpp.nextText();
                                    result.put(key, value);
                                } catch (XmlPullParserException ignored) {
                                } catch (IOException ignored) {
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    try {
                        eventType = xpp.next();
                    } catch (XmlPullParserException ignored) {
                        break;
                    } catch (IOException ignored) {
                        break;
                    }
                }
            } catch (XmlPullParserException ignored) {
            } catch (IOException ignored) {
            }
        }
        return result;
    }
}
