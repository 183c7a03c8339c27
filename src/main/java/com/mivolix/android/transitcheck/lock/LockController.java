/*
 * Controls one lock module, identified by a Bluetooth MAC, by building Bundle payloads
 * (MAC_ADDRESS, _MODE, _FIRMWARE and sometimes _LOCK) and scheduling them as tasks whose code
 * depends on the module type. Results come back through onStatus, which maps event types to
 * integer states and lock statuses and passes state changes to the Listener when one is set. A
 * BroadcastReceiver registered in the constructor turns Bluetooth on and off into states 11 and
 * 10, and it stays registered until release() is called. The send methods share lastCommandTime
 * for a five-minute timeout, and lockStatus with autoLockArmed gates auto-lock scheduling.
 */
package com.mivolix.android.transitcheck.lock;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.VehicleModule;
import com.mivolix.android.transitcheck.services.TaskFactory;
import com.mivolix.android.transitcheck.tasks.TransitLockConnector;

import app.core.TransitCheckApplication;
import app.scheduler.TaskScheduler;
import app.task.Task;
import app.util.Logger;

import java.util.ArrayList;

/**
 * The LockController class provides a composite of tasks related to TransitLock modules
 *  
 */
public class LockController implements TransitLockConnector.StatusCallback {
	public static final String TAG = "a";
	
	private VehicleModule device;
	private String macAddress;
	/**
	 * Last value passed to setState; it stays unchanged while listener is null.
	 */
	private int state;
	/**
	 * 0 until the first status report, then 1 or 2 as set by onStatus types 0 and 4.
	 */
	private int lockStatus;
	/**
	 * Allows one auto-lock scheduling on module type 2; scheduleAutoLock clears it, and onStatus
	 * type 0 re-arms it only when lockStatus becomes 2.
	 */
	private boolean autoLockArmed = true;
	private Listener listener;
	
	private TaskScheduler scheduler;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Starts at -1, so isTimedOut is true until resetTimeout or sendCommandWithoutPin stores a
	 * real time.
	 */
	private Long lastCommandTime;
	private BroadcastReceiver stateReceiver;
	

	public interface Listener {
		void onTimeout();
		void onStateChanged(int state);
	}
	
	/**
	 * Initializes and starts the LockController.
	 * 
	 * @param vehicleModule
     *            Vehicle module with valid MAC to be controlled by this instance of LockController class. 
	 * @param listener
	 *            The listener will receive callbacks whenever lock state changes, or when the device timeouts
	 */	
	public LockController(VehicleModule vehicleModule, Listener listener) {
		lastCommandTime = (long) -1;
		// An invalid MAC throws before the receiver is registered, so a failed construction needs
		// no release().
		if(!BluetoothAdapter.checkBluetoothAddress(vehicleModule.getMacAddress())) { throw new IllegalArgumentException("Invalid MAC address provided"); }
		this.device = vehicleModule;
		this.macAddress = vehicleModule.getMacAddress();
		this.listener = listener;
		this.lockStatus = 0;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();		
		this.scheduler = TransitCheckApplication.getInstance().getAppSession();
		registerStateReceiver();
		setState(0);
	}
	
	private Task createMessage(Bundle payload) {
		// task code depends on the module type
		int code = 39; 	  	 		
		// Module type 2 gets code 36 and all others keep 39; cancelAutoLock matches both codes.
		if(device.getModuleTypeCode()==2) {
			code = 36;
		}
		Task message = TaskFactory.createTask(code, payload);
		// Only TransitLockConnector tasks get this controller as callback, which is how their
		// results reach onStatus.
		if(message instanceof TransitLockConnector) { 
			((TransitLockConnector) message).setCallback(this);
		}
		return message;
	}
	
	/**
	 * Returns false and sets state 10 when the default adapter is off, so the send and verify
	 * methods stop before changing state or scheduling.
	 */
	private boolean ensureBluetoothEnabled() {
		if(!BluetoothAdapter.getDefaultAdapter().isEnabled())  {
			setState(10);
			return false;
		} else {
			return true;
		}
	}
	
	private boolean isTimedOut() {
		// True once more than 300000 ms (five minutes) have passed since lastCommandTime; with the
		// initial -1 the difference always exceeds that.
		return ((Long)System.currentTimeMillis() - lastCommandTime > 1000*60*5);
	}
	
	// BLUETOOTH ON OFF AUTO
	private void registerStateReceiver() {
		stateReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if(action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// The state is read from the adapter rather than the intent; transitional
					// states such as turning on or off change nothing.
					final int state = bluetoothAdapter.getState();
					if(state == BluetoothAdapter.STATE_OFF) {
						setState(10);
					}
					
					if(state == BluetoothAdapter.STATE_ON) {
						setState(11);
					}							
				}
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on the application context, so it lives until release() is called.
		TransitCheckApplication.getInstance().getApplicationContext().registerReceiver(stateReceiver, filter);		
	}

