/*
 * Integer command codes for messages between the native side and the UI. Every value in the class
 * is distinct, and the codes are grouped by purpose, such as the myVM download and update codes
 * from 6759 to 6770 and the FC box codes from 6729 to 6733.
 */
package com.lannotor;

public class EventMessageCmd{
    public final static int CONFIG_ONCHANGE = 22000;
    public final static int APP_CHECK_UPDATE = 20000;
    public final static int APP_LINK_WEBSERVICE = 23301;
    /**
     * Equal to APP_ALL_PERMISSION_GRANTED in AutolandActivity, which is sent as "cmd" once all
     * required permissions are granted; the two values must stay equal.
     */
    public final static int APP_ALL_PERMISSION_GRANTED = 6956;

    public final static int DM_UI_GET_VEDIS3_LIGHT_STATUS = 6896;
    public final static int DM_UI_SET_VEDIS3_LIGHT_MSG = 6895;

    public final static int GET_REMOTE_DEVICE_INFO          = 9101;
    /**
     * The reply code is the request code plus one.
     */
    public final static int REPLY_REMOTE_DEVICE_INFO        = 9102;

    public final static int REMOTE_STATUS    = 6860;

    /**
     * The link-state codes sit close together: 23300 for Bluetooth, 23400 for network and 23401
     * for Wi-Fi, with APP_LINK_WEBSERVICE at 23301 between them.
     */
    public final static int WIFI_STATE = 23401; // wifi connect state
    public final static int BT_STATE = 23300;  //bluetooth pair state
    public final static int NETWORK_STATE = 23400;  //network connect state

    public final static int INTENT_CLOSE = 21001;

    public final static int myUI_APP_COMMAND          = 6843;
    public final static int myUI_LOGIN          = 6818;
    public final static int myUI_CHAT           = 8301;

    public final static int myUI_PACKAGE_COMMAND      = 6837;
    public final static int myUI_GET_PACKAGE_DOWNLOAD_LIST = 6836;
    public final static int myUI_GET_VEHICLE_VOLTAGE          = 6882;
    public final static int myUI_GET_APP_LIST          = 6842;
    public final static int myUI_FIRMWARE_STATUS          = 6858;
    public final static int myUI_FIRMWARE_SELECT          = 6852;
    public final static int myUI_FIRMWARE_DELETEALL          = 6853;
    public final static int myUI_FIRMWARE_GETINFO          = 6854;
    public final static int myUI_FIRMWARE_GETALL          = 6850;
    public final static int myUI_FIRMWARE_GETUPDATEALL          = 6851;
    public final static int myDOLNET_SHOW_DOWNLOAD_WND      = 6903;
    public final static int myDOLNET_SET_DOWNLOAD_POS      = 6904;
    public final static int myDOLNET_SET_DOWNLOADPB_CAPTION      = 6905;

    public final static int myVM_PACKAGE_DOWNLOAD_LIST    = 6759;
    public final static int myVM_PACKAGE_DOWNLOAD         = 6760;
    public final static int myVM_PACKAGE_DOWNLOAD_CHANGES = 6765;
    /**
     * Declaration order is not numeric order: 6765 appears before 6761, and 6764 is not used.
     */
    public final static int myVM_GEN3_UPDATE              = 6761;
    public final static int myVM_UPDATE_FILE_DOWNLOAD     = 6762;
    public final static int myVM_UPDATE_FIRMWARE_FINISH   = 6763;
    public final static int myVM_APK_DOWNLOAD_LIST        = 6766;
    public final static int myVM_APK_DOWNLOAD             = 6767;
    public final static int myVM_APK_DOWNLOAD_CHANGES     = 6768;
    public final static int myVM_OTA_DOWNLOAD_LIST        = 6769;
    public final static int myVM_OTA_DOWNLOAD             = 6770;

    public final static int myUI_GET_OTA = 6880;
    public final static int myUI_OTA_COMMAND = 6881;

    public final static int myVM_SET_FC_PB_MAX             = 6730;
    public final static int myVM_SET_FC_PB_POS             = 6731;
    public final static int myVM_SET_FC_CAPTION            = 6732;
    public final static int myVM_CLOSE_FC_BOX              = 6733;
    /**
     * The show code 6729 is one below the progress codes it is listed after, and the waiting box
     * pair is 6713 and 6714.
     */
    public final static int myVM_SHOW_FC_BOX               = 6729;
    public final static int myVM_SHOW_WAITING_BOX             = 6713;
    public final static int myVM_HIDE_WAITING_BOX             = 6714;
}
