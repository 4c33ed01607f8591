/*
 * Coordinates the video channels of a multi-view screen. It builds one PlayScreen per view slot,
 * picks a stream parser and a command processor from the device type, and passes start, pause,
 * resume and stop on to them. It registers a session ID with the server over HTTP and builds the
 * CGI URLs that carry that ID with camera and audio bitmasks. A fixed ring of AudioData entries
 * carries audio packets from a writer (action 1) to a reader while a decoder exists. Snapshots
 * save the current frame, or a 2x2 composite, as a JPEG in a folder on external storage.
 */
package com.bosch.android.ap.mobilebosch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorlarel.android.decoder.AudioDecoder;
import com.dorlarel.android.net.AudioData;
import com.dorlarel.android.net.CommandProcess;
import com.dorlarel.android.net.NetUtils;
import com.dorlarel.android.net.PARACommandProcess;
import com.dorlarel.android.net.PARAStreamParser;
import com.dorlarel.android.net.PSIACommandProcess;
import com.dorlarel.android.net.PSIAStreamParser;
import com.dorlarel.android.net.RTSPCommandProcess;
import com.dorlarel.android.net.RTSPDynaCommandProcess;
import com.dorlarel.android.net.RTSPStreamParser;
import com.dorlarel.android.net.StreamParser;
import com.dorlarel.android.widget.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class ChannelManager {

	private static final String TAG = "plusChannelManager";
	private static final String BoschDebugTest = "BoschDebugTest";
	/**
	 * Index into playScreen of the selected slot; single-view mode, the active-channel mask and
	 * the audio mask all use it.
	 */
	public int activeScreen = 0;
	public PlayScreen[] playScreen = null;
	
	private MultiView mMultiView = null;
	private String sessionID = null;
	
	/**
	 * The last ID handed out per mode, kept so getNewSessionID can insist the server returns a
	 * different one.
	 */
	private String playbackOldSessionID = null;
	private String liveOldSessionID = null;
	public boolean isPlayback = false;
	
	/**
	 * 1 selects the sub stream and 0 the main stream; enableSubStream sets it from
	 * deviceInfo.media.
	 */
	protected int mVideoType = 0;
	
	private String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/DCIM/Bosch DVR Viewer";
	public boolean isAudio = false;
	/**
	 * Volatile so a writer looping in audioBufferInOut sees stopAudio set it to null and stops
	 * waiting.
	 */
	private volatile AudioDecoder audioDecoder = null;

	public  CommandProcess commandProcess = null;
	
	private static final int AUDIO_BUF_SIZE = 100;
	private static final int MAX_PING = 5;
	private static final int MAX_SPEEDMAP = 5;
	/**
	 * Static, so every instance shares the ping animation; pingCount moves between 0 and MAX_PING.
	 */
	private static int pingCount = 0;
	private static int pingMove = 1;
	
	public StreamParser parser = null;
	public long playbackStartTime = 0;
	private int audioMask = 0;
	private boolean isPause = false;
	/**
	 * Signed index into speedMap from -MAX_SPEEDMAP to MAX_SPEEDMAP; negative values mean reverse
	 * play.
	 */
	public int playbackSpeed = 1;

	public int[] speedMap = new int[MAX_SPEEDMAP+1];
	private int chMask = 0;
	public String m_LoginId = "";
	private int[] audioStatus = new int[AUDIO_BUF_SIZE];
	
	/**
	 * Runs on the thread that built this manager. STREAM_PING advances the ping dots, STREAM_ERROR
	 * shows msg.obj as the error text or a default message when obj is null, and STREAM_START only
	 * logs.
	 */
	Handler StreamHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case StreamParser.STREAM_PING:
					if(mMultiView != null)
						mMultiView.setRightTitleBar(getStreamPingString());
					break;
				case StreamParser.STREAM_ERROR:
					Log.d(TAG, "We got stream Error");
					if(mMultiView != null){
						if(msg.obj != null)
							mMultiView.showError((String)msg.obj);
						else
							mMultiView.showError("Server connection error!");
					}
					break;
				case StreamParser.STREAM_START:
					Log.d(TAG, "Stream Start");
					break;
			}
		}
	};
	
	/**
	 * Bound to the creating thread like StreamHandler; only ERROR is logged, and INFO and other
	 * codes are ignored.
	 */
	Handler CommandHandler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			switch(message.what){
				case CommandProcess.ERROR:
					Log.d(TAG, "CommandProcess Error");
					break;
					
				case CommandProcess.INFO:
					break;
				default:
					break;						
			}			
		}		
	};

	/**
	 * Also creates every AudioData entry up front so audio writes copy into existing objects.
	 */
	public ChannelManager(MultiView _mv) {
		speedMap[0] = 0;
		speedMap[1] = 1;
		speedMap[2] = 2;
		speedMap[3] = 4;
		speedMap[4] = 8;
		speedMap[5] = 16;
		
		mMultiView = _mv;
		if(playScreen == null){
			playScreen = new PlayScreen[MultiView.MAX_MULTI_VIEW];
			for(int i = 0; i < MultiView.MAX_MULTI_VIEW; i++)
				playScreen[i] = new PlayScreen(i, this);
		}
		for (int i = 0; i < AUDIO_BUF_SIZE ; i++) {
			// mAudioData is declared further down, but field initializers run before the
			// constructor body, so the array already exists here.
			mAudioData[i] = new AudioData();
		}
		
		for (int i = 0; i < AUDIO_BUF_SIZE; i++) {
			this.audioStatus[i] = 0;
		}
		
		File MobileFocusAlbum = new File(extStorageDirectory);
		if(!MobileFocusAlbum.exists())
		{
			// mkdir makes only the last folder and its result is ignored; if the folder is
			// missing, snapShot's FileOutputStream throws and the failure toast appears.
			MobileFocusAlbum.mkdir();
		}
	}

	/**
	 * In multi mode every slot is bound to its grid views and redrawn, then the active slot is
	 * highlighted; in single mode only the active slot is rebound to the single view.
	 */
	public void viewModeChange(){
		Log.i(TAG, "ViewModeCahnge on current Mode as" + mMultiView.getViewMode());
		if(mMultiView.getViewMode() == MultiView.MULTI_VIEW_MODE){
			for(int i = 0; i < MultiView.MAX_MULTI_VIEW; i++){
				playScreen[i].setViewItem(mMultiView.imgView[i], mMultiView.imgViewTitle[i], mMultiView.imgViewTime[i]);
				playScreen[i].drawCurrentScreen();
			}
			mMultiView.viewScreenSelectUpdate(mMultiView.imgView[activeScreen]);
		}else{
			playScreen[activeScreen].setViewItem(mMultiView.singleViewImg, mMultiView.singleViewTitle, mMultiView.singleViewTime);
			playScreen[activeScreen].drawCurrentScreen();
		}
            
    	if(mMultiView.deviceInfo.isDVR())
			channelUpdate();
 	} 
	
	/**
	 * Records only the start time and mode; isPlayback then chooses the Playback.cgi path and the
	 * playback session ID in later URL and session calls.
	 */
	public void startPlayback(long _startTime){
		playbackStartTime = _startTime;
		isPlayback = true;
		mMultiView.playbackControlOn();
		Log.d(TAG, "Start playback for " + DeviceInfo.systemTimeSecToString(_startTime));
	}
	
	public void startLiveView(){
		isPlayback = false;
		mMultiView.playbackControlOff();
	}
	
	/**
	 * Does nothing until startChannels has created commandProcess.
	 */
	public void playback(int _action){
		if(commandProcess != null)
			commandProcess.playback(_action);
	}
	
	public void increaseSpeed(){
		// Stops at MAX_SPEEDMAP: from 5 the speed stays 5.
		playbackSpeed += (playbackSpeed + 1 > MAX_SPEEDMAP) ? 0 : 1;
	}

	public void decreaseSpeed(){
		// Stops at -MAX_SPEEDMAP; from 1 two calls give 0, then -1.
		playbackSpeed -= (playbackSpeed - 1 < -MAX_SPEEDMAP) ? 0 : 1;
	}
	
	/**
	 * A negative index mirrors the table: -3 gives -speedMap[3] = -4, and 0 gives 0 (paused).
	 */
	public int getSpeed(){
		int result = 0;
		if(playbackSpeed < 0) result = -1 * speedMap[playbackSpeed * -1];
		else result = speedMap[playbackSpeed];
		return result;
	}
	
	/**
	 * The parser is created once and reused on restarts, but commandProcess is replaced on every
	 * call. The video type and commandProcess are set before viewModeChange, which for a DVR sends
	 * channelUpdate through the new commandProcess, and streaming starts last.
	 */
	public void startChannels(){
		Log.d(TAG, "Starting channels");

		if(parser == null){
			// A DVR uses the PARA parser, model 7 or below PSIA, and any higher model the RTSP
			// parser.
			if(mMultiView.deviceInfo.isDVR())
				parser = new PARAStreamParser(StreamHandler, mMultiView);
			else if (mMultiView.deviceInfo.model <= 7){
				parser = new PSIAStreamParser(StreamHandler, mMultiView);
			} else if (mMultiView.deviceInfo.model <= 20) {
				parser = new RTSPStreamParser(StreamHandler, mMultiView);
			} else {
				parser = new RTSPStreamParser(StreamHandler, mMultiView);
			}
		}

		if (mMultiView.deviceInfo.media == 1) {
			this.enableSubStream(true);
		} else {
			this.enableSubStream(false);
		}

		// Same split as the parser, except that models above 20 get the dynamic RTSP command
		// variant.
		if(mMultiView.deviceInfo.isDVR())
			commandProcess = new PARACommandProcess(CommandHandler, this);
		else if (mMultiView.deviceInfo.model <= 7){
			commandProcess = new PSIACommandProcess(CommandHandler, this);
		} else if (mMultiView.deviceInfo.model <= 20) {
			commandProcess = new RTSPCommandProcess(CommandHandler, this);
		} else {
			commandProcess = new RTSPDynaCommandProcess(CommandHandler, this);
		}
		viewModeChange();
		
		parser.startStream();	
 	}

	/**
	 * Redraws every slot because startChannels, in single mode, redraws only the active one.
	 */
	public void restartChannels(){
		startChannels();
		for(int i = 0; i < MultiView.MAX_MULTI_VIEW; i++)
			playScreen[i].drawCurrentScreen();
	}
	
	/**
	 * Screens pause before the parser; resume runs in the reverse order.
	 */
	public void pauseChannels(){
		if(playScreen != null){
			for(int i = 0; i < MultiView.MAX_MULTI_VIEW; i++)
				if(playScreen[i] != null) playScreen[i].pauseChannel();
		}
		if(parser != null) parser.pauseStream();

	}

	public void resumeChannels(){
		// When the device is not ready nothing resumes, and the parser stays paused.
		if(mMultiView.deviceInfo.isReady){
			if(parser != null) parser.resumeStream();
			if(playScreen != null){
				for(int i = 0; i < MultiView.MAX_MULTI_VIEW; i++)
					if(playScreen[i] != null) playScreen[i].resumeChannel();
			}
		}
	}

	/**
	 * Stops the decoder but keeps the reference, so a later startAudio restarts the same instance.
	 */
	public void stopChannels(){
		Log.d(TAG, "stopChannels");
		if (audioDecoder != null) {
			audioDecoder.stopDecoder();
		}
		if(playScreen != null){
			for(int i=0; i < MultiView.MAX_MULTI_VIEW; i++)
				if(playScreen[i] != null) playScreen[i].stopChannel();;
		}
		if(parser != null) parser.stopStream();
	}
	
	public MultiView getMultiView(){
		return mMultiView;
	}
	
	public void audioOnOff(){
		isAudio = !isAudio;
		Log.d(TAG, "Set Audio as" + isAudio);
		this.audioOnOff(isAudio);
 	}

	/**
	 * Needs startChannels to have run, since commandProcess is used without a null check.
	 */
	public void audioOnOff(boolean _switch){
		commandProcess.setAudio(_switch);
	}
	
	/**
	 * Reuses an existing decoder and creates one only when none exists.
	 */
	public void startAudio() {
		if (audioDecoder == null) {
			audioDecoder = new AudioDecoder(mMultiView);
		} 
		audioDecoder.startDecoder();
	}
	
	/**
	 * Clearing the reference makes audio writers drop packets instead of waiting on a full buffer.
	 */
	public void stopAudio() {
		if (audioDecoder != null) {
			audioDecoder.stopDecoder();
		}
		audioDecoder = null;
	}
	
	private AudioData[] mAudioData = new AudioData[AUDIO_BUF_SIZE];
	/**
	 * Number of filled slots, shared by writer and reader; inBufIndex is the next slot to write
	 * and outBufIndex the next to read.
	 */
	private AtomicInteger audioBufferCount = new AtomicInteger(0);
	int inBufIndex = 0, outBufIndex = 0;
	boolean waitFull = true;

	// action 1 writes _aData into the ring buffer, any other action reads the next entry into _aData
	public boolean audioBufferInOut(int action, AudioData _aData) {

		// Waits in 10 ms steps while all AUDIO_BUF_SIZE slots are full.
		if (action == 1) {

			Log.d(TAG, "inBufIndex = " + inBufIndex);
			
			// Only a running audio decoder reads the buffer; without one the packet is dropped
			// instead of waited on.
			while(audioBufferCount.get() >= AUDIO_BUF_SIZE && !isPause && audioDecoder != null){
				try{
					Thread.sleep(10);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}

			// While paused or without a decoder the packet is dropped, yet the method still
			// returns true.
			if(!isPause && audioDecoder != null){
				AudioData.dataCopy(_aData, mAudioData[inBufIndex]);
				inBufIndex++;
				// The count rises only after the copy, so the reader never takes a slot still
				// being filled.
				audioBufferCount.incrementAndGet();
				
				// Wraps around: after slot 99 the index becomes 100 and resets to 0.
				if (inBufIndex >= AUDIO_BUF_SIZE) {
					inBufIndex = 0;
				}
			}
		} else {
			Log.d(TAG, "outBufIndex = " + outBufIndex);

			// On an empty buffer _aData is left untouched and false is returned.
			if (audioBufferCount.get() <= 0) {
				Log.d(TAG, "return false");
				return false;
			} else {
				AudioData.dataCopy(mAudioData[outBufIndex], _aData);
				outBufIndex++;
				
				if (outBufIndex >= AUDIO_BUF_SIZE) {
					outBufIndex = 0;
				}
				// The count drops only after the copy, so the writer cannot overwrite the slot
				// being read.
				audioBufferCount.decrementAndGet();
			}
		}

		return true;
	}
 	
	/**
	 * The file name is the current time in milliseconds, so each call writes a new file.
	 */
	public void snapShot(){
		String strTimeStamp = Long.toString(System.currentTimeMillis());
		Bitmap bmp; 
		Toast savePopup;
		try{
			FileOutputStream out = null;
			if(mMultiView.getViewMode() == MultiView.SINGLE_VIEW_MODE){
				bmp = playScreen[activeScreen].currentBitmap;
			} else{
				// Multi-view saves slots 0 to 3 as a 2x2 grid in that order.
				bmp = this.combineImages(playScreen[0].currentBitmap, playScreen[1].currentBitmap, playScreen[2].currentBitmap, playScreen[3].currentBitmap);
			}
			// The file is opened before the bitmap is checked; with a null or recycled bitmap
			// nothing is written and no toast appears.
			out = new FileOutputStream(extStorageDirectory + "/" + strTimeStamp + ".jpg");

			if((bmp != null) && !bmp.isRecycled()){
			   bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			   savePopup = Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_save_to) + " " + extStorageDirectory, Toast.LENGTH_LONG);
			   savePopup.show();
			} 	
			out.close();
		}catch(Exception e){
			e.printStackTrace();
			savePopup = Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_save_failed), Toast.LENGTH_LONG);
			savePopup.show();
		}
	}
	
	/**
	 * A null or empty encName falls back to MD5; an unknown algorithm returns null. MD5 gives 16
	 * bytes, so 32 hex characters.
	 */
	public static String digestHex(String strSrc, String encName) {
		MessageDigest md = null;
		String strDes = null;

		byte[] bt = strSrc.getBytes();
		try {
			if (encName == null || encName.equals("")) {
				encName = "MD5";
			}
			md = MessageDigest.getInstance(encName);
			md.update(bt);
			strDes = bytes2Hex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Invalid algorithm./n" + e.getMessage());
			return null;
		}
		return strDes;
	}
	
	/**
	 * Masking with 0xFF turns a signed byte into 0 to 255: -1 gives "ff", and 10 gives "a", padded
	 * to "0a".
	 */
	private static String bytes2Hex(byte[] bts) {
		String des = "";
		String tmp = null;
		for (int i = 0; i < bts.length; i++) {
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;
	}
	
	/**
	 * Builds a 25-character string of decimal digits from SecureRandom.
	 */
	private void newLoginId(){
		m_LoginId = "";
		SecureRandom random = new SecureRandom();
		for(int n = 0; n < 25; n++)	{
			int temp = random.nextInt(10);
			m_LoginId = m_LoginId + Integer.toString(temp);
		}
	}
	
	/**
	 * Synchronized on this, the same lock getSessionID holds, so registration never runs twice at
	 * once.
	 */
	public synchronized boolean getNewSessionID(){
		boolean result = false;
		String oldSessionID = null;
		String newSessionID = null;
		String target = null;
		boolean isRetry = false;
		
		
		if(isPlayback)
			oldSessionID = playbackOldSessionID;
		else
			oldSessionID = liveOldSessionID;
		target = getHostUrl();
		if(target == null) return result;
		if(m_LoginId == "")
			newLoginId();
		// Only live registration sends login_id; playback registration has none.
		target += (isPlayback ? "Playback.cgi?cmd=register_stream" : "Live.cgi?cmd=register_stream&login_id=" + m_LoginId);

		Log.d(TAG, "Start new session with URL " + target);
		
		do{
			try{
				if(isRetry)
					Thread.sleep(500);
				// If the request throws, newSessionID keeps its value from the previous attempt,
				// which is null on the first try.
				newSessionID = NetUtils.executeHttpGet(target);
				newSessionID = newSessionID.trim();
			}catch(Exception e){
				e.printStackTrace();
			}
			isRetry = true;
			Log.d(TAG, "newSessionID = " + newSessionID);
			// Any reply that is not exactly 32 characters ends with false; a valid reply equal to
			// the previous ID is requested again after 500 ms.
			if(newSessionID == null || newSessionID.length() != 32){
				Log.d(TAG, "Faile to get new session id with return string as;[" + newSessionID + "]");
				return result;
			}
		}while(newSessionID.length() != 32 || newSessionID.equals(oldSessionID));
		
		// Saved per mode so the next registration in that mode can reject a repeated ID.
		if(isPlayback)
			playbackOldSessionID = newSessionID;
		else
			liveOldSessionID = newSessionID;
		sessionID = newSessionID;
		
		Log.d(TAG, "new session id as old(" + oldSessionID + ") new (" + newSessionID + ")");
		result = true;
		return result;
	}
	
	/**
	 * Registers on first use, once even when several threads ask at the same time. This can still
	 * return null if registration fails.
	 */
	public synchronized String getSessionID(){
		if(sessionID == null)
			getNewSessionID();
		return sessionID;
	}
	
	/**
	 * The canvas is first plus second wide and first plus third high, and the offsets come from
	 * first's size: four 320x240 frames give 640x480.
	 */
	private Bitmap combineImages(Bitmap first, Bitmap second, Bitmap third, Bitmap fourth)
	 {
		 Bitmap cs = null; 
		 
		 int width, height = 0; 
		 
		 width = first.getWidth() + second.getWidth();
		 height = first.getHeight() + third.getHeight();
		 cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		 Canvas comboImage = new Canvas(cs);
		 
		 comboImage.drawBitmap(first, 0f, 0f, null); 
		 comboImage.drawBitmap(second, first.getWidth(), 0f, null); 
		 comboImage.drawBitmap(third, 0f, first.getHeight(), null);
		 comboImage.drawBitmap(fourth, first.getWidth(), first.getHeight(), null); 
		 
		 return cs; 
	 }



	public boolean isPlayback(){
		return isPlayback;
	}

	public int getVideoType(){
		return mVideoType;
	}

	public void enableSubStream(Boolean flag){
		if(flag)
			mVideoType = 1;
		else
			mVideoType = 0;
	}
	/**
	 * One bit per channel, 2 to the power curChannel. Slots on channels 0 to 3 give 1+2+4+8 = 15;
	 * two slots on channel 1 add 2+2 = 4.
	 */
	public int getChannelMask(){
		int mask = 0;
		if(mMultiView.getViewMode() == MultiView.MULTI_VIEW_MODE)
			for(int i=0; i < MultiView.MAX_MULTI_VIEW; i++)
				mask += (int) Math.pow(2, playScreen[i].curChannel);
		else
			mask = (int) Math.pow(2, playScreen[activeScreen].curChannel);
		return mask;
	}
	
	/**
	 * Returns the first slot showing _channel, or null if none does.
	 */
	public PlayScreen getTargetScreen(int _channel){
		PlayScreen screen = null;
		for(int i=0; i < MultiView.MAX_MULTI_VIEW; i++){
			if(playScreen[i].curChannel == _channel){
				screen = playScreen[i];
				break;
			}
		}
		return screen;
	}
	
	/**
	 * Single view resets the zoom of the active image; the update command goes out only for model
	 * 6 or for a DVR.
	 */
	public void channelUpdate(){
		Log.i(TAG, "Doing channelUpdate");
		if(mMultiView.getViewMode() == MultiView.SINGLE_VIEW_MODE)
			((TouchImageView)playScreen[activeScreen].viewScreen).reset();

		if(commandProcess != null && mMultiView.deviceInfo.model == 6)
			commandProcess.channelUpdate();

		if(commandProcess != null && mMultiView.deviceInfo.isDVR())
			commandProcess.channelUpdate();
 	} 
	
	/**
	 * Successive calls give 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 1 dots and so on, bouncing between the
	 * limits.
	 */
	private String getStreamPingString(){
		String pingString = "";
		if(pingCount >= MAX_PING) pingMove = -1;

		else if(pingCount <= 0) pingMove = 1;
		pingCount += pingMove;
		for(int i=0; i<pingCount; i++) pingString += '.'; 
		return pingString;
	}

	/**
	 * Each moved slot takes its next channel from deviceInfo.channelNext, indexed by the current
	 * channel.
	 */
	public void channelChangeNextAll(){
		if(mMultiView.getViewMode() == MultiView.MULTI_VIEW_MODE){
			for(int i = 0; i < MultiView.MAX_MULTI_VIEW; i++)
				playScreen[i].curChannel = mMultiView.deviceInfo.channelNext[playScreen[i].curChannel];


		}
		else{
			playScreen[activeScreen].curChannel = mMultiView.deviceInfo.channelNext[playScreen[activeScreen].curChannel]; 
			if(mMultiView.mChannelPanel != null)
				mMultiView.mChannelPanel.toggleButton(playScreen[activeScreen].curChannel);
		}
		channelUpdate();
	}
	
	public String getHostUrl(){
		String hostUrl = null;
		try{
			hostUrl = "http://" + mMultiView.deviceInfo.serverIP + ":" + mMultiView.deviceInfo.serverPort + "/";
		}catch(Exception e){
			e.printStackTrace();
		}
		return hostUrl;
	}
	
	/**
	 * getSessionID may register over the network on first use; a failed registration puts "null"
	 * in the URL.
	 */
	public String getCommandUrl(){
		String target = getHostUrl();
		target += (isPlayback ? "Playback.cgi" : "Live.cgi");
 		target +=  "?stream_id=" + getSessionID();
		return target;
	}

	public String getActiveChannelCommandUrl(){
		String target = getHostUrl();
		target += (isPlayback ? "Playback.cgi" : "Live.cgi");
		target +=  "?stream_id=" + getSessionID();
		target += "&camera=" + getActiveChannelMask();
		return target;
	}
	
	/**
	 * Fixed to camera 1 with an iris-close action; getPTZCommandStopUrl sends the matching stop.
	 */
	public String getPTZCommandUrl(){
		String target = getHostUrl();
		target += (isPlayback ? "Playback.cgi" : "Live.cgi");
		target +=  "?stream_id=" + getSessionID() + "&camera=1&cmd=ptz_ctrl&level=0&action=iris&value=close";
		return target;
	}
	
	public String getPTZCommandStopUrl(){
		String target = getHostUrl();
		target += (isPlayback ? "Playback.cgi" : "Live.cgi");
		target +=  "?stream_id=" + getSessionID() + "&camera=1&speed=1&cmd=ptz_ctrl&level=0&action=stop";
		return target;
	}
	
	
	/**
	 * stream_ctrl request carrying the session, the visible-channel bitmask and the audio bitmask.
	 */
	public String getTargetUrl(){
		String target = getHostUrl();
		target += (isPlayback ? "Playback.cgi" : "Live.cgi");
		target += "?cmd=stream_ctrl&stream_id=" + getSessionID();
		target += "&camera=" + getChannelMask();
		
		target += "&audio=" + getAudioMask();
		return target;
	}
	
	public int getActiveChannelMask(){
		return (int) Math.pow(2, playScreen[activeScreen].curChannel);
	}
	
	/**
	 * The active channel's bit while audio is on, otherwise 0; the value is also kept in
	 * audioMask.
	 */
	public int getAudioMask(){
		audioMask = (isAudio ? ((int) Math.pow(2, playScreen[activeScreen].curChannel)) : 0);
		return audioMask;
	}
	
	public void updateMask(int _chMask) {
		chMask = _chMask;
	}
 
	/**
	 * Needs commandProcess, so startChannels must run first.
	 */
	public void updateAudioChannel() {
		commandProcess.audioChannelUpdate();
	}

	public MultiView getParent() {
		return this.mMultiView;
	}
}
