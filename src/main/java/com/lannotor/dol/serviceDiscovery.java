/*
 * Runs a Bluetooth device scan as an Android service and reports each device whose name begins
 * with the AUTOLAND_DEVICE_HEAD prefix as a JSON message passed to Common.sendJavascript.
 * onStartCommand registers three broadcast receivers and, unless the adapter is already
 * discovering, starts a scanDeviceTask, whose onPreExecute clears _discoveryFinished and starts
 * discovery. The found and name-changed receivers build the same device message, while the
 * finished receiver sets _discoveryFinished and sends a FIND_FINISH message. The background task
 * polls that shared flag until it is set or the wait limit passes, then cancels any discovery
 * still running, and onDestroy cancels discovery and unregisters the receivers.
 */
package com.lannotor.dol;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.lannotor.Common;
import com.lannotor.doloff.R;

import org.json.JSONException;
import org.json.JSONObject;

public class serviceDiscovery extends Service{
	
	private final BluetoothAdapter mBT;
	
	/**
	 * Command codes placed in the "cmd" field of outgoing JSON; only FIND_ONE_DEVICE and
	 * FIND_FINISH are sent by this service.
	 */
	public final static int FIND_ONE_DEVICE = 6950;
	public final static int FIND_FINISH = 6951;
	public final static int CONNECT_BT_STATUS = 6952;
	public final static int BT_DISCONNECT = 6953;	
	
	/**
	 * JSON keys of a device message: NAME holds the device name, BOND the string "true" or
	 * "false", MAC the hardware address.
	 */
	private static final String PROP_NAME = "NAME";
	private static final String PROP_BOND = "BOND";
	private static final String PROP_MAC = "MAC";
	private static final String AUTOLAND_DEVICE_HEAD = "AUTOLAND";
	
	private BroadcastReceiver _foundReceiver;
	private BroadcastReceiver _finishedReceiver;
	private BroadcastReceiver _namechangedReceiver;
	/**
	 * Set by the finished receiver and by onDestroy, cleared by startSearch, and polled by the
	 * background task from another thread.
	 */
	private boolean _discoveryFinished;
	
	/**
	 * Guards registerSearch and unregisterSearch so the receivers are registered at most once and
	 * not unregistered twice.
	 */
	private boolean bRegistered = false;

	
	
	public serviceDiscovery(){
		this.mBT = BluetoothAdapter.getDefaultAdapter();
	}
	
