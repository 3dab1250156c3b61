package com.lannotor.doloff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.WindowManager;

import com.lannotor.dol.OnClearFromRecentService;

import java.util.Arrays;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWebViewWithPluginsPermissionsAndService() throws Exception {
        WebUi web = WebUi.start();
        MainActivity activity = web.activity;

        assertEquals("file:///android_asset/www/index.html",
                ReflectionHelpers.getField(activity, "launchUrl"));
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals("file:///android_asset/www/index.html", appView.getUrl());
        for (String service : new String[]{"Common", "DolVMBridge", "Plugins", "Erp"}) {
            assertNotNull(service, appView.getPluginManager().getPlugin(service));
        }
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertEquals(OnClearFromRecentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        WebUi.Answer info = web.call("Common", "getAppInfo", "[]");
        assertEquals("com.lannotor.doloff", info.json().getString("packageName"));
        assertEquals("1.4.02", info.json().getString("versionName"));
        assertEquals("index.html", info.json().getString("startUri"));
    }
}
