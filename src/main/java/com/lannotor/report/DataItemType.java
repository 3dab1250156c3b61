/*
 * Lists the kinds of report element; PrintDocument picks a rendering branch by these values.
 */
package com.lannotor.report;

public enum DataItemType {
    UNKNOWN,
    HTML,
    PAGEBREAK,
    TEXT,
    IMAGE,
    DS,
    FC,
    KV,
    ITEM
}
