/*
 * Records one print job: the plate number, the report job type (UNKNOWN until set) and an argument
 * string. They are stored in the printhistory table, whose column names PrintHistoryEntry gives.
 */
package com.lannotor.report;

import com.lannotor.erp.BaseProp;

public class PrintRecord extends BaseProp {
    public String plateno = "";
    public ReportJobType type = ReportJobType.UNKNOWN;
    public String args = "";

    public static  abstract class PrintHistoryEntry implements BaseEntry {
        public static final String TABLE_NAME   = "printhistory";
        public static final String COLNAME_PLATENO  = "plateno";
        public static final String COLNAME_TYPE     = "type";
        public static final String COLNAME_ARGS     = "args";
    }
}
