/*
 * Starts MainActivity through WebUi and checks what start-up sets up. That covers the launch page,
 * the four plugins, the permission request, the service started alongside, the keep-screen-on
 * window flag and the app info answer. A second test drives the activity's own helpers against
 * Robolectric's shadows: connection type, APK source lookup by package name and reading a package
 * from an APK path.
 */
package com.lannotor.doloff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.lannotor.dol.OnClearFromRecentService;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWebViewWithPluginsPermissionsAndService() throws Exception {
        WebUi web = WebUi.start();
        MainActivity activity = web.activity;

        // Both the launchUrl field and the page actually loaded must be the bundled index page.
        assertEquals("file:///android_asset/www/index.html",
                ReflectionHelpers.getField(activity, "launchUrl"));
        assertEquals("file:///android_asset/www/index.html", web.appView.getUrl());
        for (String service : new String[]{"Common", "DolVMBridge", "Plugins", "Erp"}) {
            assertNotNull(service, web.appView.getPluginManager().getPlugin(service));
        }
        // containsAll lets the activity ask for more permissions than these three.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // The first service started must be OnClearFromRecentService.
        assertEquals(OnClearFromRecentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The flag is tested as a bit, since the window can carry other flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        WebUi.Answer info = web.call("Common", "getAppInfo", "[]");
        assertEquals("com.lannotor.doloff", info.json().getString("packageName"));
        assertEquals("1.4.02", info.json().getString("versionName"));
        // startUri is only the page name, unlike the full URL checked above.
        assertEquals("index.html", info.json().getString("startUri"));
    }

    @Test
    public void activityHelpersTellConnectionAndFindPackages() throws Exception {
        MainActivity activity = WebUi.start().activity;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Wi-Fi gives 1, mobile gives 2, and no active network gives 0.
        assertEquals(1, activity.checkConnectionStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, activity.checkConnectionStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, activity.checkConnectionStatus());

        PackageInfo obd = new PackageInfo();
        obd.packageName = "com.example.obd";
        obd.applicationInfo = new ApplicationInfo();
        obd.applicationInfo.packageName = obd.packageName;
        obd.applicationInfo.sourceDir = "/data/app/com.example.obd/base.apk";
        shadowOf(activity.getPackageManager()).installPackage(obd);
        // An upper-case name finds the lower-case installed package, and an unknown name gives ""
        // rather than null.
        assertEquals("/data/app/com.example.obd/base.apk", activity.GetApplicationAPKSource("COM.EXAMPLE.OBD"));
        assertEquals("", activity.GetApplicationAPKSource("no.such.app"));

        // The build's packaged resources file is read as an APK, and its package name must be the
        // app's own.
        String apk = new File("target/resources.ap_").getAbsolutePath();
        assertEquals("com.lannotor.doloff", activity.GetPackageInfoFromAPKPath(apk).packageName);
    }
}
