/*
 * Pairs a queued file with whether LogUploadManager deletes it after a successful upload.
 */
package com.lannotor.dol;

import java.io.File;

public class UploadFileInfo {
    public File file;
    public boolean deleteWhenFinish;

    public UploadFileInfo(File file, boolean deleteWhenFinish) {
        this.file = file;
        this.deleteWhenFinish = deleteWhenFinish;
    }

    /**
     * Returns the text after the last '/', or null if the path is not a regular file at call time,
     * e.g. after deletion.
     */
    public String getFileName() {
        String filename = null;
        if (file.isFile()) {
            String absFile = file.getAbsolutePath();
            filename = absFile.substring(absFile.lastIndexOf("/") + 1);
        }
        return filename;
    }
}
