/*
 * A Bluetooth serial link that sends and receives length-prefixed packets. connect and disconnect
 * switch m_bAutoReConnected, which decides whether a lost connection is reported to the JavaScript
 * side. receivePacket reads a 4-byte header, 4 more header bytes for large packets, and then the
 * body, with GetPacketLength giving the size. receiveExact reads a count the caller gives. Both
 * use one timeout measured from their start, stop on disconnect or on the inherited stop flag, and
 * call DolVMBridge.DoVDolCoreEvent with SLEEPMS between reads.
 */
package com.lannotor.dol;

import android.os.SystemClock;

import com.lannotor.Common;
import com.lannotor.android.bluetooth.BTSerialComm;

import org.json.JSONException;
import org.json.JSONObject;

public final class DolPacketComm extends BTSerialComm {

	protected static final int SLEEPMS = 1;
	protected static final int ERROR_SUCCESS = 0;
	protected static final int ERROR_INVALID_HANDLE = 1;
	protected static final int ERROR_INVALID_DATA = 2;
	protected static final int ERROR_TIMEOUT = 3;
	protected static final int ERROR_LOST = 7;

	protected int m_nWriteDelay;
	protected boolean m_bAutoReConnected = false;

	public DolPacketComm(String btmac) {
		super(btmac);
	}

	public void setWriteDelay(int ms) {
		m_nWriteDelay = ms;
	}

	public boolean isConnected() {
		return super._IsConnected();
	}

	public void setMacAddress(String btmac) {
		super.SetMac(btmac);
	}

	/**
	 * 創建藍芽連線
	 * 
	 * @return true 成功<br/>
	 *         false 失敗
	 */
	public boolean connect() {
		m_bAutoReConnected = true;
		return createConn();
	}

	public void disconnect() {
		m_bAutoReConnected = false;
		closeConn();
	}

	/**
	 * Only error code 2 reconnects; any other code returns true without touching the link.
	 */
	public boolean retryConnect(int nErrorCode) {
		if (nErrorCode == 2) {
			m_bAutoReConnected = true;
			return createConn();
		}
		return true;
	}

	/**
	 * Buffered input is discarded for ERROR_INVALID_DATA and for ERROR_SUCCESS, which
	 * receivePacket passes on timeout.
	 */
	public void discardOnError(int nErrorCode) {
		switch (nErrorCode) {
		case ERROR_INVALID_DATA:
			this.DiscardReceivedData();
			break;
		case ERROR_SUCCESS:
			this.DiscardReceivedData();
			break;
		default:
			break;
		}
	}

