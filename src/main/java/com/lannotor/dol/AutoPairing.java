/*
 * Answers Bluetooth pairing requests with a stored PIN and starts bonding by calling hidden
 * BluetoothDevice methods through reflection. init stores the PIN and registers a receiver, and
 * unInit unregisters that receiver, so the two calls go together. When a pairing request arrives,
 * the receiver sets the PIN. On API levels below 18 it also confirms the pairing and cancels the
 * user prompt. pair starts a bond only for devices that are not yet bonded.
 */
package com.lannotor.dol;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Method;

public class AutoPairing {
	/**
	 * A null context makes init and unInit do nothing.
	 */
	private Context context;
	private String pairingCode;

	public AutoPairing(Context ctx) {
		context = ctx;
	}

	public void init(String pinCode) {
		this.pairingCode = pinCode;
		initPairingBroadcast();
	}

	public void unInit() {
		uninitPairingBroadcast();
	}

	private void initPairingBroadcast() {
		if (context == null)
			return;

		_PairingReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				BluetoothDevice btDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// 處理綁定請求
				if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
					// The PIN text is turned into bytes with the platform default charset.
					setPin(btDevice, pairingCode.getBytes());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
						setPairingConfirmation(btDevice, true);
						cancelPairingUserInput(btDevice);
					}
				}
			}
		};

		// 註冊配對廣播
		IntentFilter filter = new IntentFilter();

		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// Bond state changes are delivered too, but they fail the action check and have no effect.
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		context.registerReceiver(_PairingReceiver, filter);
	}

	/**
	 * Kept so that uninitPairingBroadcast can unregister the same receiver; it is null until init
	 * runs.
	 */
	private BroadcastReceiver _PairingReceiver;

	private void uninitPairingBroadcast() {
		if (context == null)
			return;
		if (_PairingReceiver != null)
			context.unregisterReceiver(_PairingReceiver);
	}

	/**
	 * 設置連接時的配對碼
	 * 
	 * @param btDevice
	 * @param arrPinCode
	 * @return
	 */
	public static boolean setPin(BluetoothDevice btDevice, byte[] arrPinCode) {
		try {
			// getDeclaredMethod looks only at methods declared on the runtime class, unlike
			// getMethod in the helpers below, and any reflection failure yields false.
			Method setPinMethod = btDevice.getClass().getDeclaredMethod(
					"setPin", byte[].class);
			return (Boolean) setPinMethod.invoke(btDevice, arrPinCode);

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 真正去連接類中配對碼已經被設置成連接密碼<br />
	 * 
	 * @param btDevice
	 * @return
	 */
	public static boolean createBond(BluetoothDevice btDevice) {
		try {
			Method createBondMethod = btDevice.getClass().getMethod(
					"createBond");
			return (Boolean) createBondMethod.invoke(btDevice);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 取消配對單鍵
	 * 
	 * @param btDevice
	 * @return
	 */
	public static boolean cancelPairingUserInput(BluetoothDevice btDevice) {
		boolean result = false;
		try {
			Method cancelPairingUserInputMethod = btDevice.getClass().getMethod(
					"cancelPairingUserInput");
			result = (Boolean) cancelPairingUserInputMethod.invoke(btDevice);
		} catch (Exception e) {
			return false;
		}
		return result;
	}

	/**
	 * 確認配對
	 * 
	 * @param btDevice
	 * @param confirm
	 * @return
	 */
	public static boolean setPairingConfirmation(BluetoothDevice btDevice,
			boolean confirm) {
		boolean result = false;
		try {
			Method setPairingConfirmationMethod = btDevice.getClass().getMethod(
					"setPairingConfirmation", boolean.class);
			result = (Boolean) setPairingConfirmationMethod.invoke(btDevice, confirm);
		} catch (Exception e) {
			return false;
		}
		return result;
	}

	/**
	 * 透过反射自动配对蓝牙机器
	 * 
	 * @param btDevice
	 * @return true 已開始配對
	 */
	public boolean pair(BluetoothDevice btDevice)
	{
		boolean result = false;

		// Returns true when bonding was requested, whatever createBond itself returns; devices
		// already bonded or bonding give false.
		if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
			createBond(btDevice);
			result = true;
		}

		return result;
	}

}
