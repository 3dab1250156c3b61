/*
 * Downloads one package file on a pool thread in two stages. It first fetches checksum text from
 * the first URL, polling while the body starts with "processing", and saves it to the MD5 file. It
 * then streams the second URL into the target file, resuming a partial file when the server
 * honours a Range request. Outcomes go back through TaskRunnableDownloadMethods:
 * handleDownloadState reports start, percent with seconds left, completion or a failure code, and
 * setDownloadThread exposes the running thread so the owner can interrupt it to cancel. Completion
 * is reported only after DownloadManager.compareMD5WithServer accepts the file.
 */
package com.lannotor.vehicleupdate;

import com.lannotor.Common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class FileDownloadRunnable implements Runnable {
    protected static final String TAG = "FileDownloadRunnable";
    protected static final int BUFFER_SIZE = 1024 * 1024;
    
    /**
     * Both byte counts include any resumed prefix, so percentages describe the whole file rather
     * than just this session.
     */
    protected long totalSize = 0;
    protected long downloadedSize = 0;
    protected boolean bSupportResume = true;  
    protected TaskRunnableDownloadMethods mDownloadTask;
    
    /**
     * Callbacks the runnable needs from its owner: source URLs, target and checksum paths,
     * partial-file removal, state reports, thread registration and identity values;
     * FileDownloadTask implements it.
     */
    public interface TaskRunnableDownloadMethods {
        public String[] getDownloadURL();

        public String getMD5FileName();

        public String getTargetFileName();

        public boolean deleteTmpFile();

        public void handleDownloadState(int state, int progress, long time);

        public void setDownloadThread(Thread thread);

        public long getTLID();

        public long getVer();

        public short getVersionType();
    }

    public FileDownloadRunnable(TaskRunnableDownloadMethods downloadTask) {
        mDownloadTask = downloadTask;
    }

    public TaskRunnableDownloadMethods GetTask() {
        return mDownloadTask;
    }

    protected void showError(String msg){
    }
    
    /**
     * Removes the partial files before reporting, so the next attempt starts over instead of
     * resuming bad data.
     */
    protected void OnFailAndDeleteFile(int nState) {
        mDownloadTask.deleteTmpFile();        
        mDownloadTask.handleDownloadState(Constants.ST_DOWNLOAD_FAIL, nState, 0);
        mDownloadTask.setDownloadThread(null);
    }

    /**
     * Failure codes travel in the progress argument: -2 for a write error, -1 for a network error
     * and 0 for a cancel. These handlers keep the partial file, so a later run can resume it.
     */
    protected void OnWriteFail() {
        mDownloadTask.handleDownloadState(Constants.ST_DOWNLOAD_FAIL, -2, 0);
        mDownloadTask.setDownloadThread(null);
    }

    protected void OnInternetFail() {
        mDownloadTask.handleDownloadState(Constants.ST_DOWNLOAD_FAIL, -1, 0);
        mDownloadTask.setDownloadThread(null);
    }

    protected void OnCancel() {
        mDownloadTask.handleDownloadState(Constants.ST_DOWNLOAD_FAIL, 0, 0);
        mDownloadTask.setDownloadThread(null);
    }

    @Override
    public String toString() {
        return Long.toString(mDownloadTask.getTLID(), 16);
    }

    public void run() {
        // Registered before any work so a cancel can interrupt this thread; the finally block
        // clears it again on every exit.
        mDownloadTask.setDownloadThread(Thread.currentThread()); 
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            downloadFile(mDownloadTask.getDownloadURL(), mDownloadTask.getTargetFileName(), mDownloadTask.getMD5FileName());
        } catch (InterruptedException e) {
            OnCancel();
        } finally {
            // Cleared again even after the On* handlers did so. Resetting the interrupt flag below
            // keeps a cancel from carrying over into the next task run on this pooled thread.
            mDownloadTask.setDownloadThread(null);

            // Clears the thread's interrupt flag
            Thread.interrupted();
        }
    }
    
    /**
     * Expects exactly two URLs, checksum first; a null or differently sized array returns without
     * reporting any state.
     */
    private void downloadFile(String[] downloadUrl, String pFileName, String pMD5FileName) throws InterruptedException {
        String newline = System.getProperty("line.separator");//This will retrieve line separator dependent on OS.
        BufferedWriter out = null;
        
        if (downloadUrl == null || downloadUrl.length != 2) return;
        
        try {
            // report that the download has started
            mDownloadTask.handleDownloadState(Constants.ST_DOWNLOAD_NONE, 0, 0);

            // Leaves only by break after saving a 200 answer, or by return on an error status or
            // write failure. With no retry limit, an interrupt is what stops endless "processing"
            // answers.
            while (true) {
                // first fetch the MD5 info, retrying while the server is still processing
                URL url = new URL(downloadUrl[0]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Uses a 15 s connect timeout and a 100 s read timeout; expiry surfaces as
                // SocketTimeoutException.
                conn.setConnectTimeout(5000 * 3);
                conn.setReadTimeout(5000 * 20);
                conn.setRequestProperty("User-Agent", "LannoTor-iSCAN3");
    
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.connect();

                if(Thread.interrupted()){
                    conn.disconnect();
                    throw new InterruptedException();
                }

                BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream()));

                StringBuilder responseStrBuilder = new StringBuilder();
                
                String result;
                // Lines are re-joined with the platform separator, so the saved checksum text ends
                // with one.
                while ((result = streamReader.readLine()) != null) {
                    responseStrBuilder.append(result);
                    responseStrBuilder.append(newline);
                }
            
                streamReader.close();
                
                Common.DebugLog(TAG, String.format("md5 [url_0]%s [code]%d [echo]%s", url.toString(), conn.getResponseCode(), responseStrBuilder.toString()));
                
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {                    
                    if (responseStrBuilder.toString().startsWith("processing")) {          
                        conn.disconnect();
                        Thread.sleep(2500);
                        continue;
                    }
                    
                    // save the MD5 response to the MD5 file
                    String content = responseStrBuilder.toString();
                    // A failure writing or closing the checksum file reports -2 and stops before
                    // the file URL is contacted.
                    out = null;
                    try {
                       out = new BufferedWriter(new FileWriter(pMD5FileName));
                       out.write(content);
                    } catch (IOException e) {                   
                        OnWriteFail();
                        return;
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            OnWriteFail();
                            return;
                        }    
                    }
                    conn.disconnect();
                    break;
                } else {                    
                    Common.DebugLog(TAG, String.format("[URL error] %s", responseStrBuilder.toString()));
                    conn.disconnect();
                    OnInternetFail();
                    return;
                }
            }
            
            //
            // start download file
            // 
            
            URL url = new URL(downloadUrl[1]);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            Common.DebugLog(TAG, String.format("download [url_1]%s into %s", url.toString(), pFileName));
            conn.setConnectTimeout(5000 * 3);
            conn.setReadTimeout(5000 * 20);
            conn.setRequestProperty("User-Agent", "LannoTor-iSCAN3");
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            
            BufferedInputStream in = null;
            BufferedOutputStream bufOut = null;
            int percent = 0;
            long nStart = 0, nOld;
            long time;
            long second;
            
            File tmpFile = new File(pFileName);
            // Example: a 500 byte leftover file sends "bytes=500-" and sets nStart to 500.
            if(bSupportResume && (tmpFile.exists())) {
                conn.setRequestProperty("Range", 
                        String.format("bytes=%d-", tmpFile.length()));
                nStart = tmpFile.length();
            }
            
            conn.connect();
            
            Common.DebugLog(TAG, String.format("[url_1]%s", url.toString()));

            in = new BufferedInputStream(conn.getInputStream());

            // a server that ignores the range sends the whole file (200), which replaces the part
            if(bSupportResume && (tmpFile.exists()) && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) { 
                bufOut = new BufferedOutputStream(new FileOutputStream(tmpFile, true), BUFFER_SIZE);
                downloadedSize = tmpFile.length();
            } else {
                // Truncates the file and resets nStart. This must come before the totalSize sum,
                // or a full 200 body would be counted twice.
                bufOut = new BufferedOutputStream(new FileOutputStream(tmpFile), BUFFER_SIZE);
                downloadedSize = 0;
                nStart = 0;
            }

            byte[] buf = new byte[1024 * 32];
            int read = 0;

            // A 206 length covers only the remaining bytes, so the offset is added back: 500 bytes
            // on disk plus 1500 sent gives 2000.
            totalSize = conn.getContentLengthLong() + nStart;

            // An unknown (-1) or zero length leaves nothing to measure progress against, so it is
            // reported as a network failure before reading.
            if (-1 == totalSize || totalSize == 0) {
                bufOut.close();
                in.close();
                conn.disconnect();
                OnInternetFail();
                return;
            } else {
                time = System.currentTimeMillis();
                try {
                    // Each chunk is written and counted, then progress and cancel are checked, so
                    // a cancel is seen within one 32 KiB read.
                    while ((read = in.read(buf)) > 0) {
                        try {
                            bufOut.write(buf, 0, read);
                        } catch (IOException e) {
                            bufOut.close();
                            in.close();
                            conn.disconnect();
                            OnWriteFail();
                            return;
                        }
                        downloadedSize += read;

                        nOld = percent;
                        // Gives the whole-file percent, e.g. 1536 of 2048 bytes gives 75; the
                        // callback fires only when this value rises.
                        percent = Math.round(downloadedSize * 100 / totalSize);
                        if (percent > nOld) {
                            long diff = (System.currentTimeMillis() - time);
                            // Projects this session's total time from its own bytes. With 1000
                            // total, 200 resumed and 600 reached after 4000 ms, 800 * 4000 / 400 =
                            // 8000 ms, so 4 s remain. At least one byte was read this session, so
                            // the divisor is positive.
                            long perTime = (totalSize - nStart) * diff / (downloadedSize - nStart);
                            second = TimeUnit.SECONDS.convert(perTime - diff, TimeUnit.MILLISECONDS);
                            
                            mDownloadTask.handleDownloadState(Constants.ST_DOWNLOAD_INPROGRESS, percent, second);
                            //If progress state changed, we update progress.                            
                        }

                        // Flushes before leaving so the partial file stays resumable, then exits
                        // through InterruptedException to OnCancel.
                        if(Thread.interrupted()){
                            bufOut.flush();
                            bufOut.close();
                            in.close();
                            conn.disconnect();
                            throw new InterruptedException();
                        }
                    }
                    bufOut.flush();
                    bufOut.close();
                    in.close();
                    conn.disconnect();
                } catch (IOException e) {
                    // Network read errors also flush, keeping the received bytes on disk for a
                    // later resume.
                    bufOut.flush();
                    bufOut.close();
                    in.close();
                    conn.disconnect();
                    OnInternetFail();
                    return;
                }
            }
            
            // A file under 10 bytes counts as a failed download. Otherwise the file must match the
            // saved checksum, and either failure here deletes both files.
            if (totalSize < 10) {
                OnFailAndDeleteFile(-1);
            } else if ((downloadUrl.length == 2) && !DownloadManager.compareMD5WithServer(pFileName, pMD5FileName)) {
                OnFailAndDeleteFile(-4);
            } else {
                // set download is complete
                mDownloadTask.handleDownloadState(Constants.ST_DOWNLOAD_COMPLETE, 0, 0); 
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends InterruptedIOException, so it must be caught first or
            // a timeout would be reported as a cancel.
            OnInternetFail();
        } catch (InterruptedIOException e) {
            OnCancel();
        } catch (InterruptedException e) {
            OnCancel();
        } catch (IOException e) {
            e.printStackTrace();
            OnInternetFail();
        } catch (Exception e) {
            // Any other exception, including runtime ones from the callbacks, also ends as a
            // network failure report.
            OnInternetFail();
        }
    } 
}
