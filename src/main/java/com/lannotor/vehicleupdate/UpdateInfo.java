/*
 * Mutable holder for one update's version, file, description and status; Reset restores the zero
 * and empty-string defaults the constructor uses.
 */
package com.lannotor.vehicleupdate;

public final class UpdateInfo {
    public long m_nVersion;
    public String m_strFile;
    public String m_strDes;
    public int m_nUpdateStatus;
        
    UpdateInfo(){
        Reset();
    }
    
    public void Reset(){
        m_nUpdateStatus = 0;
        m_nVersion = 0;
        m_strFile = "";
        m_strDes = "";
    }
}
