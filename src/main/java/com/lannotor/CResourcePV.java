/*
 * A non-blocking counter of free resources guarded by the instance lock. seizeRes takes one only
 * while the count is positive, revert gives one back with no upper bound, and isExist is true
 * exactly when the count is zero.
 */
package com.lannotor;

public final class CResourcePV {

    private int iCount;

    public CResourcePV(int iCount) {
        this.iCount = iCount;
    }

    public boolean isExist() {
        synchronized (this) {
            return iCount == 0;
        }
    }
    public boolean seizeRes() {
        synchronized (this) {
            if (iCount > 0) {
                iCount--;
                return true;
            } else {
                return false;
            }
        }
    }
    public void revert() {
        synchronized (this) {
            iCount++;
        }
    }
}
