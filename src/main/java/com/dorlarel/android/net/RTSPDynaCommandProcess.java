/*
 * Turns audio and PTZ requests into actions for one channel. Each request is passed to execute
 * with a task code, and run() later does one of two things: it starts or stops channel audio, or
 * it builds a CGI URL on the host and sends it as an HTTP GET with the device's server user and
 * password. Movement tasks record their kind in ptzCommand, so a later stop can send the matching
 * zero-speed command. The command text is rebuilt in the reused ptzCmd buffer on every run, and
 * isPTZ decides whether anything is sent.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ChannelManager;

/**
 * @see CommandProcess
 * 
 *      Send PTZ and audio commands to an RTSP device
 * 
 */
public class RTSPDynaCommandProcess extends CommandProcess implements Runnable
{
	private static final String TAG = "plusRTSPDynaCommandProcess";
	/**
	 * Serves both as the buffer capacity and as the end index for delete and replace. StringBuffer
	 * clamps that index to the current length, so each of those calls clears or overwrites the
	 * whole buffer.
	 */
	private final int MAX_COMMAND = 225;
	private final int speed = 5;
	
	//1 : for PAN-TILT
	//2 : for ZOOM
	//3 : for FOCUS
	//4 : for IRIS
	private int ptzCommand = 0;
	private StringBuffer ptzCmd = new StringBuffer(MAX_COMMAND);
	/**
	 * Keeps its value between runs. Only the audio tasks set it back to false, and each PTZ case
	 * sets it to true before the send check at the end of run().
	 */
	private boolean isPTZ = false;

	public RTSPDynaCommandProcess(Handler _handler, ChannelManager _chMgr)
	{
		super(_handler, _chMgr);
	}
	
	@Override
	public void setAudio(boolean _switch)
	{
		// true maps to task 0 (audio on) and false to task 1 (audio off). run() dispatches on
		// these values.
		// Each call queues the task on the worker, which sets task and ptzValue before run().
		execute(_switch ? AUDIO_ON : AUDIO_OFF, ptzValue);
	}

	@Override
	public void ptzControl(int _action)
	{
		// The one-argument form passes the current inherited ptzValue, so the value left by an
		// earlier call is reused.
		execute(_action, ptzValue);
	}

	@Override
	public void ptzControl(int _action, int _value)
	{
		execute(_action, _value);
	}

	/**
	 * Returns true whenever executeHttpGet returns normally. Any exception it throws passes
	 * straight to the caller in run().
	 */
	private boolean sendRTSPDynaCommand(String targetURL) throws Exception
	{
		NetUtils.executeHttpGet(targetURL, chMgr.getParent().deviceInfo.serverUser, chMgr.getParent().deviceInfo.serverPass);

		Log.d(TAG, "sendRTSPDynaCommand done");
		return true;
	}

