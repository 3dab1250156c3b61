/*
 * Exposes ERP functions to the Cordova web layer. execute maps each action string to a handler
 * that reads its JSONArray arguments and answers through the CallbackContext. getDbInfo must run
 * first, because it opens the AutolandDBManager that the behavior actions share. Until then
 * getBehaviorDb returns an empty array and addBehavior fails. Company data comes either from
 * built-in string resources or from a user file kept by ConfigManager. getCompany and
 * updateCompanyAction use the same directory, file name and default text, so a saved company is
 * what later reads return.
 */
package com.lannotor.erp;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.lannotor.Autoland;
import com.lannotor.BaseTools;
import com.lannotor.Common;
import com.lannotor.ConfigManager;
import com.lannotor.doloff.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Erp extends CordovaPlugin {

    // 元素
    private static final String TAG = "ERP";
    /**
     * Action names are matched exactly, case included, against the action string in execute.
     */
    private final String getDbInfoActionName = "getDbInfo";
    private final String getBehaviorDbActionName = "getBehaviorDb";
    private final String addBehaviorActionName = "addBehavior";

    private final String getCompanyActionName = "getCompany";
    private final String updateCompanyActionName = "updateCompany";
    private final String getVehicleActionName = "getVehicle";
    /**
     * The activity captured in initialize, used for resources and to open the database manager.
     */
    private Context context = null;
    /**
     * Activation id from the most recent getDbInfo call.
     */
    private String act_id = "";
    /**
     * Opened by getDbInfo and closed in onDestroy. It stays null until getDbInfo succeeds, and
     * both behavior handlers check for that.
     */
    private AutolandDBManager manager = null;
    /**
     * File name under Autoland.ErpDir that holds the user-edited company info.
     */
    private static final String CompanyInfoFile = "company_info";
    /**
     * Template with all six company keys blank, so every key exists before resource values are
     * filled in.
     */
    private static final String defaultCompanyInfo = "{\"name\":\"\",\"address\":\"\",\"telephone\":\"\",\"fax\":\"\",\"website\":\"\",\"e_mail\":\"\"}";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        context = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Every call is written to the debug log and the log file before dispatch, unknown actions
        // included.
        final String msg = String.format("[Plugin] [action]%s [args]%s", action, args.toString());
        Common.DebugLog(TAG, msg);
        Common.writeLog(msg);

        if (getDbInfoActionName.equals(action)) {
            getDbInfoAction(args, callbackContext);
        } else if (getBehaviorDbActionName.equals(action)) {
            // Database reads and writes run on Cordova's thread pool, while the other actions
            // finish on the calling thread.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getBehaviorDbAction(args, callbackContext);
                }
            });
        } else if (addBehaviorActionName.equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    addBehaviorAction(args, callbackContext);
                }
            });
        } else if (getCompanyActionName.equals(action)) {
            getCompanyAction(args, callbackContext);
        } else if (updateCompanyActionName.equals(action)) {
            updateCompanyAction(args, callbackContext);
        } else if(getVehicleActionName.equals(action)) {
            getVehicleAction(args, callbackContext);
        } else {
            // Returning false tells Cordova that this plugin does not handle the action.
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the database opened by getDbInfo, if one was opened.
        if (manager != null) {
            manager.close();
        }
        super.onDestroy();
    }

    /*
     * args[0] String activation id
     */
    private void getDbInfoAction(JSONArray args, CallbackContext callbackContext) {
        JSONObject result = new JSONObject();
        try {
            // If args[0] is missing, getString throws JSONException before the manager is touched,
            // so the previous manager stays in place.
            act_id = args.getString(0);
            // Replaces any earlier manager. If the database cannot be opened, the constructor's
            // exception goes to the second catch, which reports its message, and the manager is
            // unchanged.
            manager = new AutolandDBManager(context, act_id);
            result.put("version", 1);
            callbackContext.success(result);
        } catch (JSONException e) {
            callbackContext.error("[getDbInfo] JSONException.");
        } catch(SQLiteCantOpenDatabaseException e) {
            callbackContext.error(String.format("[getDbInfo] %s", e.getLocalizedMessage()));
        }
    }

    private void getBehaviorDbAction(JSONArray args, CallbackContext callbackContext) {
        JSONArray result = new JSONArray();
        try {
            if (manager != null) {
                // Calls getBehavior with null and converts each returned row with toJSON. A
                // JSONException stops the loop, but the rows already added are still returned as
                // success.
                List<BehaviorInfo> bList = manager.getBehavior(null);
                for (BehaviorInfo behaviorInfo : bList) {
                    result.put(behaviorInfo.toJSON());
                }
            }
        } catch (JSONException e) {

        }
        callbackContext.success(result);
    }

    /*
     * args[0] JSONObject behavior info
     */
    private void addBehaviorAction(JSONArray args, CallbackContext callbackContext) {
        if (manager != null) {
            try {
                // args[0] must be a JSON object; a missing or non-object value produces the
                // [JSONException] error.
                JSONObject behaviorInfoObj = args.getJSONObject(0);
                BehaviorInfo obj = new BehaviorInfo(behaviorInfoObj);
                // The manager's boolean result picks success or the generic failure message. The
                // same message is sent when getDbInfo has not run.
                if (manager.addBehavior(obj)) {
                    callbackContext.success();
                } else {
                    callbackContext.error("[addBehavior] fail.");
                }
            } catch (JSONException e) {
                callbackContext.error("[JSONException]");
            }
        } else {
            callbackContext.error("[addBehavior] fail.");
        }
    }

    private void getCompanyAction(JSONArray args, CallbackContext callbackContext) {
        int source;
        try {
            // args[0] is an integer source code, which CompanySourceType.parse turns into a source
            // type.
            source = args.getInt(0);
            CompanySourceType companySourceType = CompanySourceType.parse(source);
            Company comp = getCompany(context, companySourceType);
            // The keys match the defaultCompanyInfo template, so the web layer gets the same shape
            // it sends to updateCompany.
            JSONObject result = new JSONObject();
            result.put("name", comp.name);
            result.put("address", comp.address);
            result.put("telephone", comp.telephone);
            result.put("fax", comp.fax);
            result.put("website", comp.website);
            result.put("e_mail", comp.e_mail);
            callbackContext.success(result);
        } catch (JSONException e) {
            callbackContext.error("[getCompany] JSONException.");
        }
    }

    // 更新公司資訊到使用者自訂檔案
    private void updateCompanyAction(JSONArray args, CallbackContext callbackContext) {
        ConfigManager configManager;
        try {
            // args[0] is the whole company object to store.
            JSONObject params = args.getJSONObject(0);
            // Uses the same directory, file and default text as getCompany's USER_DEFINE branch,
            // so that branch reads back what is saved here. Any failure, including a null default
            // object, is reported with its message.
            configManager = new ConfigManager(Autoland.ErpDir, CompanyInfoFile,
                    getDefaultCompanyInfo(context, CompanySourceType.USER_DEFINE).toString());

            configManager.save(context, params);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("[updateCompany] Exception! \n" + e.getMessage());
        }
    }

    private void getVehicleAction(JSONArray args, CallbackContext callbackContext) {
        try {
            Vehicle veh = getVehicleByPlateNo(args.getString(0), context);
            JSONObject result = new JSONObject();
            // Each Vehicle field is written under its VehicleEntry column name. A null custid
            // leaves that key out, because org.json's put removes the mapping for a null value.
            result.put(Vehicle.VehicleEntry.COLNAME_PLATENO, veh.plateno);
            result.put(Vehicle.VehicleEntry.COLNAME_MAKE_ID, veh.make_id);
            result.put(Vehicle.VehicleEntry.COLNAME_MAKE, veh.make);
            result.put(Vehicle.VehicleEntry.COLNAME_MODEL, veh.model);
            result.put(Vehicle.VehicleEntry.COLNAME_VIN, veh.vin);
            result.put(Vehicle.VehicleEntry.COLNAME_MILEAGE, veh.mileage);
            result.put(Vehicle.VehicleEntry.COLNAME_YEAR, veh.year);
            result.put(Vehicle.VehicleEntry.COLNAME_ENGINE, veh.engine);
            result.put(Vehicle.VehicleEntry.COLNAME_SHOT, veh.shot);
            result.put(Vehicle.VehicleEntry.COLNAME_SHOT_NAME, veh.shot_name);
            result.put(Vehicle.VehicleEntry.COLNAME_CUSTID, veh.custid);
            callbackContext.success(result);
        } catch (JSONException e) {
            callbackContext.error("[getVehicle] JSONException.");
        }
    }

    public static Company getCompany(Context context, CompanySourceType companySourceType) {
        Company comp = new Company();
        try {
            JSONObject result;
            // AUTOLAND_TW and AUTOLAND_USA come straight from string resources. USER_DEFINE, and
            // any other value, read the user file, whose default text is the USER_DEFINE resource
            // defaults.
            switch (companySourceType) {
                case AUTOLAND_TW:
                case AUTOLAND_USA:
                    result = getDefaultCompanyInfo(context, companySourceType);
                    break;
                case USER_DEFINE:
                default:
                        // 讀取使用者自訂檔案
                        ConfigManager configManager = new ConfigManager(Autoland.ErpDir, CompanyInfoFile,
                                getDefaultCompanyInfo(context, CompanySourceType.USER_DEFINE).toString());
                        result = configManager.read();
                    break;
            }
            // getString throws if a key is missing. The catch below swallows that, so the returned
            // Company keeps only the fields assigned before the failure.
            comp.name = result.getString("name");
            comp.address = result.getString("address");
            comp.telephone = result.getString("telephone");
            comp.fax = result.getString("fax");
            comp.website = result.getString("website");
            comp.e_mail = result.getString("e_mail");
        } catch (Exception e) {}
        return comp;
    }

    private static JSONObject getDefaultCompanyInfo(Context context, CompanySourceType companySourceType) {
        try {
            JSONObject result = new JSONObject(defaultCompanyInfo);
            Resources res = context.getResources();
            String mtype = BaseTools.getMtype();
            // USA strings are used for AUTOLAND_USA, and for USER_DEFINE when BaseTools.getMtype()
            // starts with "ISCANSF"; every other case gets TW strings. For example, USER_DEFINE
            // with an mtype lacking that prefix gets the TW set, and AUTOLAND_TW always does.
            if (companySourceType.equals(CompanySourceType.AUTOLAND_USA) ||
                    (companySourceType.equals(CompanySourceType.USER_DEFINE) && mtype.startsWith("ISCANSF"))
                    ) {
                // for USA
                result.put("name", res.getString(R.string.autoland_usa_name));
                result.put("address", res.getString(R.string.autoland_usa_address));
                result.put("telephone", res.getString(R.string.autoland_usa_telephone));
                result.put("fax", res.getString(R.string.autoland_usa_fax));
                result.put("website", res.getString(R.string.autoland_usa_website));
                result.put("e_mail", res.getString(R.string.autoland_usa_email));
            } else {
                // for TW
                result.put("name", res.getString(R.string.autoland_tw_name));
                result.put("address", res.getString(R.string.autoland_tw_address));
                result.put("telephone", res.getString(R.string.autoland_tw_telephone));
                result.put("fax", res.getString(R.string.autoland_tw_fax));
                result.put("website", res.getString(R.string.autoland_tw_website));
                result.put("e_mail", res.getString(R.string.autoland_tw_email));
            }
            return result;
        } catch (Exception e) {
            Common.DebugLog(TAG, "[getDefaultCompanyInfo] Exception: " + e.getMessage());
        }
        // Null is returned only when building the object threw. A caller that calls toString on it
        // then throws inside its own try block.
        return null;
    }

    // TODO getVehicleByPlateno
    public static Vehicle getVehicleByPlateNo(String plateNo, Context context)
    {
        Vehicle veh = new Vehicle();

        veh.plateno = plateNo;

        return veh;
    }

    // TODO getCustomerByName
    public static Customer getCustomerByName(String name, Context context) {
        Customer cust = new Customer();

        cust.name = name;

        return cust;
    }

    // TODO getCustomerById
    public static Customer getCustomerById(Long custid, Context context) {
        return null;
    }

}
