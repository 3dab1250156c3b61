/*
 * Holds a version's code, name and file; code starts at 0.
 */
package com.lannotor.dol;

public class VersionInfo {
    public int versionCode;
    public String versionName;
    public String versionFile;
    
    public VersionInfo(){
    	this.versionCode = 0;
    }
}
