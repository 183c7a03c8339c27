/*
 * Builds the byte commands sent to a lock. getCommand returns a fixed frame for each CommandType,
 * and for LOCK and UNLOCK it picks the legacy or current frame by the firmware version given at
 * construction. getInchingCommand copies an inching frame and writes a clamped duration into it.
 */
package com.mivolix.android.transitcheck.lock;

public class CommandBuilder {
	public enum CommandType {
			LOCK, INCHING_UNLOCK, INCHING_LOCK, STATE, UNLOCK
	}
	
	private static final byte[] lockLegacy = { (byte) 0xA0, (byte) 0x01,
		(byte) 0x00, (byte) 0xA1 };
	private static final byte[] unlockLegacy = { (byte) 0xA0, (byte) 0x01,
		(byte) 0x01, (byte) 0xA2 };
	private static final byte[] lockCurrent = { (byte) 0xA0, (byte) 0x02,
		(byte) 0x01, (byte) 0xAA };
	private static final byte[] unlockCurrent = { (byte) 0xA0, (byte) 0x01,
		(byte) 0x01, (byte) 0xAA };
	private static final byte[] stateQuery = { (byte) 0xA0, (byte) 0x05,
		(byte) 0x01, (byte) 0xAA };
	private static byte[] inchingUnlock = { (byte) 0xA0, (byte) 0x03,
		(byte) 0x01, (byte) 0x01, (byte) 0xAA };
	private static byte[] inchingLock = { (byte) 0xA0, (byte) 0x04,
		(byte) 0x01, (byte) 0x01, (byte) 0xAA };
	
	private double firmwareVersion;
	
	public CommandBuilder(double firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	  		  	
	/**
	 * Firmware below 2.0 gets the legacy frames, so 1.9 yields lockLegacy and exactly 2.0 yields
	 * lockCurrent. The static arrays themselves are returned, so callers must not modify them.
	 */
	private byte[] selectCommand(CommandType commandType) {
    	switch(commandType) {
    	case LOCK:
    		return (firmwareVersion < 2.0) ? lockLegacy : lockCurrent;
    	case UNLOCK:
    		return (firmwareVersion < 2.0) ? unlockLegacy : unlockCurrent;
    	case INCHING_UNLOCK:
    		return inchingUnlock;
    	case INCHING_LOCK:
    		return inchingLock;
    	case STATE:
    		return stateQuery;
    	default: 
    		return new byte[0];
    	}
    }
		
    public byte[] getCommand(CommandType commandType) {
    	
    	return selectCommand(commandType);
    }
    
    /**
     * Duration is clamped to 1..255 and written into the fourth byte of a copy, so 300 becomes
     * 0xFF and 0 becomes 0x01; other types ignore the duration and fall back to selectCommand.
     */
    public byte[] getInchingCommand(CommandType commandType, int duration) {
    	if(duration > 0xFF) {
    		duration = 0xFF;
    	}
    	if(duration < 1) {
    		duration = 1;
    	}
    	
    	if (commandType == CommandType.INCHING_UNLOCK)
    	{
    		byte[] command = inchingUnlock.clone();
    		command[3] = (byte)duration;
    		return command;
    	}
    	else if (commandType == CommandType.INCHING_LOCK)
    	{
    		byte[] command = inchingLock.clone();
    		command[3] = (byte)duration;
    		return command;

    	}
    	return selectCommand(commandType);
    }
}
