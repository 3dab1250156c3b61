package com.lannotor.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Serial-port (RFCOMM, SPP) link to one Bluetooth device. The base receiver buffers what arrives
 * for ReceiveData and reports a lost link through connectionLost.
 */
public abstract class BTSerialComm {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int SDK_VER = Build.VERSION.SDK_INT;
    public static final Executor FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    protected volatile boolean mbReceiveThread = false;
    protected volatile boolean mbConectOk = false;
    protected volatile boolean mbKillReceiveData_StopFlg = false;
    protected InputStream misIn = null;
    private OutputStream mosOut = null;

    private String msMac;
    private BluetoothSocket mSocket = null;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    public BTSerialComm(String sMac) {
        msMac = sMac;
    }

    public void SetMac(String sMac) {
        msMac = sMac;
    }

    public String GetMac() {
        return msMac;
    }

    public boolean _IsConnected() {
        return mbConectOk && mSocket != null;
    }

    /** Connects to the device at the current MAC; true when the link is up. */
    protected boolean createConn() {
        if (_IsConnected()) {
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || msMac == null) {
            return false;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(msMac);
            adapter.cancelDiscovery();
            mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            misIn = mSocket.getInputStream();
            mosOut = mSocket.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            closeSocket();
            return false;
        }
        DiscardReceivedData();
        mbKillReceiveData_StopFlg = false;
        mbConectOk = true;
        startReceive();
        return true;
    }

    /** Closes the link; a read in progress ends and ReceiveData waits stop. */
    protected void closeConn() {
        mbConectOk = false;
        mbKillReceiveData_StopFlg = true;
        closeSocket();
    }

    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    /** Called once when the link drops while connected. */
    protected void connectionLost() {
    }

    /** Starts the thread that buffers incoming bytes for ReceiveData. */
    protected void startReceive() {
        if (mbReceiveThread) {
            return;
        }
        mbReceiveThread = true;
        final InputStream in = misIn;
        FULL_TASK_EXECUTOR.execute(() -> {
            byte[] buf = new byte[4096];
            int count;
            try {
                while (mbConectOk && (count = in.read(buf)) != -1) {
                    synchronized (mReceived) {
                        mReceived.write(buf, 0, count);
                    }
                }
            } catch (IOException ignored) {
            }
            mbReceiveThread = false;
            if (_IsConnected()) {
                closeConn();
                connectionLost();
            }
        });
    }

    /** Copies up to len received bytes into buf at off; 0 when nothing has arrived. */
    protected int ReceiveData(byte[] buf, int off, int len) {
        synchronized (mReceived) {
            byte[] data = mReceived.toByteArray();
            int n = Math.min(len, data.length);
            System.arraycopy(data, 0, buf, off, n);
            mReceived.reset();
            mReceived.write(data, n, data.length - n);
            return n;
        }
    }

    /** Sends len bytes of buf; the count sent, or -1 when the link is down or fails. */
    protected int SendData(byte[] buf, int len) {
        if (!_IsConnected()) {
            return -1;
        }
        try {
            mosOut.write(buf, 0, len);
            mosOut.flush();
            return len;
        } catch (IOException e) {
            return -1;
        }
    }

    protected void DiscardReceivedData() {
        synchronized (mReceived) {
            mReceived.reset();
        }
    }
}
