/*
 * Tests the Erp plugin through WebUi. The behavior database keeps one row per behavior and counts
 * repeats, and a direct upgrade call on AutolandDBHelper must leave no open transaction. Company
 * records are chosen by a source index, and fields set with updateCompany are combined with the
 * defaults. A vehicle lookup by plate number is also checked.
 */
package com.lannotor.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.lannotor.doloff.WebUi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErpTest {
    @Test
    public void behaviorDatabaseCountsRepeatedBehaviors() throws Exception {
        WebUi web = WebUi.start();
        // readConfig is called before the database is opened by name.
        web.call("Common", "readConfig", "[]");
        assertEquals(1, web.call("Erp", "getDbInfo", "[\"VM3C4D5E6F\"]").json().getInt("version"));
        String use = "[{\"bgroup\":2,\"name\":\"Engine\",\"path\":\"/dol/engine\",\"description\":\"engine menu\"}]";
        // Adding the same behavior twice must give one row with counter 2, not two rows.
        assertTrue(web.call("Erp", "addBehavior", use).ok());
        assertTrue(web.call("Erp", "addBehavior", use).ok());
        assertTrue(web.call("Erp", "addBehavior", "[{\"bgroup\":1,\"name\":\"ABS\",\"path\":\"/dol/abs\"}]").ok());

        JSONArray rows = new JSONArray(web.call("Erp", "getBehaviorDb", "[]").text);
        assertEquals(2, rows.length());
        // Rows must come back with ABS (counter 1) first and Engine (counter 2) second.
        assertEquals("ABS", rows.getJSONObject(0).getString("name"));
        assertEquals(1, rows.getJSONObject(0).getInt("counter"));
        assertEquals("engine menu", rows.getJSONObject(1).getString("description"));
        assertEquals(2, rows.getJSONObject(1).getInt("counter"));

        // a later app version upgrades the file over several versions in one transaction
        AutolandDBHelper helper = new AutolandDBHelper(web.activity, "VM3C4D5E6F");
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 1, 3);
        // After an upgrade from 1 to 3, no transaction may be left open.
        assertFalse(db.inTransaction());
        helper.close();
    }

    @Test
    public void companyComesFromItsSourceAndTheUserFile() throws Exception {
        WebUi web = WebUi.start();
        // Index 0 and the unknown index 100 both give the Taiwan record before any user data
        // exists; 1 gives the USA one.
        assertEquals("Company name (Taiwan)", web.call("Erp", "getCompany", "[0]").json().getString("name"));
        assertEquals("Company e-mail (USA)", web.call("Erp", "getCompany", "[1]").json().getString("e_mail"));
        assertEquals("Company name (Taiwan)", web.call("Erp", "getCompany", "[100]").json().getString("name"));

        assertTrue(web.call("Erp", "updateCompany", "[{\"name\":\"Ace Garage\",\"telephone\":\"555-0100\"}]").ok());
        // After the update, index 100 takes name and telephone from the user file, and address,
        // which was not sent, from the default.
        JSONObject own = web.call("Erp", "getCompany", "[100]").json();
        assertEquals("Ace Garage", own.getString("name"));
        assertEquals("555-0100", own.getString("telephone"));
        assertEquals("Company address (Taiwan)", own.getString("address"));
        // An update with no argument must fail.
        assertFalse(web.call("Erp", "updateCompany", "[]").ok());
    }

    @Test
    public void vehicleIsAnsweredByPlateNumber() throws Exception {
        WebUi web = WebUi.start();
        // An unknown plate still gets an answer: the plate echoed back and make id -1.
        JSONObject vehicle = web.call("Erp", "getVehicle", "[\"ABC-123\"]").json();
        assertEquals("ABC-123", vehicle.getString(Vehicle.VehicleEntry.COLNAME_PLATENO));
        assertEquals(-1, vehicle.getInt(Vehicle.VehicleEntry.COLNAME_MAKE_ID));
    }
}
