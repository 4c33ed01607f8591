/*
 * Turns requests for audio, channel updates, pan/tilt/zoom, presets, aux outputs and playback into
 * HTTP GET commands. The public methods only hand a task code and value to the inherited execute.
 * run() later builds the URL for that code, from either the active channel's command URL or the
 * manager's target URL, and sends it through sendCommand. sendCommand uses NetUtils to fetch the
 * reply and read its numeric result element, and counts only 1 as success. Any exception ends the
 * run and is passed to the handler as a message.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ChannelManager;

/**
 * Each request queues its task on the inherited worker, and run() switches on the task field,
 * which the worker sets before each run.
 */
public class PARACommandProcess extends CommandProcess implements Runnable {

	private static final String TAG = "PARACommandProcess";
	private static final String BoschDebug = "BoschDebug";

    /**
     * run reaches the manager and the handler through the inherited chMgr and mHandler fields that
     * these arguments feed.
     */
    public PARACommandProcess(Handler _handler, ChannelManager _chMgr) {
		super(_handler, _chMgr);
 	}

    public void setAudio( boolean _switch ) {
		execute(_switch ? AUDIO_ON : AUDIO_OFF, ptzValue);
	}

	public void channelUpdate() {
		Log.i( TAG, "Received Channel Update Command" );
		execute(CHANNEL_UPDATE, ptzValue);
	}

	public void audioChannelUpdate() {
		execute(AUDIO_CHANNEL_UPDATE, ptzValue);
	}

	public void ptzControl( int _action ) {
		execute(_action, ptzValue);
	}

	/**
	 * The value goes with the task, because preset and aux commands append it.
	 * ptzControl(int) alone reuses the last value stored.
	 */
	public void ptzControl( int _action, int _value ) {
		execute(_action, _value);
	}

	/**
	 * Sends the URL without credentials and reads the first result element of the reply: a result
	 * of 1 gives true, while 0 or any other number gives false. A reply without that element,
	 * non-numeric text or a network error throws, and the exception reaches the catch in run.
	 */
	protected boolean sendCommand( String targetURL ) throws Exception {
		long value = NetUtils.getXmlValue("result", NetUtils.executeHttpGet( targetURL ));
        if ( value == 1 ) {
        	return true;
        }
        	
        return false;
	}


