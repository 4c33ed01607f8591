package com.bosch.android.ap.mobilebosch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorlarel.android.net.ConfigProcess;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {
	private static final String TAG = "DeviceInfo";
	private static final String BoschDebug = "BoschDebug";
	
	public static final int DVR = 0;
	public static final int IPCAM = 1;

	/**
	 * video codec used by device currently
	 * 0:Motion JPEG 1:H.264 2:MPEG4
	 */
	public static final int CODEC_MJPEG = 0;
	public static final int CODEC_H264 = 1;
	public static final int CODEC_MPEG4 = 2;

	private MultiView mMultiView; //parent

	public String serverName;
	public String serverUser;
	public String serverPass;
	public String serverIP;
	public String serverPort;
	public long install = -1;
	public long covert = -1; 
	public int[] channelMap = new int[32];
	public int[] channelNext = new int[32];
	public int[] channelPrev = new int[32];
	public int channelStartNum = -1;
	public int streamID=-1;
	public String serverRTSPPort = "";
	public String dynaMain=null;
	public String dynaSub=null;
	public boolean dynaField = false;
	public String tempCameraTitle = "";

	public int protocol = 0;	//DVR:0, IPCAM:1 
	public int model = 1;
	public int media = 0;
	public int codec = -1;
	public long diskStartTime = 0L;
	public long diskEndTime = 0L;
	
	
	public boolean isReady = false;	//Use for show data is ready or not
	
	
	ConfigProcess configProcess; //use for retrieve device parameters
	
	
	/**
	 * Receives ConfigProcess results on the thread that created this object: -1 is an error, 0 is
	 * a title, 1 means done and 2 asks the user.
	 */
	Handler ConfigProcessHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case ConfigProcess.ERROR: // One thread error, we need to stop this process
						Log.d(TAG, "We got error as("+(String)msg.obj+")");
						isReady = false;
						if(mMultiView!=null)
							mMultiView.showError((String)msg.obj);
						break;
			case ConfigProcess.PROGRESS:
						if(msg.obj != null){
							mMultiView.setRightTitleBar((String)msg.obj);
						}
						break;
			case ConfigProcess.COMPLETE: 	// Complete all the process
						Log.d(TAG, "We complete the process");
						// Cleared so that stopRetriveParam does nothing after completion.
						configProcess = null;
						if(mMultiView.deviceInfo.isDVR())
							expandChannelMaskInfo();
						else if(mMultiView.deviceInfo.model == 6) {
							//Treat IPCam as two linked channels
							channelMap[0] = 1;
							channelMap[1] = 1;
							// Channels 0 and 1 each point to the other in both directions.
							channelNext[0] = 1;
							channelNext[1] = 0;
							channelPrev[0] = 1;
							channelPrev[1] = 0;
						}
						// Set before startChannels so that channel code sees the data as ready.
						isReady = true;
						mMultiView.channelManager.startChannels();
						break;
			case ConfigProcess.UPDATE: 	// Ask user for input
						if(mMultiView!=null)
							mMultiView.showOKCancel((String)msg.obj);
						break;
			
			}
		}
	};
	
	
	public DeviceInfo(MultiView _multiView){
		mMultiView = _multiView; //assign to parent
		getGivenParams();
	}
	
	/**
	 * Keys must match the extras put by DeviceList. Without a bundle the field defaults stay. An
	 * absent int reads as 0.
	 */
	private void getGivenParams(){
		Bundle b = mMultiView.getIntent().getExtras();
		if(b!=null){
			serverName = b.getString("name");		
			serverUser = b.getString("username");
			serverPass = b.getString("password");
			serverIP = b.getString("ip");
			serverPort = b.getString("port");
			protocol = b.getInt("protocol");
			model = b.getInt("model");
			media = b.getInt("media");
		}
	}
	
	public void retrieveParams(){
		//use for retrieve needed info
		configProcess = new ConfigProcess(ConfigProcessHandler, this);
		configProcess.start();
	}
	
	public void stopRetriveParam(){
		if(configProcess != null)
			configProcess.stopRetrive();
	}
	
	public void updateSubStreamConfig(){
		configProcess.updateStart();
	}
	
	/**
	 * Builds the channel links from the install and covert bit masks. Only the low 32 bits are
	 * examined, one per channel slot.
	 */
	private void expandChannelMaskInfo(){
		int lastChannel = -1, // last present channel so far
			i;
		//expand Mask Info
		for(i=0 ; i<32 ; i++){
			// A channel counts as present only when its install bit is set and its covert bit is
			// clear.
			if(((install & (1<<i)) !=0) && ((covert & (1<<i))==0)){
				if(lastChannel >= 0){
					channelNext[lastChannel] = i;
				}
				if(i>0){
					// The first present channel gets -1 here, because lastChannel is still -1 when it
					// is reached; the cleanup below links it to the last one.
					channelPrev[i] = lastChannel;
				}
				channelMap[i] = 1;
				lastChannel = i;
			}
			else{
				channelMap[i] = 0;
			}
		}
		
		/*****************link cleanup, remove dead link********************/
		channelPrev[0] = lastChannel;
		//find first nonzero channel
		for(i=0 ; i<32 && channelMap[i]==0 ; i++){
		}
		// Stays 32 when no channel is present.
		channelStartNum = i;
		// Closes the ring both ways, so the last present channel leads back to the first. For
		// example, install 0b1010 and covert 0 give channelMap[1] = channelMap[3] = 1,
		// channelNext[1] = 3, channelNext[3] = 1, channelPrev[1] = 3 and channelStartNum = 1.
		// With no channel present there is no ring to close.
		if(lastChannel >= 0){
			channelPrev[i] = lastChannel;
			channelNext[lastChannel] = i;
		}
	}
	
	//convert component time in UTC to seconds since epoch
	public static long componentTimeToTimestamp(int year, int month, int day, int hour, int minute) {
		// The month is zero-based, as in Calendar.
		return componentTimeToTimestamp(year, month, day, hour, minute, TimeZone.getTimeZone("UTC"));
	}
	
	//get MultiView
	public MultiView getParent(){
		return mMultiView;
	}
	
	public boolean isDVR() {
		return protocol == DVR;
	}
	
	public static String systemTimeSecToString(long systemTimeSec) {
		return systemTimeSecToString(systemTimeSec, TimeZone.getTimeZone("UTC"));
	}

	public static String systemTimeSecToString(long systemTimeSec, TimeZone tz) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		timeFormat.setTimeZone(tz);
		// Seconds are converted to milliseconds in long arithmetic.
		String dateTimeString = timeFormat.format(new Date(systemTimeSec*1000));
		return dateTimeString;
	}
	
	public static long componentTimeToTimestamp(int year, int month, int day, int hour, int minute, TimeZone tz) {
		// Seconds and milliseconds are cleared below, so the result is always on a whole minute.
		Calendar c = Calendar.getInstance();
		c.setTimeZone(tz);
		c.set(Calendar.YEAR, year);
		// Calendar.MONTH is zero-based: 0 is January.
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, hour); //Use HOUR_OF_DAY, no AM/PM
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Integer division drops the milliseconds, which are already zero.
		return c.getTimeInMillis()/1000L;
	}
}
