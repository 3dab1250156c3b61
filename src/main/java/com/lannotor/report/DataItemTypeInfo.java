/*
 * Pairs a type's CSS class with the number of strings its row must contain.
 */
package com.lannotor.report;

public class DataItemTypeInfo {
    public String CSS_class;
    public int ColumnNum;

    public DataItemTypeInfo(String CSS_class, int ColumnNum) {
        this.CSS_class = CSS_class;
        this.ColumnNum = ColumnNum;
    }
}