	@Override
	public void onCreate() {
		
		// The receivers are only built here; registerSearch in onStartCommand is what makes them
		// receive broadcasts.
		this._foundReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// a device was found; report it if it is an Autoland device
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String strName = device.getName();
                    // Unnamed devices and names without the prefix are ignored here; such a device
                    // may still be reported later by the name-changed receiver.
                    if( null != strName && strName.startsWith(AUTOLAND_DEVICE_HEAD) ){
                     	try {
                        	
                     		JSONObject json = new JSONObject();
                     		json.put("cmd", FIND_ONE_DEVICE);
                     		json.put(PROP_NAME ,strName);
                     		
                     		// Any bond state other than bonded, including bonding in progress, is
                     		// reported as "false".
                     		if( device.getBondState() == BluetoothDevice.BOND_BONDED ){                            		
                                 json.put(PROP_BOND ,"true");
                            }
                            else{
                            	json.put(PROP_BOND ,"false");
                            }
                     		json.put(PROP_MAC,device.getAddress());
                     		Common.sendJavascript(json);
                			
                		} catch (JSONException e) {//not happen

                		}
                    	
                    }                          
					
					
				}//if

			}//onReceive
		}; //foundReceiver
		
		// Name-changed broadcasts catch devices whose name was not known when ACTION_FOUND
		// arrived; the message is built the same way as in the found receiver, so one device can
		// be reported twice.
		this._namechangedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action)){
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String strName = device.getName();    
		             if( null != strName && strName.startsWith(AUTOLAND_DEVICE_HEAD) ){
			          	try {
			             	
			          		JSONObject json = new JSONObject();
			          		json.put("cmd", FIND_ONE_DEVICE);
			          		json.put(PROP_NAME ,strName);
			            		
			          		if( device.getBondState() == BluetoothDevice.BOND_BONDED ){                            		
			                      json.put(PROP_BOND ,"true");
			                 }
			                 else{
			                 	json.put(PROP_BOND ,"false");
			                 }
			          		json.put(PROP_MAC,device.getAddress());
			          		Common.sendJavascript(json);
			        			
			        	} catch (JSONException e) {//not happen

			        	}	
		             }
				}                
			}
		};
		
		// Registered only for ACTION_DISCOVERY_FINISHED, so it checks no action; setting the flag
		// ends the task's polling loop.
		this._finishedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				_discoveryFinished = true;
				JSONObject json = new JSONObject();
				
				try {
				  
					json.put("cmd", FIND_FINISH);
										
				} catch (JSONException e) {
					
				}
				// Sent even if putting the cmd field failed, in which case the object is empty.
				Common.sendJavascript(json);
			}
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Registration does nothing after the first time, so repeated start requests do not stack
		// receivers.
		this.registerSearch();
		
		// If a scan is already running, no task is started and the running scan keeps reporting
		// through the receivers.
		if( !this.mBT.isDiscovering() ) {
			new scanDeviceTask().execute("");
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Setting the flag first lets a polling task leave its loop at its next check.
		this._discoveryFinished = true;
		super.onDestroy();
		
		if( this.mBT.isDiscovering() ) {
			this.mBT.cancelDiscovery();
		}
		
		//Unregister this service receiver
		this.unregisterSearch();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * onPreExecute starts discovery on the main thread, doInBackground waits off it, and
	 * onPostExecute cleans up back on the main thread.
	 */
	private class scanDeviceTask extends AsyncTask<String, String, Integer>{
		private static final int miSLEEP_TIME = 150;
		private static final int miWAIT_TIME = 10;
		private static final int RET_BLUETOOTH_NOT_START = 1;
		private static final int RET_SCAN_DEVICE_FINISHED = 2;

		@Override
		public void onPreExecute() {
			serviceDiscovery.this.startSearch();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			
			int iWaitTime;
			int iRet = RET_SCAN_DEVICE_FINISHED;
			
			// A disabled adapter ends the task at once, and onPostExecute then shows the
			// bt_disable message.
			if( !serviceDiscovery.this.mBT.isEnabled() ) {
				iRet = RET_BLUETOOTH_NOT_START;
				return iRet;
			}
			
			// wait up to miWAIT_TIME seconds for discovery to finish
			for( iWaitTime=0; iWaitTime<miWAIT_TIME*1000; iWaitTime+=miSLEEP_TIME ) {
				if( serviceDiscovery.this._discoveryFinished ) {
					iRet = RET_SCAN_DEVICE_FINISHED;
					break;
				}
				else{
					SystemClock.sleep(miSLEEP_TIME);
				}
			}
			
			return iRet;
		}
		
		@Override
		public void onProgressUpdate(String... status){
			
		}
		@Override
		public void onPostExecute(Integer iResult) {
			// Stops a scan that is still running once the wait limit has passed.
			if( serviceDiscovery.this.mBT.isDiscovering() ) {
				serviceDiscovery.this.mBT.cancelDiscovery();
			}

			if (RET_BLUETOOTH_NOT_START == iResult) {	
					Toast.makeText(serviceDiscovery.this, 
							serviceDiscovery.this.getApplicationContext().getResources().getString(R.string.bt_disable),
							Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	/**
	 * The flag is cleared before discovery starts so the wait loop does not see the previous
	 * scan's finished state.
	 */
	private void startSearch(){
		this._discoveryFinished = false;		
		this.mBT.startDiscovery();
	}
	
	private void registerSearch(){
		if( !this.bRegistered )
		{
			// Register the BroadcastReceiver for ACTION_DISCOVERY_FINISHED
			IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(this._finishedReceiver, finishedFilter);
			
			// Register the BroadcastReceiver for ACTION_FOUND
			IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(this._foundReceiver, foundFilter);
			
			IntentFilter nameChangedFilter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);
			registerReceiver(this._namechangedReceiver, nameChangedFilter);
			this.bRegistered = true;
		}		
	}
	
	private void unregisterSearch(){
		if( this.bRegistered ) {
			
			unregisterReceiver(this._finishedReceiver);
			unregisterReceiver(this._foundReceiver);	
			unregisterReceiver(this._namechangedReceiver);
		}
		// Reset outside the check so the flag is false after any call.
		this.bRegistered = false;
	}

	
}
