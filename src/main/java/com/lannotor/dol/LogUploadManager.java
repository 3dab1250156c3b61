/*
 * Uploads a queue of files one at a time as multipart POSTs through PostDataUtil, with the last
 * nine characters of the serial number in the u_name field. It can delete each file once the
 * server accepts it. addFiles fills the queue, start runs the whole upload synchronously, and stop
 * clears the flag so the loop ends before the next file. Progress goes to JavaScript as messages
 * that open, advance and close a progress box, unless reporting is disabled.
 */
package com.lannotor.dol;

import com.lannotor.Common;
import com.lannotor.EventMessageCmd;
import com.lannotor.utils.PostDataUtil;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploadManager {
    private static final String userAgentName = "DiagnosticClient";
    private static final String UPLOAD_API = "http://api-server.example/api/send_log.php";
    private static final String ENCODING_UTF8 = "UTF-8";
    private static final String BOUNDARY = "*****";
    private static final String PROP_U_NAME = "u_name";
    private static final String PROP_FNAME = "fname";

    /**
     * start does not remove entries; only clearFiles empties the queue, so a second start uploads
     * the same files again.
     */
    private final LinkedList<UploadFileInfo> uploadFiles = new LinkedList<>();
    private PostDataUtil util;
    private String sn = "";

    private boolean bReportStatus = true;
    private boolean onUpload = false;

    /**
     * Keeps the last nine characters, e.g. "ABC123456789" becomes "123456789"; an SN shorter than
     * nine makes substring throw StringIndexOutOfBoundsException.
     */
    public LogUploadManager(String SN) {
        sn = SN.substring(SN.length() - 9);
    }

    public void enableReportStatus(boolean benable) {
        bReportStatus = benable;
    }

    /**
     * Recurses into directories and queues only regular files, all with the same deleteWhenFinish;
     * a directory that cannot be listed is skipped.
     */
    public void addFiles(File file, boolean deleteWhenFinish) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    Common.DebugLog("LogUploadManager", String.format("%s (%d)", f.getAbsolutePath(), deleteWhenFinish ? 0 : 1));
                    addFiles(f, deleteWhenFinish);
                }
            }
        } else if (file.isFile()){
            uploadFiles.add(new UploadFileInfo(file, deleteWhenFinish));
        }
    }

    public void clearFiles() {
        uploadFiles.clear();
    }

    public LinkedList<UploadFileInfo> getFiles() {
        return uploadFiles;
    }

    /**
     * Returns the number of files whose response contains "ok". A failed file is not retried, so
     * three files with the second failing return 2. Deletion is tried up to three times, and a
     * failure there is ignored.
     */
    public int start() {
        int count = 0;
        // Opens the progress box with its maximum set to the queue size, even when the queue is
        // empty.
        reportStatus(0, uploadFiles.size());

        if (uploadFiles.size() > 0) {
            util = new PostDataUtil(UPLOAD_API, ENCODING_UTF8);
            util.setConnectTimeout(30 * 1000);
            util.setReadTimeout(30 * 1000);
            util.setBoundary(BOUNDARY);
            util.setHeaderField("User-Agent", userAgentName);
            util.addField(PROP_U_NAME, sn);

            onUpload = true;
            // onUpload is checked before each file, so stop takes effect between files.
            for (int i = 0; i < uploadFiles.size() && onUpload; i++) {
                UploadFileInfo info = uploadFiles.get(i);
                // The position is the zero-based index, so the first of three files shows "0 / 3".
                reportStatus(2, i);
                util.addFile(PROP_FNAME, info.file);

                String result = util.send();
                if (result != null && result.contains("ok")) {
                    count++;
                    if (info.deleteWhenFinish) {
                        for (int failCount = 1; !info.file.delete() && failCount < 3; failCount++) {
                        }
                    }
                }
                // Only the file part is cleared on each pass; u_name is added once before the
                // loop.
                util.clearFile();
            }
            onUpload = false;
        }

        reportStatus(1, null);

        return count;
    }

    public boolean isWorking() {
        return onUpload;
    }

    public void stop() {
        if (util.isWorking()) {
            util.interrupt();
        }

        onUpload = false;
    }

    /**
     * State 0 opens the box and sets its maximum, 2 moves the bar and caption to an index, and 1
     * closes the box. extra must be an Integer for 0 and 2. One JSONObject is reused, with cmd and
     * para1 overwritten before each send; JSON errors are ignored.
     */
    private void reportStatus(int state, Object extra) {
        if (!bReportStatus) return; //not report

        JSONObject json = new JSONObject();
        try {
            switch (state) {
                case 0: {
                    //init
                    json.put("cmd", EventMessageCmd.myVM_SHOW_FC_BOX);
                    Common.sendJavascript(json);
                    json.put("cmd", EventMessageCmd.myVM_SET_FC_PB_MAX);
                    json.put("para1", (int) extra);
                    Common.sendJavascript(json);
                }
                break;

                case 1: {
                    //end
                    json.put("cmd", EventMessageCmd.myVM_CLOSE_FC_BOX);
                    Common.sendJavascript(json);
                }
                break;

                case 2: {
                    int idx = (int) extra;
                    json.put("cmd", EventMessageCmd.myVM_SET_FC_PB_POS);
                    json.put("para1", idx);
                    Common.sendJavascript(json);
                    json.put("cmd", EventMessageCmd.myVM_SET_FC_CAPTION);
                    json.put("para1", String.format(
                            "%s : %d / %d",
                            Common.getLangTxtById("00730"),
                            idx, uploadFiles.size()
                    ));
                    Common.sendJavascript(json);
                }
                break;
            }

        } catch (JSONException e) {

        }
    }
}
