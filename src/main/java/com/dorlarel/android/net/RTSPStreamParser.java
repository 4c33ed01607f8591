/*
 * Pulls media frames from a native RTSP library on its own thread and routes them by codec. Video
 * frames are copied into a shared StreamFrameData and handed to the active play screen, G.711
 * audio goes to the channel manager, and G.726 is dropped. startStream builds the RTSP URL and
 * starts the thread; run() polls goCancel into realRTSPData until a frame is ready, handles it,
 * then calls goContinue. The first video frame sends STREAM_START to the handler, and every
 * forwarded video frame sends STREAM_PING. stopStream clears the run flag and calls goStop.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.MultiView;
import com.bosch.android.ap.mobilebosch.PlayScreen;

/**
 * get RTSP stream
 */
public class RTSPStreamParser extends StreamParser implements Runnable
{
	/**
	 * The native library is loaded once, when the class is first initialized, before any native
	 * method here can be called.
	 */
	static
	{
		System.loadLibrary("Rtsp");
	}
	/**
	 * A native method that is implemented by the 'Rtsp' native library,
	 * which is packaged with this application.
	 */
	public native String goCancel(byte[] pBuffer);
	public native void goExitCode();
	public native String goContinue();
	public native String goStop();
	public native void stringFromJNI();
	
    /**
     * Holds the last goCancel result. A result containing fail ends run() and makes stopStream
     * skip goStop.
     */
    private String nativeStart;
    private String nativeContinue;
    private String nativeStop;
	
	/**
	 * Receives raw frame bytes from goCancel. It has the same VIDEO_BUF_SIZE as
	 * streamData.videoBuf, so a frame can be copied across whole.
	 */
	private byte[] realRTSPData;
	private int realFrameSize;
	private String codecType;
	private int timeSec;
	private int timeUsec;
	private String rtspURL;
	/**
	 * One instance is reused for every frame, so the next frame overwrites its buffer and fields.
	 */
	protected StreamFrameData streamData = new StreamFrameData();
	protected AudioData mAudioData = new AudioData();

	private static final String TAG = "plusRTSP";
	private int dynaDoubleIDR = 0;
	
	public RTSPStreamParser(Handler mHandler, MultiView _MultiView)
	{
		super(mHandler, _MultiView);
	}
	
	@Override
	public void startStream()
	{
		mRun = true;
		mStreamPause = false;
		realRTSPData = new byte[VIDEO_BUF_SIZE];

		Log.d(TAG, "rtspURL mMultiView.deviceInfo.media = " + mMultiView.deviceInfo.media);
		
		// Models up to 20 use fixed channel paths; for example, media 1 gives
		// /Streaming/channels/1. Newer models use the device's dynaMain or dynaSub path, and any
		// other media value leaves rtspURL unchanged.
		if(mMultiView.deviceInfo.model <= 20)
		{
			if(mMultiView.deviceInfo.media == 0)
				rtspURL = "rtsp://" + mIP + ":" + mRTSPPort + "/Streaming/channels/0";
			else
				rtspURL = "rtsp://" + mIP + ":" + mRTSPPort + "/Streaming/channels/1";
		}
		else
		{
			if(mMultiView.deviceInfo.media == 0)
				rtspURL = "rtsp://" + mIP + ":" + mRTSPPort + "/" + mMultiView.deviceInfo.dynaMain;
			else if(mMultiView.deviceInfo.media == 1)
				rtspURL = "rtsp://" + mIP + ":" + mRTSPPort + "/" + mMultiView.deviceInfo.dynaSub;
		}

		if(!mMultiView.deviceInfo.dynaField)
			dynaDoubleIDR = 0;
		else
			dynaDoubleIDR = 1;
		
		Log.d(TAG, "rtspURL = " + rtspURL);
		// start() launches run() before the native call. A Thread can be started only once, so a
		// second startStream throws IllegalThreadStateException.
		start();
		stringFromJNI();
	}
	
	@Override
	public synchronized void stopStream()
	{
		realRTSPData = null;
		mRun = false;
		Thread.interrupted();
	    System.gc();
	    Runtime.getRuntime().gc();	    
		Log.d(TAG, "RTSP stopStream");
		
		// goStop runs unless the last goCancel result contained "fail", also before the first poll.
		if (nativeStart == null || !nativeStart.contains("fail")) {
			nativeStop = goStop();
		}
	}
	
	private int count = 0;
	
	boolean setupVideoBuf()
	{
		// Hands the shared frame to whichever screen is active. If that slot is null, the frame is
		// dropped but true is still returned.
		PlayScreen curScreen = chMgr.playScreen[chMgr.activeScreen];
		if (curScreen != null)
		{
			curScreen.bufferInOut(1, streamData);
		}
		return true;
	}
	