	public void run(){
		super.run();

		// Codes outside the PTZ test leave this null, and their cases either assign it from
		// chMgr.getTargetUrl() or call that method directly.
		String targetURL = null;
		try {
			// Because && binds tighter than ||, this reads as (PTZ_STOP..PTZ_PRESET_CLEAR) or aux. Only these PTZ
			// codes start from the active channel's command URL.
			if( task >= PTZ_STOP && task <= PTZ_PRESET_CLEAR || task == PTZ_AUX_ON || task == PTZ_AUX_OFF) // PTZ Control task range
				targetURL = chMgr.getActiveChannelCommandUrl();

     		// A code that matches no case sends no request and leaves no message for the handler.
     		switch(task) {
		     	case AUDIO_ON:			// Start audio

		     		// Audio starts locally only when the device answers with result 1. Any other
		     		// result leaves it off, and the handler is not told.
		     		if ( sendCommand( chMgr.getTargetUrl() ) )
		     			chMgr.startAudio();

		     		break;

		     	case AUDIO_OFF:			// Stop audio

		     		if ( sendCommand( chMgr.getTargetUrl() ) )
		     			chMgr.stopAudio();

		     		break;

		     	case CHANNEL_UPDATE:		// Channel Update
		 			Log.i( TAG, "Channel Update" );

		 			// The mask is applied locally before the request and is kept even if the
		 			// request fails or returns a result other than 1.
		 			chMgr.updateMask( chMgr.getChannelMask() );

		     		sendCommand( chMgr.getTargetUrl() );

		            break;

		     	case AUDIO_CHANNEL_UPDATE:		// Audio update
		     		targetURL = chMgr.getTargetUrl();

		     		targetURL += "&cmd=stream_ctrl&audio=" + chMgr.getAudioMask();

		     		sendCommand( chMgr.getTargetUrl() );

		            break;

		     	case PTZ_STOP:			// Stop

		     		Log.d(TAG, "PTZ STOP");

		     		// Each PTZ command appends its own parameters with a leading &. For example, a
		     		// base like ".../cgi?ch=1" becomes
		     		// ".../cgi?ch=1&cmd=ptz_ctrl&level=0&action=stop".
		     		targetURL += "&cmd=ptz_ctrl&level=0&action=stop";
		     		// The boolean result is dropped in this and every later case; only thrown
		     		// exceptions reach the handler.
		     		sendCommand( targetURL );
		     		 
	 				break;

		     	case PTZ_UP:			// TILT UP

		     		Log.d( TAG, "PTZ UP" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=tilt&value=up";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_DOWN:			// TILT DOWN

		     		Log.d( TAG, "PTZ DOWN" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=tilt&value=down";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_LEFT:		// PAN LEFT

		     		Log.d( TAG, "PTZ LEFT" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=pan&value=left&speed=1";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_RIGHT:			// PAN RIGHT

		     		Log.d( TAG, "PTZ RIGHT" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=pan&value=right&speed=1";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_ZOOMIN:			// ZOOMIN

		     		Log.d( TAG, "PTZ ZOOMIN" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=zoom&value=in&speed=1";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_ZOOMOUT:			// ZOOMOUT

		     		Log.d( TAG, "PTZ ZOOMOUT" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=zoom&value=out&speed=1";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_FOCUSNEAR:		// FOCUS NEAR

		     		Log.d( TAG, "PTZ FOCUS NEAR" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=focus&value=near";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_FOCUSFAR:			// FOCUS FAR

		     		Log.d( TAG, "PTZ FOCUS FAR" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=focus&value=far";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_IRISOPEN:			// IRIS OPEN

		     		Log.d( TAG, "PTZ IRIS OPEN" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=iris&value=open";

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_IRISCLOSE:			// IRIS CLOSE

		     		Log.d( TAG, "PTZ IRIS CLOSE" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=iris&value=close";

		     		sendCommand( targetURL );

		     		break;
		     	case PTZ_AUTOPANRUN:			// AutoPAn RUN

		     		Log.d( TAG, "AutoPAnRUN" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=auto_pan&value=run";
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;
		     	case PTZ_AUTOPANSTOP:			// AutoPAn STOP

		     		Log.d( TAG, "AutoPAnSTop" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=auto_pan&value=stop";
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;
		     	case PTZ_OSDOPEN:			// OSD OPEN

		     		Log.d( TAG, "PTZ OSD OPEN" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=menu&value=open";
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;
		     	case PTZ_PRESET_GO:			// PRESET _ GO

		     		Log.d( TAG, "PTZ PRESET GO" );

		     		// ptzValue is the number stored by the last ptzControl(int, int) call; for
		     		// example, 3 gives "&value=3".
		     		targetURL += "&cmd=ptz_ctrl&level=0&action=go_preset&value=" + ptzValue;
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;
		     	case PTZ_PRESET_SET:	;		// PRESET _ SET

		     		Log.d( TAG, "PTZ PRESET GO" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=set_preset&value=" + ptzValue;
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;
		     	case PTZ_PRESET_CLEAR:	;		// PRESET _ CLEAR

		     		Log.d( TAG, "PTZ PRESET GO" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=clear_preset&value=" + ptzValue;
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;
		     	case PLAYBACK_PLAY:
		     		// Playback
		     		Log.d(TAG, "PlaybackPlay");
		     		
		     		// Playback codes fall outside the PTZ test, so these cases start from the
		     		// manager's target URL, not the channel command URL.
		     		targetURL = chMgr.getTargetUrl();
		     		targetURL += "&cmd=stream_ctrl&action=forward";
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );
		     		
		     		break;
		     	case PLAYBACK_BACKWARD:
		     		Log.d(TAG, "Backward");
		     
		     		targetURL = chMgr.getTargetUrl();
		     		// The manager's speed is sent negated, so a speed of 2 gives "speed=-2";
		     		// PLAYBACK_FORWARD sends the same speed as it is.
		     		targetURL += "&cmd=stream_ctrl&action=fast-backward&speed=" + (chMgr.getSpeed() * -1);
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );
		     		
		     		break;	
		     	case PLAYBACK_PREVIOUS:
		     		Log.d(TAG, "PlaybackPlay");
		     		
		     		targetURL = chMgr.getTargetUrl();
		     		// The step actions carry no speed parameter, unlike the fast ones.
		     		targetURL += "&cmd=stream_ctrl&action=step-backward";
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );
		     		
		     		break;
		     	case PLAYBACK_FORWARD:
		     		Log.d(TAG, "FORWARD");
		     		
		     		targetURL = chMgr.getTargetUrl();
		     		targetURL += "&cmd=stream_ctrl&action=fast-forward&speed=" + chMgr.getSpeed();
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );	
		     		
		     		break;
		     	case PLAYBACK_NEXT:
		     		// Playback
		     		Log.d(TAG, "PlaybackPlay");
		     		
		     		targetURL = chMgr.getTargetUrl();
		     		targetURL += "&cmd=stream_ctrl&action=step-forward";
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );
		     		
		     		break;
		     	case PLAYBACK_PAUSE:
		     		// Playback
		     		Log.d(TAG, "PlaybackPlay");
		     		
		     		targetURL = chMgr.getTargetUrl();
		     		targetURL += "&cmd=stream_ctrl&action=pause";
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );
		     		
		     		break;
		     	case PTZ_AUX_ON:			// AUX ON

		     		Log.d( TAG, "PTZ AUX ON" );

		     		// The aux output number comes from the stored ptzValue, the same way as the
		     		// preset commands.
		     		targetURL += "&cmd=ptz_ctrl&level=0&action=aux_on&value=" + ptzValue;
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;

		     	case PTZ_AUX_OFF:			// AUX OFF

		     		Log.d( TAG, "PTZ AUX OFF" );

		     		targetURL += "&cmd=ptz_ctrl&level=0&action=aux_off&value=" + ptzValue;
		     		Log.d( TAG, "targetURL:" + targetURL );

		     		sendCommand( targetURL );

		     		break;
     		}

		} catch(Exception e) {

			e.printStackTrace();

			// The handler gets what 0 with the exception as obj; the run then ends without sending
			// anything else.
			mHandler.sendMessage(Message.obtain(mHandler, 0, e));
		}
	}


}
