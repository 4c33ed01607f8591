/*
 * Each public request calls execute with a task code and a value, and the inherited worker then
 * calls run. run toggles audio through ChannelManager or builds a PTZ slot. The slot array lasts
 * across tasks: the constructor fixes bytes 0, 2, 3 and 5, and each PTZ task rewrites byte 1
 * (command), byte 4 (data) and byte 6 (checksum). The PUT carries the device's serverUser and
 * serverPass.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ChannelManager;

/**
 * Each request queues its task on the worker. run() either starts or stops audio, or
 * sends a 7-byte PTZ slot as hex inside a serial-command XML body by HTTP PUT.
 */
public class RTSPCommandProcess extends CommandProcess implements Runnable {

	/**
	 * Fixed slot bytes: 0 is 0xFA, 2 is 0x20, 3 and 5 are zero; the hex string in run writes the
	 * same values as the literals FA, 2000 and 00.
	 */
	public RTSPCommandProcess(Handler _handler, ChannelManager _chMgr) {
		super(_handler, _chMgr);
		
		slot[0] = (byte) 250;
		slot[2] = (byte) 0x20;
		slot[3] = (byte) 0x00;
		slot[5] = (byte) 0x00;
	}
	
	/**
	 * Any exception from the PUT propagates to run, which prints it; otherwise this returns true.
	 */
	private boolean sendRTSPCommand(String targetURL, String request) throws Exception {		
		NetUtils.executeHttpPut(targetURL, request, chMgr.getParent().deviceInfo.serverUser, chMgr.getParent().deviceInfo.serverPass);
		Log.d("plusCommandProcess", "sendRTSPCommand done");
		return true;
	}
	
	@Override
	public void ptzControl(int _action){
		// The one-argument form passes the current ptzValue along with the task.
		execute(_action, ptzValue);
	}

	@Override
	public void ptzControl(int _action, int _value){
		// The value goes with the task to the worker, which sets both before run().
		execute(_action, _value);
	}
	
	@Override
	public void setAudio(boolean _switch) {

		// true opens audio (task 0), false closes it (task 1)
		execute(_switch ? AUDIO_ON : AUDIO_OFF, ptzValue);
	}
	
