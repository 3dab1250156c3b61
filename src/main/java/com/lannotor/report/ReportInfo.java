/*
 * Collects the property key names for report settings: situation, output directory, page break,
 * title and content; the company and customer include flags, job type, recipient and sender; and
 * vehicle fields. Key spellings can differ from storage columns: PROP_PLATENO is plateNo, while
 * Vehicle's column is plateno.
 */
package com.lannotor.report;

public class ReportInfo {
    public final static String PROP_SITUATIONTYPE = "situationType";
    public final static String PROP_UDISK_DIR = "udisk_dir";
    public final static String PROP_PAGEBREAK = "pageBreak";
    public final static String PROP_TITLE = "title";
    public final static String PROP_CONTENT = "content";

    public final static String PROP_INCLUDECOMPANY = "includeCompany";
    public final static String PROP_INCLUDECUSTOMER = "includeCustomer";
    public final static String PROP_JOBTYPE = "jobType";
    public final static String PROP_RECIPIENT = "recipient";
    public final static String PROP_SENDER = "sender";

    public final static String PROP_MAKE = "make";
    public final static String PROP_MODEL = "model";
    public final static String PROP_VIN = "vin";
    public final static String PROP_MILEAGE = "mileage";
    public final static String PROP_PLATENO = "plateNo";
    public final static String PROP_REPAIRORDER = "repairOrder";
}
