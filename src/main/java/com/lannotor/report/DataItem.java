/*
 * Holds one report element. type picks how PrintDocument renders the element, and the Object
 * fields hold type-specific values: a String[] of cells for tabular types, a File for IMAGE, or a
 * String for HTML and TEXT.
 */
package com.lannotor.report;

public class DataItem {
    public DataItemType type;
    public Object cell_no;
    public Object data;
    public Object style;
    public Object rTable;

    public DataItem() {
    }

    public DataItem(DataItemType type) {
        this.type = type;
        // Only PAGEBREAK gets defaults here. Its data becomes an empty string because the renderer
        // skips items with null data; other types leave every field null.
        if (type.equals(DataItemType.PAGEBREAK)) {
            cell_no = 0;
            data = "";
        }
    }

    public DataItem(DataItemType type, Object line) {
        this.type = type;
        // Empty cell_no, rTable and style mean the item joins no row group.
        cell_no = "";
        rTable = "";
        style = "";
        data = line;
    }

    public DataItem(DataItemType type, Object cell_no, Object line) {
        this.type = type;
        this.cell_no = cell_no;
        rTable = "";
        style = "";
        data = line;
    }

    public DataItem(DataItemType type, Object cell_no, Object rTable,
                    Object style, Object line) {
        this.type = type;
        this.cell_no = cell_no;
        this.rTable = rTable;
        this.style = style;
        data = line;
    }
}