	@Override
	public void run() {
		// Only tasks from PTZ_STOP through PTZ_OSDCLOSE get the host URL; a task that matches no
		// case does nothing, because isPTZ stays false.
		super.run();
		String targetURL = null;
		isPTZ = false;
		
		if(task >= PTZ_STOP && task <= PTZ_OSDCLOSE)
			targetURL = chMgr.getHostUrl();	
		
		switch(task){
		
		case AUDIO_ON:
			chMgr.startAudio();
			isPTZ = false;
			break;
		case AUDIO_OFF:
			chMgr.stopAudio();
			isPTZ = false;
			break;
			
		case PTZ_STOP:
			Log.d(TAG,"Nevio PTZ STOP");		// 系统停止转动
			//Send PTZ Stop
			slot[1] = (byte)1;
			slot[4] = (byte)0;
			isPTZ = true;

			break;			
		case PTZ_UP:						
			Log.d(TAG,"PTZ UP");
			slot[1] = (byte)1;
			slot[4] = (byte)80;
			isPTZ = true;

			break;		
			
		case PTZ_DOWN:						
			Log.d(TAG,"Nevio PTZ DOWN");
			slot[1] = (byte)2;
			slot[4] = (byte)80;
			isPTZ = true;

			break;	
			
		case PTZ_LEFT:	
			Log.d(TAG,"PTZ LEFT");
			slot[1] = (byte)3;
			slot[4] = (byte)80;
			isPTZ = true;

			break;		 
			
		case PTZ_RIGHT:
			Log.d(TAG,"PTZ RIGHT");
			slot[1] = (byte)4;
			slot[4] = (byte)80;
			isPTZ = true;

			break;
			
		case PTZ_ZOOMIN:
			Log.d(TAG,"PTZ ZOOMIN");
			slot[1] = (byte)11;
			slot[4] = (byte)96;
			isPTZ = true;

			break;
			
		case PTZ_ZOOMOUT:
			Log.d(TAG,"PTZ ZOOMOUT");
			slot[1] = (byte)12;
			slot[4] = (byte)96;
			isPTZ = true;

			break;
			
		case PTZ_AUTOPANRUN:	
			Log.d(TAG,"AutoPAnRUN");
			slot[1] = (byte)0x10;
			slot[4] = (byte)48;
			isPTZ = true;

			break;
			
		case PTZ_AUTOPANSTOP:	
			Log.d(TAG,"AutoPAnSTop");
			//Send PTZ Stop
			slot[1] = (byte)1;
			slot[4] = (byte)0;
			isPTZ = true;

			break;		

		case PTZ_OSDOPEN:	
			Log.d(TAG,"PTZ OSD OPEN");
			slot[1] = (byte)0x90;
			slot[4] = (byte)1;
			isPTZ = true;

			break;	

		// Preset tasks put ptzValue into the data byte through a byte cast, so values above 255
		// wrap; preset 3 becomes data byte 03.
		case PTZ_PRESET_GO:	
			Log.d(TAG,"PTZ PRESET GO");
			slot[1] = (byte)0x76;
			slot[4] = (byte)ptzValue;
			isPTZ = true;

			break;
			
		case PTZ_PRESET_SET:	
			Log.d(TAG,"PTZ PRESET GO");
			slot[1] = (byte)0x75;
			slot[4] = (byte)ptzValue;
			isPTZ = true;

			break;	

		case PTZ_PRESET_CLEAR:	
			Log.d(TAG,"PTZ PRESET GO");
			slot[1] = (byte)0xa7;
			slot[4] = (byte)ptzValue;
			isPTZ = true;

			break;	

		case PTZ_OSDCLOSE:	
			Log.d(TAG,"PTZ OSD OPEN");
			slot[1] = (byte)0x90;
			slot[4] = (byte)2;
			isPTZ = true;

			break;	
		}
		
		if(isPTZ){
			// Make Command Slot
			slot[6] = (byte)((slot[0] + slot[1] + slot[2] + slot[3] + slot[4] + slot[5]) & 127) ;
			ptzCmd.delete(0, MAX_COMMAND) ;
			String strSlot,strSlot_1,strSlot_4,strSlot_6;
			// Masking with 255 gives the unsigned value before hex conversion, and single digits
			// get a leading zero, so 0x90 prints as 90 and 1 as 01.
			strSlot_1 = Integer.toString((int)slot[1]&255,16);
			strSlot_4 = Integer.toString((int)slot[4]&255,16);
			strSlot_6 = Integer.toString((int)slot[6]&255,16);
			if(strSlot_1.length() == 1)
				strSlot_1 = "0" + strSlot_1; 
			if(strSlot_4.length() == 1)
				strSlot_4 = "0" + strSlot_4;
			if(strSlot_6.length() == 1)
				strSlot_6 = "0" + strSlot_6;
			strSlot = "FA" + strSlot_1 + "2000" + strSlot_4 + "00" + strSlot_6;
			ptzCmd.replace(0, MAX_COMMAND, strSlot);

			Log.d(TAG, ptzCmd.toString());
			
			// The path is appended to getHostUrl() with no separator added.
			targetURL += "PSIA/System/Serial/ports/0/command";
			String command = "<SerialCommand version=\"1.0\" xmlns=\"urn:psialliance-org\">" ;
			command += "<SerialPortId></SerialPortId>" ;
			command += "<chainNo>0</chainNo>" ;
			command += "<command>" ;
			command += ptzCmd ;
			command += "</command>" ;		
			command += "</SerialCommand>";

			try {
				sendRTSPCommand(targetURL, command) ;
			} catch (Exception e) {
				e.printStackTrace();
			}		  
		}				
	}
	
	// -------------------------------------------------------------------------
	// Private Members
	// -------------------------------------------------------------------------
	private static final String TAG = "plusPSIACommandProcess";
	/**
	 * Upper bound used to clear and refill ptzCmd.
	 */
	private final int MAX_COMMAND = 255 ;
	/**
	 * Command slot shared across tasks; only bytes 1, 4 and 6 change per PTZ request.
	 */
	private byte[] slot = new byte[7];
	
	private final byte speed = (byte) 0x50;
	private final byte grade = (byte) 0x60;
	private StringBuffer ptzCmd = new StringBuffer(MAX_COMMAND);

	/**
	 * Cleared at the start of each run and set by PTZ cases to trigger the PUT.
	 */
	private boolean isPTZ = false;
}
