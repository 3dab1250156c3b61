/*
 * Holds what a FileDownloadRunnable reads (URLs, target path and checksum path). It also records
 * progress, seconds left and failure code from the runnable's state reports, for callers to poll.
 * Subclasses supply identity values, thread tracking and the handleState reaction.
 */
package com.lannotor.vehicleupdate;

import java.io.File;

public class FileDownloadTask implements FileDownloadRunnable.TaskRunnableDownloadMethods {

    protected String mMd5FileName;
    protected String mFileName;
    protected long mVer;
    protected int mPos;
    protected long mRemainTime;
    protected int mFailType;

    protected Runnable mDownloadRunnable;
    protected Thread mCurrentThread;
    protected String[] mDownloadUrl;

    protected FileDownloadTask() {
        mVer = 0;
        mPos = 0;
        mRemainTime = 0;
        mFailType = 0;
        mDownloadUrl = null;
    }

    public String[] getDownloadURL() {
        return mDownloadUrl;
    }

    public long getTLID() {
        // overridden by PackageTask
        return 0;
    }

    public short getVersionType() {
        // overridden by PackageTask
        return 0;
    } 
    
    public long getVer() {
        return mVer;
    }

    public String getMD5FileName() {
        return mMd5FileName;
    }

    public String getTargetFileName() {
        return mFileName;
    }

    /**
     * Swaps the extension, e.g. "pkg.zip" becomes "pkg.md5"; a name without a dot makes substring
     * throw.
     */
    protected static String GetMD5File(String pFilename) {
        return pFilename.substring(0, pFilename.lastIndexOf(".")) + ".md5";
    }

    /**
     * Must run before execution, since the runnable reads these fields. Position restarts at 0
     * while the last fail type stays.
     */
    protected void initializeFileTask(long ver, String[] urls, String fileName) {
        this.mVer = ver;
        this.mDownloadUrl = urls;
        this.mFileName = fileName;
        this.mMd5FileName = GetMD5File(fileName);
        this.mPos = 0;
    }

    /**
     * Removes both files so no later run resumes them; returns false in every case.
     */
    public boolean deleteTmpFile() {
        new File(mMd5FileName).delete();
        new File(mFileName).delete();
        return false;
    }

    public int getPosition() {
        return mPos;
    }

    public long getRemainTime() {
        return mRemainTime;
    }

    public int getFailType() {
        return mFailType;
    }

    public Runnable getHTTPDownloadRunnable() {
        return mDownloadRunnable;
    }

    public Thread getCurrentThread() {
        return mCurrentThread;
    }

    /**
     * The base setCurrentThread discards the thread; PackageTask overrides it to keep one.
     */
    public void setDownloadThread(Thread thread) {
        setCurrentThread(thread);
    }
    
    protected void handleState(int state){
    }    
    
    /**
     * A progress report stores percent and seconds left. A failure stores the progress argument as
     * the fail type, e.g. -2 after a write error. Every state then reaches handleState.
     */
    public void handleDownloadState(int state, int pos, long time) {
        switch(state) {
        case Constants.ST_DOWNLOAD_INPROGRESS:
            mPos = pos;
            mRemainTime = time;
            break;
        case Constants.ST_DOWNLOAD_FAIL:
            mFailType = pos;
            break;
        }
        
        handleState(state);
    }
    
    public void recycle() {
    }
    
    public void setCurrentThread(Thread thread) {
    }
}
