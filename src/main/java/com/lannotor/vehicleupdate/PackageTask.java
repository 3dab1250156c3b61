/*
 * Download task for one package: it builds its own FileDownloadRunnable and forwards every state
 * to the shared DownloadManager from getInstance, whose lock also guards the current thread.
 */
package com.lannotor.vehicleupdate;

public class PackageTask extends FileDownloadTask {
    
    private static DownloadManager sDownloadManager;
    private int mVid;
    private short mLanguage;
    private short mVersionType;

    PackageTask() {
        super();
        
        mVid = 0;
        mLanguage = 0;
        mVersionType = 0;
        
        mDownloadRunnable = new FileDownloadRunnable(this);
        sDownloadManager = DownloadManager.getInstance();
    }      

    @Override
    public long getTLID() {
        // Version type lands in bits 48 and up, language in bits 32-47 and vid in the low 32: type
        // 1, language 2 and vid 3 give 0x0001000200000003.
        return ((long)(mVersionType << 16 | mLanguage)) << 32 | ((long)mVid);
    }

    @Override
    protected void handleState(int state) {
        sDownloadManager.handleState(this, state);
    }

    @Override
    public Thread getCurrentThread() {
        synchronized (sDownloadManager) {
            return mCurrentThread;
        }
    }

    /**
     * Written by the worker thread and read by others, so both sides lock the same manager object.
     */
    @Override
    public void setCurrentThread(Thread thread) {
        synchronized (sDownloadManager) {
            mCurrentThread = thread;
        }
    }

    void initializePackageTask(int vid, short language, long ver, String[] urls, String fileName, short VersionType) {
        this.mVid = vid;
        this.mLanguage = language;
        this.mVersionType = VersionType;
        
        initializeFileTask(ver, urls, fileName);
    }
    
    @Override
    public short getVersionType() {
        return mVersionType;
    }

    @Override
    public void recycle() {
    }
}