	//0 : audio on, 1 : audio off, 10..20 : PTZ actions
	@Override
	public void run()
	{
		super.run();
		String targetURL = null;
		// Empties the buffer so no text from the previous task carries into this one.
		ptzCmd.delete(0, MAX_COMMAND);
		// Only tasks from PTZ_STOP to PTZ_PRESET_CLEAR get a base URL; audio tasks leave it null
		// and never build one.
		if(task >= PTZ_STOP && task <= PTZ_PRESET_CLEAR)
			targetURL = chMgr.getHostUrl();

		switch(task)
		{
			case AUDIO_ON://audio on
				chMgr.startAudio();
				isPTZ = false;
				break;
			case AUDIO_OFF://audio off
				chMgr.stopAudio();
				isPTZ = false;
				break;
				
			case PTZ_STOP://STOP IN SCREEN(PAN/TLIT/ZOOM/FOUCUS)	
			{
				Log.d(TAG, "Kestra PTZ STOP");
				// Stop sends a zero-speed command of the same kind as the last movement. If the
				// last movement was iris, or no movement has run yet, no case matches, ptzCmd
				// stays empty and only the bare host URL is requested.
				switch(ptzCommand)
				{
					case 1://PAN-TILT : get CGI command
						targetURL += "/cgi-bin/com/ptz.cgi?";
						ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=" + "0" + "," + "0");//reset
						break;
					case 2://ZOOM
						// Model 25 uses the ptz_HD.cgi endpoint for zoom and focus; every other
						// model uses com/ptz.cgi.
						if(chMgr.getParent().deviceInfo.model == 25){
							targetURL += "/cgi-bin/ptz_HD.cgi?";
						}
						else{
							targetURL += "/cgi-bin/com/ptz.cgi?";
						}
						ptzCmd.replace(0, MAX_COMMAND, "continuouszoommove=" + "0" );//reset
						break;
					case 3://FOCUS
						if(chMgr.getParent().deviceInfo.model == 25){
							targetURL += "/cgi-bin/ptz_HD.cgi?";
						}
						else{
							targetURL += "/cgi-bin/com/ptz.cgi?";
						}
						ptzCmd.replace(0, MAX_COMMAND, "continuousfocusmove=" + "0" );//reset
						break;
				}
				isPTZ = true;
				break;
			}
			case PTZ_UP://PAN-TILT UP
				Log.d(TAG, "PTZ UP");
				ptzCommand = 1;
				targetURL += "/cgi-bin/com/ptz.cgi?";
				// Pan-tilt takes pan,tilt speeds, so PTZ_UP yields host +
				// /cgi-bin/com/ptz.cgi?continuouspantiltmove=0,50 and PTZ_DOWN ends in 0,-50.
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=" + "0" + "," + (50));
				isPTZ = true;
				break;
			case PTZ_DOWN://PAN-TILT DOWN
				Log.d(TAG, "Kestra PTZ DOWN");
				ptzCommand = 1;
				targetURL += "/cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=" + "0" + "," + (-50));
				isPTZ = true;
				break;
			case PTZ_LEFT://PAN-TILT LEFT
				Log.d(TAG, "PTZ LEFT");
				ptzCommand = 1;
				targetURL += "/cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=" + (-50) + "," + "0");
				isPTZ = true;
				break;
			case PTZ_RIGHT://PAN-TILT RIGHT
				Log.d(TAG, "PTZ RIGHT");
				ptzCommand = 1;
				targetURL += "/cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=" + (50) + "," + "0" );
				isPTZ = true;
				break;
			case PTZ_ZOOMIN://ZOOM IN
			{
				Log.d(TAG, "PTZ ZOOMIN");
				ptzCommand = 2;
				if(chMgr.getParent().deviceInfo.model == 25){
					targetURL += "/cgi-bin/ptz_HD.cgi?";
				}
				else{
					targetURL += "/cgi-bin/com/ptz.cgi?";
				}
			
				// On model 25, zoom in yields host + /cgi-bin/ptz_HD.cgi?continuouszoommove=10,
				// and zoom out uses -10.
				ptzCmd.replace(0, MAX_COMMAND, "continuouszoommove=" + (10));
				isPTZ = true;
				break;
			}
			case PTZ_ZOOMOUT://ZOOM OUT
			{
				Log.d(TAG, "PTZ ZOOMOUT");
				ptzCommand = 2;
				if(chMgr.getParent().deviceInfo.model == 25){
					targetURL += "/cgi-bin/ptz_HD.cgi?";
				}
				else{
					targetURL += "/cgi-bin/com/ptz.cgi?";
				}
				ptzCmd.replace(0, MAX_COMMAND, "continuouszoommove=" + (-10));
				isPTZ = true;
				break;
			}
			case PTZ_FOCUSNEAR://FOCUS -
			{
				ptzCommand = 3;
				if(chMgr.getParent().deviceInfo.model == 25){
					targetURL += "/cgi-bin/ptz_HD.cgi?";
				}
				else{
					targetURL += "/cgi-bin/com/ptz.cgi?";
				}
			    
				ptzCmd.replace(0, MAX_COMMAND, "continuousfocusmove=" + (-10));
				isPTZ = true;
				break;
			}
			case PTZ_FOCUSFAR://FOCUS +
			{
				ptzCommand = 3;
				if(chMgr.getParent().deviceInfo.model == 25){
					targetURL += "/cgi-bin/ptz_HD.cgi?";
				}
				else{
					targetURL += "/cgi-bin/com/ptz.cgi?";
				}
			    
				ptzCmd.replace(0, MAX_COMMAND, "continuousfocusmove=" + (10));
				isPTZ = true;
				break;
			}
				
			case PTZ_IRISOPEN://IRIS value 0
			{
				ptzCommand = 4;
				targetURL += "/cgi-bin/iris.cgi?";
				// Iris uses its own iris.cgi, with value 0 for open and 2 for close.
				ptzCmd.replace(0, MAX_COMMAND, "value=" + (0));
				isPTZ = true;
				break;
			}
			case PTZ_IRISCLOSE://IRIS value 2
			{
				ptzCommand = 4;
				targetURL += "/cgi-bin/iris.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "value=" + (2));
				isPTZ = true;
				break;
			}
		}

		// The query text is appended only here, after the switch. A failed request is printed and
		// dropped, so no error reaches the caller of execute.
		if(isPTZ)
		{
			targetURL += ptzCmd;
			try
			{
				sendRTSPDynaCommand(targetURL);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
	}
}
