/*
 * Holds one vehicle's data with unset defaults: empty strings, make_id -1, year 0, and null shot
 * and custid. VehicleEntry names the vehicle table and one column per field, each matching the
 * field name. Erp uses these names as JSON keys when it answers getVehicle.
 */
package com.lannotor.erp;

public final class Vehicle extends BaseProp {
    public String plateno = ""; // 車牌號碼
    public int make_id = -1; // 廠牌編號
    public String make = ""; // 廠牌名稱
    public String model = ""; // 型號
    public String vin = ""; // 17碼VIN
    public String mileage = ""; // 車輛里程數
    public int year = 0; // 年份
    public String engine = ""; // 排氣量
    public byte[] shot = null; // 車輛圖示(原廣)
    public String shot_name = ""; // 車輛圖示檔名(原廣)
    /**
     * Boxed so that a vehicle with no customer keeps null here.
     */
    public Long custid = null;

    public static abstract class VehicleEntry implements BaseEntry {
        public static final String TABLE_NAME = "vehicle";
        public static final String COLNAME_PLATENO      = "plateno";
        public static final String COLNAME_MAKE_ID      = "make_id";
        public static final String COLNAME_MAKE         = "make";
        public static final String COLNAME_MODEL        = "model";
        public static final String COLNAME_VIN          = "vin";
        public static final String COLNAME_MILEAGE      = "mileage";
        public static final String COLNAME_YEAR         = "year";
        public static final String COLNAME_ENGINE       = "engine";
        public static final String COLNAME_SHOT         = "shot";
        public static final String COLNAME_SHOT_NAME    = "shot_name";
        public static final String COLNAME_CUSTID       = "custid";
    }
}
