/*
 * Sets the base table class: SHORTTEST renders with stTable, NORMAL with uTable.
 */
package com.lannotor.report;

public enum DataSetType {
    NORMAL,
    SHORTTEST
}