	@Override
	protected void connectionLost() {
		// 標示送 JS 0x1B49

		if (!m_bAutoReConnected)
			return;

		try {
			JSONObject json = new JSONObject();
			json.put("cmd", serviceDiscovery.BT_DISCONNECT);
			json.put("para1", GetMac());
			Common.sendJavascript(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized int receivePacket(byte[] wpRecvBuf, int[] pnRecvLen, long timeoutMs) {
		long timerBegin, timerCurrent;
		timerBegin = System.currentTimeMillis();

		int nRecvLenReturn;
		pnRecvLen[0] = 0;

		// Cleared at entry so that only a stop requested during this call aborts the read.
		mbKillReceiveData_StopFlg = false;

		int nRemainLen = 4, nStartPos = 0;
		boolean bDataFirstHeaderIsLargePacket = false;
		while (nRemainLen > 0) {
			if (!_IsConnected()) {
				return ERROR_INVALID_HANDLE;
			}

			if (mbKillReceiveData_StopFlg) {
				return ERROR_INVALID_HANDLE;
			}

			timerCurrent = System.currentTimeMillis();
			// The limit counts from entry, so the header and body reads share one time budget.
			if ((timerCurrent - timerBegin) > timeoutMs) {
				discardOnError(ERROR_SUCCESS);
				return ERROR_TIMEOUT;
			}

			int recvlen = ReceiveData(wpRecvBuf, nStartPos, nRemainLen);
			if (recvlen > 0) {
				nRemainLen -= recvlen;
				nStartPos += recvlen;
			}

			DolVMBridge.DoVDolCoreEvent(SLEEPMS);
		}

		// For example, a first byte of 0x85 gives 5, and a byte below 0x80 gives 0, which rejects
		// the packet. 0x80 gives -1 here because only 4 bytes have arrived.
		int nPacketLen = GetPacketLength(wpRecvBuf, 4);
		if (nPacketLen == 0) {
			discardOnError(ERROR_INVALID_DATA);
			return ERROR_INVALID_DATA;
		}

		if (nPacketLen == -1) {
			// large packet: read 4 more header bytes after the first 4
			nRemainLen = 4;
			while (nRemainLen > 0) {
				if (!_IsConnected()) {
					return ERROR_INVALID_HANDLE;
				}

				if (mbKillReceiveData_StopFlg)
					return ERROR_INVALID_HANDLE;

				timerCurrent = System.currentTimeMillis();
				if ((timerCurrent - timerBegin) > timeoutMs) {
					discardOnError(ERROR_SUCCESS);
					return ERROR_TIMEOUT;
				}

				int recvlen = ReceiveData(wpRecvBuf, nStartPos, nRemainLen);
				if (recvlen > 0) {
					nRemainLen -= recvlen;
					nStartPos += recvlen;
				}

				DolVMBridge.DoVDolCoreEvent(SLEEPMS);
			}

			// With 8 header bytes in, a 0x80 packet takes its big-endian length from bytes 3 and
			// 4, so 0x01 0x20 gives 288.
			nPacketLen = GetPacketLength(wpRecvBuf, 5);
			if (nPacketLen <= 0) {
				discardOnError(ERROR_INVALID_DATA);
				return ERROR_INVALID_DATA;
			}
			bDataFirstHeaderIsLargePacket = true;
		}

		// The length includes the header, so the whole packet must fit the caller's buffer.
		if (nPacketLen > wpRecvBuf.length) {
			discardOnError(ERROR_INVALID_DATA);
			return ERROR_INVALID_DATA;
		}

		// The header bytes already read are subtracted, so 0x85 leaves 1 byte to read.
		if (bDataFirstHeaderIsLargePacket)
			nRemainLen = nPacketLen - 8;
		else
			nRemainLen = nPacketLen - 4;

		while ((nRemainLen > 0)) {
			if (!_IsConnected()) {
				return ERROR_INVALID_HANDLE;
			}

			if (mbKillReceiveData_StopFlg)
				return ERROR_INVALID_HANDLE;

			timerCurrent = System.currentTimeMillis();
			if ((timerCurrent - timerBegin) > timeoutMs) {
				discardOnError(ERROR_SUCCESS);
				return ERROR_TIMEOUT;
			}

			int recvlen = ReceiveData(wpRecvBuf, nStartPos, nRemainLen);
			if (recvlen > 0) {
				nRemainLen -= recvlen;
				nStartPos += recvlen;
			}

			DolVMBridge.DoVDolCoreEvent(SLEEPMS);
		}

		nRecvLenReturn = nPacketLen;

		pnRecvLen[0] = nRecvLenReturn;

		return ERROR_SUCCESS;
	}

	public synchronized int receiveExact(byte[] wpRecvBuf, int[] pnRecvLen, long timeoutMs) {

		long timerBegin, timerCurrent;
		// pnRecvLen is in-out: it brings the byte count wanted and returns the count read. On
		// timeout that count stays partial, since nothing is discarded here.
		int nRecvLenReturn = pnRecvLen[0];

		pnRecvLen[0] = 0;

		timerBegin = System.currentTimeMillis();

		mbKillReceiveData_StopFlg = false;

		// starting recv data ......
		int nRemainLen = nRecvLenReturn;
		int nStartPos = 0;
		while (nRemainLen > 0) {
			if (!_IsConnected()) {
				return ERROR_INVALID_HANDLE;
			}
			if (mbKillReceiveData_StopFlg) {
				return ERROR_INVALID_HANDLE;
			}

			timerCurrent = System.currentTimeMillis();
			if ((timerCurrent - timerBegin) >= timeoutMs) {
				return ERROR_TIMEOUT;
			}

			int recvlen = ReceiveData(wpRecvBuf, nStartPos, nRemainLen);
			if (recvlen > 0) {
				nRemainLen -= recvlen;
				pnRecvLen[0] += recvlen;
				nStartPos += recvlen;
			}

			DolVMBridge.DoVDolCoreEvent(SLEEPMS);
		}

		return ERROR_SUCCESS;
	}

	public boolean sendBytes(byte[] pcSend, int nSendLen, long timeoutMs) {

		boolean bRet = false;

		if (!_IsConnected())
			return bRet;

		// True only when the link is connected and SendData reports a positive count.
		if (SendData(pcSend, nSendLen) > 0)
			bRet = true;

		return bRet;
	}

	public void sendPacket(byte[] sendPacket, int length, boolean needSleep) {
		if (!_IsConnected()) {
			return;
		}
		// With needSleep, the call waits 10 ms before sending and m_nWriteDelay ms after.
		if (needSleep)
			SystemClock.sleep(10);

		SendData(sendPacket, length);

		if (needSleep)
			SystemClock.sleep(m_nWriteDelay);
	}

	protected int GetPacketLength(byte[] pCmdData, int nRealDataLen) {
		int nLen = 0;

		// Gives the byte minus 0x80 when it is above 0x80, -1 for exactly 0x80 with fewer than 5
		// bytes, and 0 when it is below 0x80.
		if ((pCmdData[0] & 0xFF) > 0x80)
			nLen = (pCmdData[0] & 0xFF) - 0x80;
		else if ((pCmdData[0] & 0xFF) == 0x80) {
			if (nRealDataLen < 5)
				return -1;
			nLen = ((pCmdData[3] & 0xFF) << 8) | (pCmdData[4] & 0xFF);

		}
		return nLen;
	}

}