	/**
	 * Unregisters the Bluetooth state receiver; the owner calls it when it drops this controller.
	 */
	public void release() {
		// Call it once per controller: the receiver is registered only in the constructor, and
		// Android throws when unregistering a receiver that is not registered.
		TransitCheckApplication.getInstance().getApplicationContext().unregisterReceiver(stateReceiver);
	}
		
	// maps event codes reported by the lock task to controller states
	@Override
	public void onStatus(int type, boolean connectedFlag, Boolean commandMessageFlag, String errorMessage)
	{
		switch (type)
		{
		// Type 0 with connectedFlag true gives lockStatus 1, disarms auto-lock and sets state 8;
		// false gives lockStatus 2, re-arms auto-lock and sets state 6.
		case 0:
			lockStatus = connectedFlag ? 1 : 2;
			if (lockStatus == 1)
				autoLockArmed = false;
			else 
				autoLockArmed = true;
			setState(connectedFlag ? 8 : 6);
			break;
		case 1:
			// Type 1 changes only the state: 9 when connectedFlag is true, 7 otherwise.
			setState(connectedFlag ? 9 : 7);
			break;
		case 2:
			setState(2);
			break;
		case 3:
			setState(3);
			break;			 
		case 4:
			// commandMessageFlag is unboxed here, so type 4 requires a non-null value; true gives
			// lockStatus 1 and false gives 2.
			lockStatus = commandMessageFlag.booleanValue() ? 1 : 2;
			setState(12);
			break;
		case 5:
			setState(13);
			break;
		default: break;
		}
	}
	
	public boolean isFirmwareAtLeast2() {
		return device.getFirmwareVersionNumber() >= 2.0;
	}

