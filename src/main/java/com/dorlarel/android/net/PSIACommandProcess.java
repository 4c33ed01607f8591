/*
 * Turns command codes into camera actions: audio on and off go to the channel manager, a channel
 * update flips the parser between channel 0 and 1, and PTZ codes become a seven-byte command sent
 * as text inside an XML query by HTTP GET. Each public method passes a task code to the inherited
 * execute, and run then reads task and ptzValue to choose the action.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ChannelManager;

public class PSIACommandProcess 
extends 
CommandProcess
implements Runnable
{	
	private static final String TAG = "plusPSIACommandProcess";
	
	private final int MAX_COMMAND = 36;
	private final String CMD_PTZ = "00080101";
	
	/**
	 * Command bytes: index 0, 2, 3 and 5 are fixed by the constructor, index 1 holds the action,
	 * index 4 the value and index 6 the checksum.
	 */
	private byte slot[] = new byte[7];
	private final byte speed = 0x50;
	private final byte grade = 0x60;
	
	private StringBuffer ptzCmd = new StringBuffer(MAX_COMMAND);
	
	private boolean isPTZ = false;
	
	
	public PSIACommandProcess(Handler _handler, ChannelManager _chMgr)
	{
		super(_handler, _chMgr);
		slot[0] = (byte)0xFa;
		slot[2] = 0x20;
		slot[3] = 0x00;
		slot[5] = 0x00;
					
	}
	
	public void ptzControl(int _action)
	{
		execute(_action, ptzValue);
	}	
	
	public void ptzControl(int _action, int _value)
	{
		execute(_action, _value);
	}
	
	public void channelUpdate()
	{
		execute(CHANNEL_UPDATE, ptzValue);
	}
	
	public void setAudio(boolean _switch)
	{
		execute(_switch ? AUDIO_ON : AUDIO_OFF, ptzValue);
	}
	
	/**
	 * Sends the GET with the device's user name and password; the reply is ignored and true is
	 * returned unless executeHttpGet throws.
	 */
	private boolean sendNevioCommand(String targetURL) 
	throws Exception
	{
		NetUtils.executeHttpGet(targetURL, 
				chMgr.getParent().deviceInfo.serverUser,
				chMgr.getParent().deviceInfo.serverPass);
		Log.d("plusCommandProcess", "sendNevioCommand done");
		return true;
	}

	public void run()
	{	
		super.run();
		String targetURL = null;
		isPTZ = false;
		// PTZ codes get the host URL as prefix; the cgiStream path carries the XML opening, with
		// %3C and %3E as the URL encodings of < and >.
		if(task != CHANNEL_UPDATE)
		{
			
			if(task >= PTZ_STOP && task <= PTZ_OSDCLOSE)
			{			
				targetURL = chMgr.getHostUrl();
			}
			targetURL += "cgi-bin/cgiStream?video="+ "2" + "&xml=%3CCMD%3E" + CMD_PTZ + "%3CTEXT%3E";
		}
		
		switch(task)
		{							
			case AUDIO_ON: //audio on
			{
				chMgr.startAudio();
				isPTZ = false;
				break;
			}
				
			case AUDIO_OFF: //audio off
			{
				chMgr.stopAudio();
				isPTZ = false;
				break;
			}
			
			// Toggles the parser's channel between 0 and 1 and sets m_ChangeCh on every call.
			case CHANNEL_UPDATE: //change channel for Nevio
			{
				if(chMgr.parser.m_chNum == 0)
				{
					chMgr.parser.m_chNum = 1;
					chMgr.parser.m_ChangeCh = true;
				}
				else
				{
					chMgr.parser.m_chNum = 0;
					chMgr.parser.m_ChangeCh = true;
				}
				break;
			}
			
			//PTZ	10~
			case PTZ_STOP:  //Nevio PTZ STOP
			{
				Log.d(TAG, "Nevio PTZ STOP");
				slot[1] = 0x01;
				slot[4] = 0x00;
				isPTZ = true;
				break;
			}
			
			case PTZ_UP:	//PTZ UP
			{
				Log.d(TAG, "PTZ UP");
				slot[1] = 0x01;
				slot[4] = (byte) 0x50;
				isPTZ = true;
				break;
			}
			
			case PTZ_DOWN:	//Nevio PTZ DOWN
			{
				Log.d(TAG, "Nevio PTZ DOWN");
				slot[1] = 0x02;
				slot[4] = (byte) 0x50;
				isPTZ = true;
				break;
			}
			
			case PTZ_LEFT:	//PTZ LEFT
			{
				Log.d(TAG, "PTZ LEFT");
				slot[1] = 0x03;
				slot[4] = (byte) 0x50;
				isPTZ = true;
				break;
			}
			
			case PTZ_RIGHT:	//PTZ RIGHT
			{
				Log.d(TAG, "PTZ RIGHT");
				slot[1] = 0x04;
				slot[4] = (byte) 0x50;
				isPTZ = true;
				break;
			}
			
			case PTZ_ZOOMIN:	//PTZ ZOOMIN
			{
				Log.d(TAG, "PTZ ZOOMIN");
				slot[1] = 0x0B;
				slot[4] = grade;
				isPTZ = true;
				break;
			}
			
			case PTZ_ZOOMOUT:	//PTZ ZOOMOUT
			{
				Log.d(TAG, "PTZ ZOOMOUT");
				slot[1] = 0x0C;
				slot[4] = grade;
				isPTZ = true;
				break;
			}
			
			case PTZ_AUTOPANRUN:	//PTZ AUTOPAN RUN
			{
				Log.d(TAG, "AutoPAnRUN");
				slot[1] = 0x10;
				slot[4] = 0x30;
				isPTZ = true;
				break;
			}
			
			case PTZ_AUTOPANSTOP:	//PTZ AUTOPAN STOP
			{
				Log.d(TAG, "AutoPAnSTop");
				slot[1] = 0x01;
				slot[4] = 0x00;
				isPTZ = true;
				break;
			}
			
			case PTZ_OSDOPEN:	//PTZ OSD OPEN
			{
				Log.d(TAG, "PTZ OSD OPEN");
				// Casting 0x0090 to byte keeps the low eight bits, 0x90.
				short temp = (short)0x0090;
				slot[1] = (byte)temp;
				slot[4] = 0x01;
				isPTZ = true;
				break;
			}
			
			case PTZ_PRESET_GO:	//PTZ PRESET GO
			{
				Log.d(TAG, "PTZ PRESET GO");
				short temp = (short)0x0076;
				slot[1] = (byte)temp;
				// The preset number is cut to its low eight bits; preset 3 gives 0x03.
				slot[4] = (byte)ptzValue;
				isPTZ = true;
				break;
			}
			
			case PTZ_PRESET_SET:	//PTZ PRESET SET
			{
				Log.d(TAG, "PTZ PRESET GO");
				short temp = (short)0x0075;
				slot[1] = (byte)temp;
				slot[4] = (byte)ptzValue;
				isPTZ = true;
				break;
			}
			
			case PTZ_PRESET_CLEAR:	//PTZ PRESET CLEAR
			{
				Log.d(TAG, "PTZ PRESET GO");
				short temp = (short)0x00A7;
				slot[1] = (byte)temp;
				slot[4] = (byte)ptzValue;
				isPTZ = true;
				break;
			}
			
			case PTZ_OSDCLOSE:	//PTZ OSD CLOSE
			{
				Log.d(TAG, "PTZ OSD OPEN");
				short temp = (short)0x0090;
				slot[1] = (byte)temp;
				slot[4] = 0x02;
				isPTZ = true;
				break;
			}
			default:
			break;
							
		}
		
		if(isPTZ)
		{
			// checksum: low 7 bits of the sum of the command bytes
			slot[6] = (byte)((byte)(slot[0] + slot[1] + slot[2] + slot[3] + slot[4] + slot[5]) & (byte)0x7F);
			// For PTZ UP the bytes 0xFA, 0x01, 0x20, 0x00, 0x50, 0x00 sum to 0x16B, whose low
			// seven bits give a checksum of 0x6B. Deleting up to MAX_COMMAND clears the buffer,
			// since StringBuffer.delete clamps the end to the current length.
			ptzCmd.delete(0, MAX_COMMAND);
			
			String act = Integer.toString(slot[1] & 0xFF, 16);
			String val = Integer.toString(slot[4] & 0xFF, 16);
			String end = Integer.toString(slot[6] & 0xFF, 16);
			// The action and value are padded to two hex digits, so 0x1 becomes 01.
			if(act.length() == 1)	act = "0" + act;
			if(val.length() == 1)	val = "0" + val;
			
			// PTZ UP yields 0xFA:0x01:0x20:0x00:0x50:0x00:0x6b, 34 characters, within the 36
			// reserved for ptzCmd.
			ptzCmd.replace(0, MAX_COMMAND,  "0xFA:" + "0x" + act + ":0x20:0x00:" + "0x" + val + ":0x00:" + "0x" + end);
			targetURL += ptzCmd;
			targetURL += "%3C/TEXT%3E%3C/CMD%3E";	
			
			Log.d("plusCommandProcess", "targetURL = " + targetURL);
			// A failed send is only printed, so a lost PTZ command is not retried.
			try
			{
				sendNevioCommand(targetURL);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
		
		
	}

}
