/*
 * Plain holder for a package's id, version, description, language and up-to-date flag; language
 * defaults to "ENU".
 */
package com.lannotor.vehicleupdate;

public final class PkgInfoType {
    public int vid;
    public long ver;
    public String des;
    public String lang;
    public boolean isUptodate;

    public PkgInfoType() {
        vid = 0;
        ver = 0;
        lang = "ENU";
        isUptodate = false;
    }
}
