/*
 * Robolectric tests that drive the bridge's "Common" plugin actions through WebUi. Each call names
 * a plugin and an action, passes a JSON argument array, and gets an Answer with ok, text and json.
 * Each test checks that answer and its effects on shadowed Android services, on files under
 * external storage or on started intents. Actions that answer later are started with send and
 * collected with answer under a timeout in milliseconds. Messages pushed to the UI callback are
 * awaited by their cmd with waitUi.
 */
package com.lannotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;

import com.lannotor.doloff.WebUi;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    /**
     * Resolves a path under Robolectric's external storage directory, where the config and log
     * files written by the actions are looked for.
     */
    private static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Lets queued work run with idle first, so a message that is already due gets recorded, then
     * looks for one with the given cmd; it does not wait like waitUi, so it is the way to assert
     * that no message came.
     */
    private static boolean hasUi(WebUi web, int cmd) throws Exception {
        web.idle();
        return web.ui.stream().anyMatch(m -> m.optInt("cmd") == cmd);
    }

    @Test
    public void permissionAnswerTellsTheUiOnlyWhenAllAreGranted() throws Exception {
        WebUi web = WebUi.start().listen();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        // One of the three answers for request code 3301 is denied, so the warning toast is shown
        // and no 6956 message may reach the UI.
        web.activity.onRequestPermissionsResult(3301, asked, new int[]{granted, PackageManager.PERMISSION_DENIED, granted});
        assertEquals("Some Permission is Denied, Program will crash", ShadowToast.getTextOfLatestToast());
        assertFalse(hasUi(web, 6956));

        // With all three granted, the UI gets 6956 with para1 equal to 1.
        web.activity.onRequestPermissionsResult(3301, asked, new int[]{granted, granted, granted});
        assertEquals(1, web.waitUi(6956).getInt("para1"));

        // storage was granted on an earlier start, so only location is asked and answered
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebUi again = WebUi.start().listen();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Only the two location permissions are answered here, and that still counts as all
        // granted.
        again.activity.onRequestPermissionsResult(3301, location, new int[]{granted, granted});
        assertEquals(1, again.waitUi(6956).getInt("para1"));
    }

    @Test
    public void uiCallbackGetsBluetoothStatesUntilFreed() throws Exception {
        WebUi web = WebUi.start().listen();
        Intent turningOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON);
        // A Bluetooth state broadcast is relayed to the UI as 23300, carrying the new state.
        web.activity.sendBroadcast(turningOn);
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, web.waitUi(23300).getInt("state"));

        // After freeSrc the same broadcast must produce no 23300; ui is cleared first so the
        // earlier message cannot satisfy the check.
        assertTrue(web.call("Common", "freeSrc", "[]").ok());
        web.ui.clear();
        web.activity.sendBroadcast(turningOn);
        assertFalse(hasUi(web, 23300));
    }

    @Test
    public void settingsFileKeepsKnownKeysResetsAndSurvivesABrokenFile() throws Exception {
        WebUi web = WebUi.start();
        // The defaults are the JSON text of Autoland.UIConfigDefault, and with no file yet
        // readConfig answers exactly that text.
        String defaults = new JSONObject(Autoland.UIConfigDefault).toString();
        assertEquals(defaults, web.call("Common", "readConfig", "[]").text);

        // Saving keeps only keys the defaults know: Sys_Language is stored, Not_A_Key is dropped.
        assertTrue(web.call("Common", "saveConfig", "[{\"Sys_Language\":\"de\",\"Not_A_Key\":1}]").ok());
        JSONObject saved = web.call("Common", "readConfig", "[]").json();
        assertEquals("de", saved.getString("Sys_Language"));
        assertFalse(saved.has("Not_A_Key"));

        // After a reset, the answer is the defaults text again.
        assertTrue(web.call("Common", "resetConfig", "[]").ok());
        assertEquals(defaults, web.call("Common", "readConfig", "[]").text);

        // A file with invalid JSON must not break reading, and the defaults come back instead.
        Files.write(storage("autoland/UIConfig.conf").toPath(), "{broken".getBytes());
        assertEquals(defaults, web.call("Common", "readConfig", "[]").text);
    }

    @Test
    public void keyValueStoreSavesGetsResetsAndNeedsBothArguments() throws Exception {
        WebUi web = WebUi.start();
        // The pair is saved and read back as an object holding that key.
        assertTrue(web.call("Common", "saveKeyValue", "[\"mode\",5]").ok());
        assertEquals(5, web.call("Common", "getKeyValue", "[\"mode\"]").json().getInt("mode"));
        // A missing key answers with a plain message naming the key; after resetKeyValue the saved
        // key is missing too.
        assertEquals("The key [other] is not found.", web.call("Common", "getKeyValue", "[\"other\"]").text);
        assertTrue(web.call("Common", "resetKeyValue", "[]").ok());
        assertEquals("The key [mode] is not found.", web.call("Common", "getKeyValue", "[\"mode\"]").text);

        // With only one argument, saveKeyValue fails and names the two arguments it expects.
        WebUi.Answer missing = web.call("Common", "saveKeyValue", "[\"mode\"]");
        assertFalse(missing.ok());
        assertEquals("Arguments error! Args[0]: key, Args[1]: value.", missing.text);
    }

    @Test
    public void logsGoToTheDaysFilesOnlyWhenEnabled() throws Exception {
        WebUi web = WebUi.start();
        File logDir = storage(Autoland.GetLogDir());
        // Log files are named by today's date in yyyyMMdd form, computed here with the same
        // helper.
        String day = BaseTools.getNowTimeString("yyyyMMdd");
        // While logging is off, neither a UI log line nor an engine action may create the log
        // directory.
        assertTrue(web.call("Common", "writeUILog", "[\"while off\"]").ok());
        web.call("DolVMBridge", "getVehicleModemID", "[]");
        assertFalse(logDir.exists());

        assertTrue(web.call("Common", "enableLog", "[true]").ok());
        // The finally block turns logging back off even when an assertion inside fails.
        try {
            assertTrue(web.call("Common", "writeUILog", "[\"hello ui\"]").ok());
            web.call("DolVMBridge", "getVehicleModemID", "[]");
            assertTrue(web.call("Common", "debugLog", "[\"tag\",\"message\"]").ok());
        } finally {
            web.call("Common", "enableLog", "[false]");
        }
        // UI lines go one per line into the UI file, while the engine's action trace goes into a
        // separate file for the same day.
        assertEquals("hello ui\n", new String(Files.readAllBytes(new File(logDir, "iSCANeOff_UI_" + day + ".txt").toPath())));
        String engineLog = new String(Files.readAllBytes(new File(logDir, "iSCANeOff_" + day + ".txt").toPath()));
        // An engine line starts with a bracketed timestamp opening with a four-digit year, then
        // the [Plugin] tag and the action name. The (?s) flag lets the pattern span any later
        // lines.
        assertTrue(engineLog, engineLog.matches("(?s)\\[\\d{4}-.*\\] \\[Plugin\\] \\[action\\]getVehicleModemID.*"));
    }

    @Test
    public void languageTableAndAppInfo() throws Exception {
        WebUi web = WebUi.start();
        // The table maps string ids to text, and the test expects exactly 11 entries.
        JSONObject table = web.call("Common", "getLangTable", "[]").json();
        assertEquals("Uploading log files", table.getString("00730"));
        assertEquals("Plate number", table.getString("01602"));
        assertEquals(11, table.length());

        // App info reports the locale, the version code and whether the package is a system app.
        JSONObject info = web.call("Common", "getAppInfo", "[]").json();
        assertEquals("en", info.getString("locale"));
        assertEquals(10402, info.getInt("versionCode"));
        assertFalse(info.getBoolean("isSystemApp"));
    }

    @Test
    public void opensPdfLaunchesAppsSettingsScreensAndWifiPicker() throws Exception {
        WebUi web = WebUi.start();
        ShadowPackageManager pm = shadowOf(web.activity.getPackageManager());

        // openUriPDF starts an ACTION_VIEW intent on the given URI, unchanged.
        assertTrue(web.call("Common", "openUriPDF", "[\"file:///sdcard/report.pdf\"]").ok());
        assertEquals("file:///sdcard/report.pdf", web.started(Intent.ACTION_VIEW).getDataString());

        // The shadow package manager knows no apps by default, so a launcher activity is
        // registered for the target package before launchApp can resolve it.
        ComponentName obd = new ComponentName("com.example.obd", "com.example.obd.Main");
        pm.addActivityIfNotPresent(obd);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(obd, launcher);
        // The second argument's data field goes out through ACTION_SEND as EXTRA_TEXT with type
        // text/plain, addressed to the package's launcher activity.
        assertTrue(web.call("Common", "launchApp", "[\"com.example.obd\",{\"data\":\"VIN123\"}]").ok());
        Intent send = web.started(Intent.ACTION_SEND);
        assertEquals(obd, send.getComponent());
        assertEquals("VIN123", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", send.getType());
        // An unknown package answers with a message that names it.
        assertEquals("no.such.app is unavaliable.", web.call("Common", "launchApp", "[\"no.such.app\"]").text);

        // The Wi-Fi settings screen is registered the same way, so intent "WiFi" resolves to it,
        // while "home" finds no activity and fails with a resolve message.
        ComponentName wifiSettings = new ComponentName("com.android.settings", "com.android.settings.wifi.WifiSettings");
        pm.addActivityIfNotPresent(wifiSettings);
        IntentFilter filter = new IntentFilter("android.settings.WIFI_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(wifiSettings, filter);
        assertTrue(web.call("Common", "intent", "[\"WiFi\"]").ok());
        assertNotNull(web.started("android.settings.WIFI_SETTINGS"));
        WebUi.Answer home = web.call("Common", "intent", "[\"home\"]");
        assertFalse(home.ok());
        assertEquals("[intentAction] resolve fail.", home.text);

        // pickWIFIDialog starts the system's pick-network intent.
        assertTrue(web.call("Common", "pickWIFIDialog", "[]").ok());
        assertNotNull(web.started(WifiManager.ACTION_PICK_WIFI_NETWORK));
    }

    @Test
    public void bluetoothCheckTurnsItOnOrReportsItsLack() throws Exception {
        WebUi web = WebUi.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        assertTrue(web.call("Common", "checkBTEnabled", "[]").ok());
        // When the adapter is off, checkBTEnabled still answers ok and leaves the adapter enabled.
        shadowOf(adapter).setEnabled(false);
        assertTrue(web.call("Common", "checkBTEnabled", "[]").ok());
        assertTrue(adapter.isEnabled());

        // Once the shadow reports no Bluetooth support, the check fails with a text answer.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        WebUi.Answer none = web.call("Common", "checkBTEnabled", "[]");
        assertFalse(none.ok());
        assertEquals("This device has no Bluetooth.", none.text);
    }

    @Test
    public void wifiEnableNetworkInfoScanAndConnect() throws Exception {
        WebUi web = WebUi.start().listen();
        WifiManager wifi = (WifiManager) web.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) web.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When the radio is already on, the call answers at once.
        wifi.setWifiEnabled(true);
        assertTrue(web.call("Common", "checkWIFIEnabled", "[]").ok());
        // When Wi-Fi is off, the call turns it on but answers only after a state broadcast saying
        // ENABLED. There is no answer within 100 ms, then ok once that broadcast is sent.
        wifi.setWifiEnabled(false);
        String enabling = web.send("Common", "checkWIFIEnabled", "[]");
        assertNull(web.answer(enabling, 100));
        assertTrue(wifi.isWifiEnabled());
        web.activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertTrue(web.answer(enabling, 5000).ok());

        // A disconnected network yields only the state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("{\"state\":\"DISCONNECTED\"}", web.call("Common", "getNetworkInfo", "[]").text);
        // When connected, the answer adds the SSID and a signal level, which the test expects to
        // be 4 for an RSSI of -40.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("Shop");
        shadowOf(joined).setRssi(-40);
        shadowOf(wifi).setConnectionInfo(joined);
        JSONObject net = web.call("Common", "getNetworkInfo", "[]").json();
        assertEquals("CONNECTED", net.getString("state"));
        assertEquals("Shop", net.getString("SSID"));
        assertEquals(4, net.getInt("level"));

        // Both scan results share one BSSID, level and capability string, so they differ only by
        // SSID.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("GEN3AP-01"), scan("Office")));
        // A scan answers when the results broadcast arrives. With true, only GEN3AP-01 of the two
        // is returned; with false, both are.
        String scanId = web.send("Common", "startWIFIScan", "[true]");
        web.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        JSONArray only = new JSONArray(web.answer(scanId, 5000).text);
        assertEquals(1, only.length());
        assertEquals("GEN3AP-01", only.getJSONObject(0).getString("SSID"));
        scanId = web.send("Common", "startWIFIScan", "[false]");
        web.activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(2, new JSONArray(web.answer(scanId, 5000).text).length());
        assertTrue(web.call("Common", "stopWIFIScan", "[]").ok());

        // Shop is the SSID the connection info reports, and the call answers ok without adding any
        // configured network.
        assertTrue(web.call("Common", "connectWIFI", "[\"Shop\",2,\"secret\"]").ok());
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        // Security types 0, 1 and 2 build open, WEP and WPA-PSK configurations, which are saved in
        // call order. Keys are stored inside double quotes, the form WifiConfiguration uses for
        // text keys.
        assertTrue(web.call("Common", "connectWIFI", "[\"Open\",0,\"\"]").ok());
        assertTrue(web.call("Common", "connectWIFI", "[\"Wep\",1,\"wepkey\"]").ok());
        assertTrue(web.call("Common", "connectWIFI", "[\"Wpa\",2,\"secret\"]").ok());
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(3, saved.size());
        assertTrue(saved.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"wepkey\"", saved.get(1).wepKeys[0]);
        assertEquals("\"secret\"", saved.get(2).preSharedKey);
    }

    private static ScanResult scan(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:55";
        result.level = -50;
        result.capabilities = "[WPA2-PSK]";
        return result;
    }

    @Test
    public void packagesAreSortedIntoUserAndSystemAndRunningAppsListed() throws Exception {
        WebUi web = WebUi.start();
        ShadowPackageManager pm = shadowOf(web.activity.getPackageManager());
        // A package without FLAG_SYSTEM is expected under USER, and one with it under SYSTEM but
        // not under USER.
        pm.installPackage(app("com.example.user", 0));
        pm.installPackage(app("com.example.system", ApplicationInfo.FLAG_SYSTEM));
        JSONObject packages = web.call("Common", "getPackages", "[]").json();
        assertTrue(packages.getJSONArray("USER").toString().contains("\"id\":\"com.example.user\""));
        assertTrue(packages.getJSONArray("SYSTEM").toString().contains("\"id\":\"com.example.system\""));
        assertFalse(packages.getJSONArray("USER").toString().contains("com.example.system"));

        // The argument is a list of process names; none matches a running process, so the answer
        // is an empty array.
        WebUi.Answer running = web.call("Common", "getRunningApps", "[[\"no.such.process\"]]");
        assertEquals("[]", running.text);
    }

    /**
     * Builds a minimal installed package whose application info carries the given flags.
     */
    private static PackageInfo app(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        return info;
    }

    @Test
    public void soundViewStyleUiFilesAndDestroy() throws Exception {
        WebUi web = WebUi.start();
        // setViewStyle is checked through the view with id 100, whose scrollbar style must become
        // inside-overlay.
        assertTrue(web.call("Common", "playSound", "[1]").ok());
        assertTrue(web.call("Common", "setViewStyle", "[]").ok());
        View view = web.activity.findViewById(100);
        assertEquals(View.SCROLLBARS_INSIDE_OVERLAY, view.getScrollBarStyle());

        // readConfig writes the config file when it is missing, so the file exists before
        // deleteUIFiles removes it.
        web.call("Common", "readConfig", "[]");
        File config = storage("autoland/UIConfig.conf");
        assertTrue(config.exists());
        assertTrue(web.call("Common", "deleteUIFiles", "[]").ok());
        assertFalse(config.exists());

        // destroyApp is sent without waiting for an answer; only the activity's finishing state is
        // checked.
        web.send("Common", "destroyApp", "[]");
        assertTrue(web.activity.isFinishing());
    }

    @Test
    public void screenshotsAreTakenCountedAndCleared() throws Exception {
        WebUi web = WebUi.start();
        // The answer text is given as the failure message, so a failed screenshot shows why.
        WebUi.Answer shot = web.call("Common", "takeSshot", "[]");
        assertTrue(shot.text, shot.ok());
        // One screenshot makes the directory count 1, and clearing brings it back to 0.
        assertEquals(1, web.call("Common", "checkSshotDir", "[]").json().getInt("count"));
        assertTrue(web.call("Common", "clearSshotDir", "[]").ok());
        assertEquals(0, web.call("Common", "checkSshotDir", "[]").json().getInt("count"));
    }
}
