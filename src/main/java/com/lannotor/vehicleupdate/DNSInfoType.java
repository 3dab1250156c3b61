/*
 * Mutable record of an id, a progress value and start and end positions, all zero when
 * constructed.
 */
package com.lannotor.vehicleupdate;

public final class DNSInfoType {
    public int vid;
    public int progress;
    public long startPos;
    public long endPos;
   
    public DNSInfoType()  {
        vid = 0;
        progress = 0;
        startPos = 0;
        endPos   = 0;
    }
    
}
