package com.lannotor;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    public final static String ACTION_CONFIG_CHANGED = "com.lannotor.ConfigManager.CONFIG_CHANGED";
    public final static String EXTRA_DATA_NAME = "newConfig";
    private String defaultConfig = "{}";
    private String filePath = "";
    private String fileName = "";

    /**
     * init
     * @param filePath
     * @param fileName
     * @param defaultConfig
     */
    public ConfigManager(String filePath, String fileName, String defaultConfig){
        // Both values are trimmed before the checks, so names made only of whitespace are
        // rejected. A null path or name throws NullPointerException.
        filePath = filePath.trim();
        fileName = fileName.trim();
        if(filePath.length() == 0) throw new IllegalArgumentException("Config file path can not be empty.");
        else if(fileName.length() == 0) throw new IllegalArgumentException("Config file name can not be empty.");
        this.filePath = filePath;
        this.fileName = fileName;
        this.defaultConfig = defaultConfig;
    }

    /**
     * read config from config file.
     *
     * @return JSONObject
     */
    public JSONObject read() throws JSONException, IOException {
        return readUIConfigJSON();
    }

    /**
     * save config to config file.
     *
     * @param context context
     * @param configJSONObject values to merge into the stored config
     */
    public void save(Context context, JSONObject configJSONObject) throws JSONException, IOException{
        // read UIConfig.conf and merge the new values into it.
        JSONObject UIConfigJSON = readUIConfigJSON();
        // Only keys already in the stored config are merged, and unknown keys are ignored. The
        // whole object is then rewritten, replacing the file.
        BaseTools.copyJSONValue(UIConfigJSON, configJSONObject);

        // write JSONObject to UIConfig.conf
        writeUIConfigJSON(UIConfigJSON);
    }

    /**
     * reset config to default.
     *
     * @param context context
     */
    public void reset(Context context) throws JSONException, IOException {
        // Overwrites every default key with its default value and writes the file.
        save(context, new JSONObject(defaultConfig));
    }


    /////////////////////////// privates ///////////////////////////


    /**
     * save JSONObject to UIConfig.conf file.
     *
     * @param UIConfigJSON user interface config json object
     */
    private void writeUIConfigJSON(JSONObject UIConfigJSON) throws IOException {
        // append is false, so each save replaces the whole file.
        BaseTools.writeFileToSD(filePath, fileName, UIConfigJSON.toString().getBytes(), false, true);
    }

    /**
     * read JSONObject from UIConfig.conf file.
     *
     * @return user interface config json object
     */
    private JSONObject readUIConfigJSON() throws JSONException{
        // Starts from the defaults and overlays file values for known keys. Keys in the file that
        // are not among the defaults are dropped from the result and from the next save.
        JSONObject UIConfigJSON = new JSONObject(defaultConfig);
        JSONObject UIConfigFromFile = null;
        try {
            String UIConfigStr = BaseTools.readTxtFileFromSD(filePath, fileName);
            if (!(UIConfigStr == null || UIConfigStr.length() <= 0))
                UIConfigFromFile = new JSONObject(UIConfigStr);
        } catch (IOException e) {
            Common.DebugLog(Autoland.APP_TAG, "readTxtFile fail. " + e.getMessage());
        } catch (JSONException e) {
            Common.DebugLog(Autoland.APP_TAG, "There is some wrong content in UIConfig.");
        }
        // A missing, empty, unreadable or invalid file causes the defaults to be written back. If
        // that write fails, it is only logged and the defaults are still returned.
        if (UIConfigFromFile == null) {
            try {
                writeUIConfigJSON(UIConfigJSON);
            } catch (IOException e) {
                Common.DebugLog(Autoland.APP_TAG, "writeUIConfigJSON fail.");
            }
        }
        else
            BaseTools.copyJSONValue(UIConfigJSON, UIConfigFromFile);
        return UIConfigJSON;
    }
}
