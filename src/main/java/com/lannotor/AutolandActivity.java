/*
 * A Cordova activity base that asks for runtime permissions and reports the outcome to the web
 * layer, with helpers for the network type and for installed or archived packages. checkPermission
 * sets the permission flags from what is already granted and requests the rest.
 * onRequestPermissionsResult then overwrites the flags of the permissions that were answered. When
 * fine and coarse location, internet and external write are all true it sends a granted message
 * through Common.sendJavascript; otherwise it shows a toast with res_string_info. The Bluetooth
 * permissions are requested on Android 12 and later but never affect the flags.
 */
package com.lannotor;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AutolandActivity extends CordovaActivity {
    protected String TAG = "AutolandActivity";
    protected final int MY_PERMISSIONS_REQUEST_PERMISSIONS = 3301;
    /**
     * Same value as EventMessageCmd.APP_ALL_PERMISSION_GRANTED; it is sent as the "cmd" of the
     * granted message.
     */
    protected final int APP_ALL_PERMISSION_GRANTED = 6956;

    protected boolean accessFineLocation  = false;
    protected boolean accessCoarseLocation  = false;
    /**
     * Starts true and is changed only by a permission result for INTERNET, so it stays true unless
     * that answer is a denial.
     */
    protected boolean internet  = true;
    protected boolean externalWriteAccepted  = false;

    public AutolandActivity() {
        // Field initializers run before this body, so this text replaces the empty initial value
        // of res_string_info even though that field is declared further down; it is the toast text
        // shown on a denial.
        res_string_info = "Some Permission is Denied, Program will crash";
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile data, and 0 when there is no active network or the network
     * is of another type.
     */
    public int checkConnectionStatus(){
        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI){
                return 1;
            }else if(ni.getType() == ConnectivityManager.TYPE_MOBILE){
                return 2;
            }else{
                return 0; // not wifi or cellular
            }
        }
        return 0;
    }

    public void GetInstalledApplication(String pkg){
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packs = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packs) {
            int flags = packageInfo.flags;
        }
    }

    protected String res_string_info    = "";

    /**
    * 新增指定权限
    * @param permissionList    权限列表
    * @param permission   指定权限
    * @return 是否拥有权限
    */
    protected boolean addPermission(List<String> permissionList, String permission) {
        // Adds the permission to the list only when it is not granted yet. The result is false
        // only when the permission is missing and Android would not show a rationale for it.
        // checkPermission ignores the result and reads the list instead.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }

    protected void checkPermission(){
        // API 22 and below grant permissions at install, so the flags are set true and nothing is
        // requested; internet keeps its initial true.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accessFineLocation  = true;
            accessCoarseLocation = true;
            externalWriteAccepted = true;
            return;
        }
        List<String> permissionList = new ArrayList<>();
        addPermission(permissionList, Manifest.permission.ACCESS_FINE_LOCATION);
        addPermission(permissionList, Manifest.permission.ACCESS_COARSE_LOCATION);
        addPermission(permissionList, Manifest.permission.INTERNET);
        addPermission(permissionList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 添加蓝牙链接蓝牙扫描
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addPermission(permissionList, Manifest.permission.BLUETOOTH_SCAN);
            addPermission(permissionList, Manifest.permission.BLUETOOTH_CONNECT);
        }
        // a permission granted earlier is not asked again, so its flag is set here
        accessFineLocation = !permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION);
        accessCoarseLocation = !permissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION);
        externalWriteAccepted = !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Nothing is requested when everything is already granted, so no result callback follows
        // and no granted message is sent on that path.
        if(permissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), MY_PERMISSIONS_REQUEST_PERMISSIONS);
        }
    }

    protected void NotifyUiPermissionGranted() {
        JSONObject objmsg = new JSONObject();
        try {
            // The message sent is {"cmd":6956,"para1":1}.
            objmsg.put("cmd", APP_ALL_PERMISSION_GRANTED);
            objmsg.put("para1", 1);

            Common.sendJavascript(objmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PERMISSIONS:
                // grantResults is read at the same index as permissions, so the two arrays must
                // have equal length. Permissions not named in the switch, such as the Bluetooth
                // ones, are skipped.
                for (int i = 0; i < permissions.length; i++) {
                    boolean result = false;
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        result = true;
                    }

                    switch (permissions[i]) {
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            accessFineLocation = result;
                            break;
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            accessCoarseLocation = result;
                            break;
                        case Manifest.permission.INTERNET:
                            internet = result;
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            externalWriteAccepted = result;
                            break;
                        default:
                            break;
                    }
                }
                // Also uses flags set by checkPermission for permissions granted earlier, so a
                // request that asked only for location still passes when storage was already
                // granted.
                if (accessFineLocation && accessCoarseLocation && internet && externalWriteAccepted) {
                    NotifyUiPermissionGranted();
                } else {
                    Toast.makeText(this, res_string_info, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public PackageInfo GetPackageInfoFromAPKPath(String path){
        // Reads package data from an APK file without installing it; the Android call returns null
        // when the file cannot be parsed.
        return getPackageManager().getPackageArchiveInfo(path, 0);
    }

    public String GetApplicationAPKSource(String pkgName){
        PackageManager pm = getPackageManager();
        // Matches the package name ignoring case and returns the APK path of the first match, or
        // an empty string when no installed package matches.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);//软件、游戏等的信息
        for (ApplicationInfo app : apps) {
            if (app.packageName.equalsIgnoreCase(pkgName)) {
                return app.sourceDir;
            }
        }
        return "";
    }

}