	boolean setupAudioBuf(StreamFrameData streamData)
	{
		Log.d(TAG, "inStreamData.size = " + streamData.size);
		// Audio reuses streamData's byte buffer and size, so run() must set mAudioData.codec
		// before calling this.
		mAudioData.rtspSetBuffer(streamData.videoBuf, streamData.size, mAudioData.codec);
		chMgr.audioBufferInOut(1, mAudioData);
		return true;
	}
	@Override
	public void run()
	{
		super.run();
		
		while (true)
		{
			// While paused, the loop sleeps in 100 ms steps. If pauseBySleep returns false, it
			// falls through to the mRun check and ends.
			if(mStreamPause)
			{
				if(NetUtils.pauseBySleep(100))
				{
					continue;
				}
				else
				{
					mRun = false;
				}
			}
			
			if (!mRun)
			{
				break;
			}
			
			// poll the native library until a frame is available
			while(realFrameSize <= 0)
			{
				// Polls every 10 ms until realFrameSize turns positive or the result contains
				// fail. The size and codecType are only read after this loop.
				nativeStart = goCancel(realRTSPData);
				if (nativeStart.contains("fail")) {
					break;
				}
	            try{
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d("newIP", "wait for data");
			}
			if (nativeStart.contains("fail")) {
				break;
			}
			Log.d(TAG, "codecType = "+ codecType);
			Log.d(TAG, "realFrameSize = "+ realFrameSize);

			// Frames with no codec are skipped, but size and time are still cleared and goContinue
			// is called so the next poll starts fresh.
			if (codecType == null) {
				realFrameSize = timeSec = timeUsec = 0;
				nativeContinue = goContinue();
				continue;
			}
			if(codecType.contains("264"))//H.264 video
			{
				// After the four-byte start code, NAL type 7 (SPS) marks a key frame, which gets
				// type 0 and resets count. Other frames get type 1, and count tracks how many have
				// passed since the last SPS.
				if((realRTSPData[4] & 0xF) == 7)//detect sps --> keyframe
				{
					streamData.type = 0;
					count = 0;
				}
				else
				{
					streamData.type = 1;
					count++;
				}
				Log.d(TAG, "count = "+ count);
				
				
				streamData.size = realFrameSize;
				streamData.time = timeSec;
				streamData.timezone = timeUsec;
				mMultiView.deviceInfo.codec = H264_TYPE_A;
				
				// Frames under 10 bytes are skipped after the header fields are set but before any
				// copy.
				if(realFrameSize < 10)
				{	
					realFrameSize = timeSec = timeUsec = 0;
					nativeContinue = goContinue();
					continue;
				}
				Log.d(TAG, "realFrameSize = "+ realFrameSize);
				
				System.arraycopy(realRTSPData, 0, streamData.videoBuf, 0, realFrameSize);
				setupVideoBuf();
				// STREAM_START is sent once per parser, on the first forwarded video frame of any
				// codec; firstRun stays false after that.
				if (firstRun) {
					processStreamStart(null);
					firstRun = false;
				}
				mHandler.sendMessage(Message.obtain(mHandler, STREAM_PING, null));
			}
			else if(codecType.contains("CM"))//PCMU / PCMA audio
			{	
				// A codec name containing CM is treated as G.711: PCMU maps to AUDIO_G711RTSP, and
				// anything else, such as PCMA, maps to AUDIO_G711ALAW.
				mAudioData.protocol = 1;
				if(codecType.contains("PCMU"))
					mAudioData.codec = AudioData.AUDIO_G711RTSP;
				else
					mAudioData.codec = AudioData.AUDIO_G711ALAW;
				streamData.size = realFrameSize;
				
				System.arraycopy(realRTSPData, 0, streamData.videoBuf, 0, realFrameSize);
				setupAudioBuf(streamData);
			}
			else if(codecType.contains("G726"))//G.726 audio is ignored
			{
			}
			else if(codecType.contains("JPEG"))//MJPEG
			{
				// The inner poll ensures realFrameSize is at least 1, so this index is in range.
				// The frame is forwarded only if its last byte is 0xD9, the JPEG end marker;
				// otherwise it is logged and dropped.
				if(realRTSPData[realFrameSize-1] == (byte)0xd9)// check MJPEG finish flag
				{
					Log.d(TAG, "codec JPEG");
					streamData.size = realFrameSize;
					streamData.time = timeSec ;
					streamData.timezone = timeUsec;
					streamData.type = 2;
					mMultiView.deviceInfo.codec = MJPEG_TYPE_A;
					System.arraycopy(realRTSPData, 0, streamData.videoBuf, 0, realFrameSize);
					
					setupVideoBuf();
					if (firstRun) {
						processStreamStart(null);
						firstRun = false;
					}
					mHandler.sendMessage(Message.obtain(mHandler, STREAM_PING, null));
				}
				else
				{
					Log.d(TAG, "data format is invalid");
				}					
			}
			else if(codecType.contains("MP4"))//MP4
			{
				// A key frame resets count. After one, 25 non-key frames pass with count rising
				// from 1 to 25. The 26th sees count 25, so it and every later non-key frame are
				// dropped until the next key frame.
				if((realRTSPData[4] & 0xC0) == 0)//detect keyframe
				{
					streamData.type = 0;
					count = 0;
				}
				else
				{
					if(count >= 25)//skip further non-key frames after 25 without a key frame
					{
						realFrameSize = timeSec = timeUsec = 0;
				        nativeContinue = goContinue();
				        continue;
					}
					streamData.type = 1;
					count++;
					Log.d("RTSP", "count00000 " + count);
				}
				
				streamData.size = realFrameSize;
				streamData.time = timeSec ;
				streamData.timezone = timeUsec;
				mMultiView.deviceInfo.codec = MPEG_TYPE_A;
				
				Log.d(TAG, "count = " + count);
				Log.d(TAG, "realRTSPData realFrameSize = "+ realFrameSize);
				System.arraycopy(realRTSPData, 0, streamData.videoBuf, 0, realFrameSize);
				
				setupVideoBuf();
				if (firstRun) {
					processStreamStart(null);
					firstRun = false;
				}
				mHandler.sendMessage(Message.obtain(mHandler, STREAM_PING, null));
			}
			// Clearing realFrameSize re-arms the inner poll loop, and goContinue is called once
			// per handled frame before polling resumes.
			realFrameSize = timeSec = timeUsec = 0;
			nativeContinue = goContinue();
		}
	}
}
