/*
 * A plain holder for device identity fields, with nested constant groups for JSON keys, account
 * headers, device type names, touch panel identifiers, reset GPIO paths and sound IDs.
 */
package com.lannotor;

public class DeviceInfo{
    public String sn;
    public String code;
    public String act;
    public String type;
    public String panel;
    public long utc_time;
    public boolean is_rd;


    public abstract static class DeviceInfoEntry{
        /**
         * Each key equals the name of the matching DeviceInfo field; for example, PROP_UTCTIME is
         * "utc_time" for utc_time.
         */
        public static final String PROP_SN = "sn";
        public static final String PROP_CODE = "code";
        public static final String PROP_ACCOUNT = "act";
        public static final String PROP_TYPE = "type";
        public static final String PROP_TOUCHPANELUSBID = "panel";
        public static final String PROP_UTCTIME = "utc_time";
        public static final String PROP_ISRDSYSTEM = "is_rd";
    }

    public abstract static class AccountHeader{
        /**
         * Every header is exactly two characters long.
         */
        public final static String ISCAN3 = "I3";
        public final static String VEDIS3 = "V3";
        public final static String ISCAN3E= "3e";
        public final static String OB91_VM= "VM";
        public final static String OB91_DM= "DM";
    }

    public abstract static class DeviceTypeName{
        /**
         * The type names differ from the account headers and include suffixed forms such as
         * "-PLATINUM" and "-PLUS".
         */
        public final static String ISCAN3          = "ISCAN3";
        public final static String ISCAN3S         = "ISCAN3S";
        public final static String ISCAN3P         = "ISCAN3-PLATINUM";
        public final static String ISCANE          = "iSCAN-e";
        public final static String ISCAN3E         = "ISCAN3E";
        public final static String VEDIS3          = "VEDIS3";
        public final static String VEDIS3P         = "VEDIS3-PLUS";
        // DM_UI
        public final static String ISCAN91         = "ISCAN91";
        public final static String ISCANSF         = "ISCANSF";
    }

    public abstract static class TouchPanel{
        /**
         * Each value is two four-digit hex groups joined by a colon.
         */
        public final static String ATMEL_10_01      = "03eb:214e";
        public final static String FOCALTECH_08_01  = "2808:81c9";
        public final static String SIS_10_01        = "0457:6596";
        public final static String SIS_10_02        = "0457:0487";
    }

    public abstract static class ResetGpio{
        /**
         * Absolute sysfs GPIO directories; ISCAN3_VEDIS3 covers both names with a single path.
         */
        public final static String ISCAN3_VEDIS3 = "/sys/class/gpio/gpio90";
        public final static String ISCAN3E       = "/sys/class/gpio/gpio34";
    }

    public abstract static class Sound{
        /**
         * The IDs are not contiguous: 0, 1, 11, 20 and 21 are the only values defined.
         */
        public final static int SE_BOOT             = 0;
        public final static int SE_KEYPRESS         = 1;
        public final static int SE_ALARM            = 11;
        /** Message Notification Sound ID */
        public final static int SE_MSG           = 20;
        /** Notice Notification Sound ID */
        public final static int SE_NOTICE        = 21;
    }

}
