/*
 * Holds shared constants for the app: the default UI config as JSON text, machine and package
 * names, and relative directory paths built from APP_TAG. The directory getters chain onto
 * GetAppDir, which reads APP_TAG on every call. Assigning APP_TAG therefore moves every derived
 * folder, while ErpDir is fixed when the class loads and stays put. Two helpers map the default
 * locale's language to a three-letter name or to a numeric code.
 */
package com.lannotor;

import java.io.File;
import java.util.Locale;

public class Autoland {
    /**
     * Not final, so it can be reassigned at runtime; GetAppDir and the getters below pick up the
     * new value on their next call.
     */
    public static String APP_TAG = "Autoland app" ;

    /**
     * One JSON object written as a Java string. When it is given to ConfigManager as the default,
     * its key set also limits what gets stored, because merges there copy only keys the default
     * already has.
     */
    public static final String UIConfigDefault = "{" +
            "\"Sys_Debug\":0," +
            "\"Sys_LoginSave\":0," +
            "\"Sys_DeviceType\":0," +
            "\"Sys_AccessMode\":0," +
            "\"Sys_Language\":\"en\"," +
            "\"Sys_Style\":\"default\"," +
            "\"Sys_Size\":1," +
            "\"Sys_ListView\":0," +
            "\"Sys_MakeLogo\":1," +
            "\"Sys_ConnectionMode\":0," +
            "\"Sys_VMVersion\":0," +
            "\"Unit_Enable\":0," +
            "\"Unit_Temperature\":0," +
            "\"Unit_Length\": 0," +
            "\"Unit_Pressure\": 0," +
            "\"Diagnosis_AutoVeLog\": -1," +
            "\"Launcher_ListView\":0," +
            "\"Update_Note\":1," +
            "\"Erp_CompanySource\":100}";

    public static final String MACHINE_NAME_ISCAN3 = "ISCAN3";
    public static final String MACHINE_NAME_ISCAN3E = "ISCAN3E";
    public static final String MACHINE_NAME_VEDIS3 = "VEDIS3";
    public static final String MACHINE_NAME_ISCAN91 = "ISCAN91";
    public static final String MACHINE_NAME_ISCANSF = "ISCANSF";

    public static final String UIConfigFile = "UIConfig.conf";
    /**
     * These paths are relative; BaseTools.writeFileToSD and readTxtFileFromSD resolve such folders
     * under the external storage directory.
     */
    public static final String AutolandDir = "autoland" + File.separator;
    public static final String ErpDir =  AutolandDir + "erp" + File.separator ;
    /**
     * With the default tag and '/' as separator this gives "autoland/Autoland app/", and GetLogDir
     * then gives "autoland/Autoland app/log/".
     */
    public static String GetAppDir() { return AutolandDir +  Autoland.APP_TAG + File.separator ; }
    public static String GetLogDir() { return GetAppDir() + "log" + File.separator; }
    public static String GetDolWorkDir() { return GetAppDir() + "work" + File.separator ; }
    public static String GetReportDir() { return GetAppDir() + "report" + File.separator ; }
    public static String GetScreenshotDir() { return GetAppDir() + "Screenshots" + File.separator ; }

    /**
     * Unlisted languages, English among them, fall back to "ENU"; zh and es are matched by prefix,
     * the rest exactly.
     */
    public static String GetLangName(){
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        if(lang.startsWith("zh")){
            return "CHT";
        }else if(lang.startsWith("es")){
            return "ESP";
        }else if(lang.equals("ja")){
            return "JPN";
        }else if(lang.equals("de")){
            return "GER";
        }else if(lang.equals("fr")) {
            return "FRA";
        }else if(lang.equals("ko")) {
            return "KOR";
        }else{
            return "ENU";
        }
    }

    /**
     * Codes are en 0, zh 1, ja 2, es 3, de 4, fr 5 and ko 6, and any other language is also 0, so
     * 0 alone cannot tell English from an unlisted language.
     */
    public static int getLangCode(){
        String lang = Locale.getDefault().getLanguage();

        if(lang.compareTo("zh") == 0){
            return 1;
        }
        else if(lang.compareTo("en") == 0){
            return 0;
        }
        else if(lang.compareTo("ja") == 0){
            return 2;
        }
        else if(lang.compareTo("ko") == 0){
            return 6;
        }
        else if(lang.compareTo("de") == 0){
            return 4;
        }
        else if(lang.compareTo("es") == 0){
            return 3;
        }
        else if(lang.compareTo("fr") == 0){
            return 5;
        }
        else {
            return 0;
        }
    }

    public static final String APK_NAME_LAUNCHER                    = "com.lannotor.launcher";
    public static final String APK_NAME_ICS                         = "com.lannotor.ics";
    public static final String APK_NAME_IMS2                        = "com.lannotor.ims2";
    public static final String APK_NAME_SETTINGS                    = "com.lannotor.settings";
    public static final String APK_NAME_J2534                       = "com.lannotor.j2534";
    public static final String APK_NAME_SOD                         = "com.lannotor.sod";
    public static final String APK_NAME_VEHICLEUPDATE               = "com.lannotor.vehicleupdate";

    public static final String APK_NAME_ISCAN3ONLINE               = "com.lannotor.iscan3online";
    public static final String APK_NAME_ISCAN3OFF                  = "com.lannotor.iscan3off";
}
