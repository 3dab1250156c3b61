/*
 * Maps the report job codes to named types and back. The codes come in blocks by action: print
 * 0x01–0x05, get 0x0B, save 0x15–0x19, batch clear 0x1F, batch add 0x20, mail 0x29–0x2D. Within
 * the print, save and mail blocks, the offset from the block's first code picks the target, from
 * DOLPAGE at +0 through BATCH at +4.
 */
package com.lannotor.report;

public enum ReportJobType{
    UNKNOWN(0x00),
    PRINT_DOLPAGE(0x01), PRINT_OBDII(0x02), PRINT_SCREEN(0x03), PRINT_SHORTTEST(0x04), PRINT_BATCH(0x05),
    GET_DOLPAGE(0x0B),
    SAVE_DOLPAGE(0x15), SAVE_OBDII(0x16), SAVE_SCREEN(0x17), SAVE_SHORTTEST(0x18), SAVE_BATCH(0x19),
    BATCH_CLEAR(0x1F),
    BATCH_ADD(0x20),
    MAIL_DOLPAGE(0x29), MAIL_OBDII(0x2A), MAIL_SCREEN(0x2B), MAIL_SHORTTEST(0x2C), MAIL_BATCH(0x2D);

    private final int value;

    ReportJobType(final int value){
        this.value = value;
    }

    public int getValue(){
        return this.value;
    }

    /**
     * Turns a raw code back into its constant with an explicit case per code. Any unlisted code,
     * including 0x00, falls to UNKNOWN instead of throwing. For example, parse(0x16) gives
     * SAVE_OBDII and parse(0x06) gives UNKNOWN.
     */
    public static ReportJobType parse(int value){
        switch(value){
            case 0x01: return PRINT_DOLPAGE;
            case 0x02: return PRINT_OBDII;
            case 0x03: return PRINT_SCREEN;
            case 0x04: return PRINT_SHORTTEST;
            case 0x05: return PRINT_BATCH;

            case 0x0B: return GET_DOLPAGE;

            case 0x15: return SAVE_DOLPAGE;
            case 0x16: return SAVE_OBDII;
            case 0x17: return SAVE_SCREEN;
            case 0x18: return SAVE_SHORTTEST;
            case 0x19: return SAVE_BATCH;

            case 0x1F: return BATCH_CLEAR;

            case 0x20: return BATCH_ADD;

            case 0x29: return MAIL_DOLPAGE;
            case 0x2A: return MAIL_OBDII;
            case 0x2B: return MAIL_SCREEN;
            case 0x2C: return MAIL_SHORTTEST;
            case 0x2D: return MAIL_BATCH;

            default:return UNKNOWN;
        }
    }
}
