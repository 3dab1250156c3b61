/*
 * Collects the integer codes and strings shared by the update code: download command and status
 * codes, failure codes, package states, the remote host and folder, and a browser-style user-agent
 * string.
 */
package com.lannotor.vehicleupdate;

import android.os.Build;

import java.util.Locale;

public final class Constants {

    /**
     * Command codes run from 0 to 5; only the delete command is negative, at -1.
     */
    public static final int DM_DOWNLOADCMD_STOP         = 0;
    public static final int DM_DOWNLOADCMD_START        = 1;
    public static final int DM_DOWNLOAD_COMPLETE        = 2;
    public static final int DM_DOWNLOAD_GET_GDATA       = 3;
    public static final int DM_DOWNLOAD_GET_GDATA_V2    = 4;
    public static final int DM_DOWNLOADCMD_GETCHANGES   = 5;
    public static final int DM_DOWNLOADCMD_DELETE       = -1;

    
    /**
     * Non-negative values are normal states and negative values mark failures, each with its own
     * number.
     */
    public static final int ST_DOWNLOAD_NONE      = 0;
    public static final int ST_DOWNLOAD_COMPLETE  = 1;
    public static final int ST_DOWNLOAD_INPROGRESS= 2;
    public static final int ST_DOWNLOAD_FAIL      = -1;
    public static final int ST_DOWNLOAD_FILE_INVALID = -3;
    public static final int ST_DOWNLOAD_CRC_ERROR = -4;
    public static final int ST_DELETE_FAIL        = -2;
    public static final int ST_DELETE_OK          = 3;
    

    public static final int FAIL_DOWNLOAD_ERROR       = 0;
    

    public static final int FAIL_READ_ERROR       = -1;
    public static final int FAIL_WRITE_ERROR      = -2;
    public static final int FAIL_PREPARE_ERROR    = -3;
    public static final int FAIL_INSTALL_ERROR    = -4;
    //data for remote server
    public static final String strRemoteHost          = "https://firmware-host.example" ;
    public static final String REMOTE_DOWNLOAD_FOLDER = "firmware";
    /**
     * Built once at class initialization from the Android release, default locale, device name and
     * build ID, so a later locale change is not picked up.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android "
     + Build.VERSION.RELEASE + ";" + Locale.getDefault().toString() + "; "
     + Build.DEVICE + "/" + Build.ID + ")";
   
    
    
    
    //For DM, package state
    public static final int PKG_STATE_NONE          = 0;
    public static final int PKG_STATE_HASUPDATE     = 1;
    public static final int PKG_STATE_UPTODATE      = 4;
}
