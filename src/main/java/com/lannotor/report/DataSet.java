/*
 * Groups report items under an optional title. The default is a NORMAL set with an empty, mutable
 * list, and the three-argument constructor keeps the given list reference.
 */
package com.lannotor.report;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    public DataSetType type;
    public String title;
    public List<DataItem> data;

    public DataSet() {
        this.type = DataSetType.NORMAL;
        this.data = new ArrayList<DataItem>();
    }

    public DataSet(DataSetType type, String title, List<DataItem> data) {
        this.type = type;
        this.title = title;
        this.data = data;
    }
}
