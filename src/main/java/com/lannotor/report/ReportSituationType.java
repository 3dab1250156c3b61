/*
 * Maps the report situation codes 0 to 2 to named constants and back.
 */
package com.lannotor.report;

public enum ReportSituationType{
    DIAGNOSIS(0x00), // 診斷
    PRE_SCAN(0x01), // 受測前初測
    POST_SCAN(0x02); // 受測後障礙掃描

    private final int value;

    ReportSituationType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Any code other than 1 or 2, including negative or out-of-range values, falls back to
     * DIAGNOSIS.
     */
    public static ReportSituationType parse(int value){
        switch(value){
            case 0x01: return PRE_SCAN;
            case 0x02: return POST_SCAN;
            default: return DIAGNOSIS;
        }
    }
}
