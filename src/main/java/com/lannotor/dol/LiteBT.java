/*
 * Serial Bluetooth link on BTSerialComm that connects, disconnects and reconnects a device by MAC
 * and reads its input on a background AsyncTask. The reader buffers incoming text, splits it at
 * ESC characters and forwards a segment that starts with mHeader to JavaScript as
 * APP_LINK_WEBSERVICE. When the stream fails or ends while _IsConnected() still reports true, the
 * link is closed and BT_DISCONNECT is sent with the MAC.
 */
package com.lannotor.dol;

import android.os.AsyncTask;
import android.os.Build;

import com.lannotor.Common;
import com.lannotor.EventMessageCmd;
import com.lannotor.android.bluetooth.BTSerialComm;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiteBT extends BTSerialComm {
    public LiteBT(String sBTMac) {
        super(sBTMac);
    }

    public boolean IsConnected() {
        return _IsConnected();
    }

    @Override
    public void SetMac(String s) {
        super.SetMac(s);
    }

    /**
     * Synchronized so two connect calls on one instance don't overlap; disconnect and reconnect
     * are not synchronized.
     */
    public synchronized boolean connect() {
        return createConn();
    }
	
	public void disconnect() {
        closeConn();
    }

    /**
     * Only nType 2 rebuilds the connection; any other value leaves it alone and returns true
     * without checking it.
     */
    public boolean reconnect(int nType) {
        if (nType == 2) {
            closeConn();
            return createConn();
        }
        else {
            return true;
        }
    }

    @Override
    protected void connectionLost() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("cmd", serviceDiscovery.BT_DISCONNECT);
            obj.put("para1", GetMac());
            Common.sendJavascript(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startReceive() {
        // mbReceiveThread is set in onPreExecute and cleared in onPostExecute, which keeps a
        // second reader off the same stream. From Honeycomb on, the task runs on
        // FULL_TASK_EXECUTOR instead of the default serial executor.
        if (!mbReceiveThread) {
            if (SDK_VER >= Build.VERSION_CODES.HONEYCOMB) {
                new ReceiveThread().executeOnExecutor(BTSerialComm.FULL_TASK_EXECUTOR);
            } else {
                new ReceiveThread().execute("");
            }
        }
    }

    private class ReceiveThread extends AsyncTask<String, String, Integer>
    {
        private static final int BUFF_MAX_COUNT = 4096;
        private static final int CONNECT_LOST = 1;
        private static final int THREAD_END = 2;
        private static final String mHeader = "[50;0H";
        private String VT100_ESC = Character.toString((char) 0x1B);
        /**
         * Holds the text after the last ESC, which may be a segment still waiting for its end.
         */
        private String strBuff = "";

        @Override
        public void onPreExecute() {
            mbReceiveThread = true;
        }

        @Override
        protected Integer doInBackground(String... params) {
            byte[] buffData = new byte[BUFF_MAX_COUNT];

            while (mbConectOk) {
                int count = 0;
                try {
                    count = misIn.read(buffData);
                } catch (IOException e) {
                    return CONNECT_LOST;
                }

                if (-1 == count) {
                    return CONNECT_LOST;
                }

                try {
                    // Example: "A␛<hdr>B␛<hdr>C" splits into "A", "<hdr>B" and "<hdr>C". "<hdr>B"
                    // is sent with para1 "B", and "<hdr>C" stays in strBuff because no ESC has
                    // closed it yet. Text without an ESC stays buffered whole.
                    strBuff += new String(Arrays.copyOfRange(buffData, 0, count), "UTF-8");
                    String[] txts = strBuff.split(VT100_ESC);
                    if (txts.length > 1) {
                        for (int i = 0;i < txts.length - 1; i++) {
                            if (txts[i].startsWith(mHeader)) {
                                JSONObject obj = new JSONObject();
                                obj.put("cmd", EventMessageCmd.APP_LINK_WEBSERVICE);
                                obj.put("para1", txts[i].substring(mHeader.length()));
                                Common.sendJavascript(obj);

                                // Only the first matching segment per read is sent; any later
                                // match in the same batch is discarded with the rest of the split.
                                break;
                            }
                        }

                        strBuff = txts[txts.length - 1];
                    }
                } catch (Exception e) {
                    // A decoding or JSON error is logged and reading continues.
                    e.printStackTrace();
                }
            }

            // Reached when mbConectOk is false at the loop check.
            return THREAD_END;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Runs after the loop ends. A lost stream is reported only while _IsConnected() is
            // still true; a normal end closes and clears misIn.
            mbReceiveThread = false;
            switch (result) {
                case CONNECT_LOST:
                    if (_IsConnected()) {
                        closeConn();
                        connectionLost();
                    }
                    break;

                case THREAD_END:
                default:
                    try {
                        misIn.close();
                        misIn = null;
                    } catch (IOException e) {
                        misIn = null;
                    }
                    break;
            }
        }
    }
}
