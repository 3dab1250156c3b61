/*
 * Mutable version number and description, starting at zero and an empty string.
 */
package com.lannotor.vehicleupdate;

public final class DolVehicleVersion {
    public long    version;
    public String  description;
    
    public DolVehicleVersion() {
        version = 0;
        description = "";
    }

}
