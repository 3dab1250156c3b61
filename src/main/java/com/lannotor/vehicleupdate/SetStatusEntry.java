/*
 * Property key strings kept as constants, so code writing and reading status entries agrees on the
 * names.
 */
package com.lannotor.vehicleupdate;

public class SetStatusEntry{
    
    public static final String PROP_CMD = "cmd";    
    public static final String PROP_TYPE = "type";
    public static final String PROP_VM = "vm";
    public static final String PROP_VID = "vid";
    public static final String PROP_LANG = "lang";
    public static final String PROP_FILE = "file";
    public static final String PROP_VER = "ver";    
}