	public void scheduleAutoLock()
	{
		if(device.getModuleTypeCode() == 2) {
			 Logger.logDebug(TAG, "Attempting to schedule auto lock timer");
			  //AutoLock can be scheduled only if flag is true and current mode is unlocked
			if (autoLockArmed && lockStatus == 2) {
				// Disarming before scheduling means a second call does nothing until onStatus type
				// 0 reports lockStatus 2 again.
				autoLockArmed = false;
				// Only firmware exactly equal to 2.0 takes this branch, so 2.1 falls to the else
				// branch even though isFirmwareAtLeast2 is true.
				if(device.getFirmwareVersionNumber() == 2.0) {
					Bundle payload;			
					payload = new Bundle();
					payload.putString("MAC_ADDRESS", macAddress);
					payload.putInt("_MODE", 3);
					payload.putBoolean("_LOCK", true);
					payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());
					// Firmware 2.0 sends mode 3 with _LOCK true at once, then schedules a mode 2
					// task 32 units later.
					AppReve.getInstance2().getAppSession().scheduleImmediate(createMessage(payload), TaskScheduler.ScheduleMode.TRANSIT_CHECK);

					payload = new Bundle();
					payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());
					payload.putString("MAC_ADDRESS", macAddress);
					payload.putInt("_MODE", 2);
					AppReve.getInstance2().getAppSession().scheduleDelayed(createMessage(payload), 32L, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
				} else {
					Log.i(TAG, "AutoLock is scheduled");
					Bundle payload = new Bundle();
					payload.putString("MAC_ADDRESS", macAddress);
					payload.putInt("_MODE", 1);
					payload.putBoolean("_LOCK", true);
					payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());					
					// Other firmware versions schedule a single mode 1 lock command with a delay
					// of 30.
					AppReve.getInstance2().getAppSession().scheduleDelayed(createMessage(payload), 30L, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
				}
			} else
				Log.i(TAG, "AutoLock cannot be scheduled");
		} else {
			// Modules other than type 2 ignore autoLockArmed and lockStatus and only schedule a
			// mode 2 task after 32.
			Bundle payload;
			payload = new Bundle();
			payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());
			payload.putString("MAC_ADDRESS", macAddress);
			payload.putInt("_MODE", 2);
			AppReve.getInstance2().getAppSession().scheduleDelayed(createMessage(payload), 32L, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
		}
	}
	
	public void cancelAutoLock()
	{
		// The unfinished one-shot tasks, immediate or delayed, with codes 36 and 39 are matched.
		// Each future is cancelled with interruption.
		ArrayList<TaskScheduler.ScheduledTask> autoLockTasks = scheduler.getImmediateTasksOfTypes(36, 39);
		  	
		for (int i = 0; i < autoLockTasks.size(); i++) {
			autoLockTasks.get(i).getFuture().cancel(true);
		}		
		
		scheduler.purgeFinished();

	  	// The success message needs at least one match before cancelling and none left after
	  	// purging; an empty first list always logs that there is nothing to cancel.
	  	if(autoLockTasks.size() > 0 && scheduler.getImmediateTasksOfTypes(36, 39).size() == 0){
	  		Log.i(TAG, "AutoLock is cancelled");
	  	}
	  	else { 
	  		Log.i(TAG, "AutoLock got nothing to cancel");
	  	}		
	}
	
	public int getLockStatus() {
		return lockStatus;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public int getState() {
		return state;
	}

	public void sendCommand(boolean lockStateCommand) {
		if (ensureBluetoothEnabled() == false)  return;
		
		// State 5 for lock or 4 for unlock is set before the timeout check, so a timed-out call
		// keeps that state and only calls onTimeout; this method never refreshes lastCommandTime.
		setState(lockStateCommand ? 5 : 4);

		Logger.logDebug(TAG, "Attempting to send command (isLockCommand = "+lockStateCommand+")");

		if(isTimedOut()) {
			if(listener != null) { listener.onTimeout();}
			return;
		}
    
		// Load the payload with the command      
    	Bundle payload = new Bundle();
    	payload.putString("MAC_ADDRESS", macAddress);
    	payload.putInt("_MODE", 1);
    	payload.putBoolean("_LOCK", lockStateCommand);
    	payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());
     	    	    	
    	//Schedule an immediate send of transitLock command
    	AppReve.getInstance2().getAppSession().scheduleImmediate(createMessage(payload), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
	}
	
	public void sendCommandWithoutPin(boolean lockStateCommand) {
		if (ensureBluetoothEnabled() == false)  return;

		// Refreshing the time first lets a later sendCommand within five minutes pass its timeout
		// check.
		lastCommandTime = System.currentTimeMillis();

		Logger.logDebug(TAG, "Attempting to send command without pin (isLockCommand = "+lockStateCommand+")");


		setState(lockStateCommand ? 5 : 4);

		// Load the payload with the command
		
    	Bundle payload = new Bundle();
    	payload.putString("MAC_ADDRESS", macAddress);
    	payload.putInt("_MODE", 1);
    	payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());
    	payload.putBoolean("_LOCK", lockStateCommand);
    	    	    	    	            					  				
    	//Schedule an immediate send of transitLock command to the device with given MAC address
    	TransitCheckApplication.getInstance().getAppSession().scheduleImmediate(createMessage(payload), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
	}
	
	public void resetTimeout() {    
		lastCommandTime = System.currentTimeMillis();
	}

	/**
	 * The state is stored only when a listener exists, so with a null listener getState keeps its
	 * previous value.
	 */
	public void setState(int s) {
		if(listener != null) {
			this.state = s;
			listener.onStateChanged(s);
		}		
	}
	
	/**
	 * Skips when Bluetooth is off, otherwise sets state 1 and sends a mode 0 task, immediately for
	 * module type 2 and with a delay of 1 otherwise.
	 */
	public void verifyConnection() {
		if (ensureBluetoothEnabled() == false)  return;
		
		Logger.logDebug(TAG, "Attempting to verify connection");
		setState(1);
    	Bundle payload = new Bundle();
    	payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());
    	payload.putString("MAC_ADDRESS", macAddress);
    	payload.putInt("_MODE", 0);
		if(device.getModuleTypeCode() == 2) {
			AppReve.getInstance2().getAppSession().scheduleImmediate(createMessage(payload), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
		} else {
			AppReve.getInstance2().getAppSession().scheduleDelayed(createMessage(payload), 1, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
		}
	}
	
	/**
	 * Sends a mode 2 task the same way as verifyConnection, but without the Bluetooth check or a
	 * state change.
	 */
	public void verifyState() {
		Logger.logDebug(TAG, "Attempting to verify state");
    	Bundle payload = new Bundle();
    	payload.putDouble("_FIRMWARE", device.getFirmwareVersionNumber());
    	payload.putString("MAC_ADDRESS", macAddress);
    	payload.putInt("_MODE", 2);
		if(device.getModuleTypeCode() == 2) {
			AppReve.getInstance2().getAppSession().scheduleImmediate(createMessage(payload), TaskScheduler.ScheduleMode.TRANSIT_CHECK);
		} else {
			AppReve.getInstance2().getAppSession().scheduleDelayed(createMessage(payload), 1, TaskScheduler.ScheduleMode.TRANSIT_CHECK);
		}		
	}	
}
