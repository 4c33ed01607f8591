package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ChannelManager;
import com.bosch.android.ap.mobilebosch.DeviceInfo;
import com.bosch.android.ap.mobilebosch.MultiView;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 80 bytes to parser stream header.\n
 * Different type of stream has different header.\n
 * Here use the same 80 bytes format.\n
 * you can make codec change here.
 */
public class StreamParser extends Thread
{
	//*************************************************************
	//***
	//***	Parameters
	//***
	//*************************************************************
	/** Garbage data size. */
	public static final int GARBAGE_SIZE = 256;
	/** Packet header size. */
	public static final int PACKET_HEADER_SIZE = 10;
	/** Max receive size. */
	public static final int MAX_RECV = 1480;
	/** mTcpCommand streamID buffer size. */
	public static final int STREAMID_BUFFER_SIZE = 32;
	/** mTcpCommand msg buffer size. */
	public static final int MSG_BUFFER_SIZE = 256;
	/** Timeout 30000 milliseconds */
	public static final int TIMEOUT = 30000;
	/** Video buffer size. */
	public static final int VIDEO_BUF_SIZE = 512 * 1024;
	/** Audio buffer size. */
	public static final int AUDIO_BUF_SIZE = 6 * 1000;
	/** Meta data buffer size. */
	public static final int META_BUF_SIZE = 3 * 1000;
	
	/** Frame buffer size. */
	public static final int FRAME_HEADER_SIZE = 80;
	/** TC H.264 SPS size. */
	public static final int SPS_SIZE = 24;
	/** TC H.264 PPS size. */
	public static final int PPS_SIZE = 9;

	/** Max frame buffer */
	public static final int MAX_BUFFER = 1;

	/** Stream action include frametype. */
	public static final int STREAM_START = 0;
	/**
	 * These message codes, with STREAM_ONE_FRAME..STREAM_PING below, are matched by the handler
	 * and must stay distinct (0..9).
	 */
	public static final int STREAM_STOP = 1;
	public static final int STREAM_CHANGE_CODEC = 2;
	public static final int STREAM_EXCEPTION = 3;
	public static final int STREAM_CHANGE_CHANNEL = 4;
	public static final int STREAM_CHANGE_RESOLUTION = 5;
	public static final int STREAM_NEW_SESSION_ID = 6;
	
	//MPEG
	public static final int MPEG_TYPE_A = 0x10;// full video frame
	
	//H.264
	public static final int H264_TYPE_A = 0x20;// full video frame	
	public static final int H264_TYPE_B = 0x30;// full video key frame
	
	//MJPEG
	public static final int MJPEG_TYPE_A = 0x40;// full video frame
	
	public static final int STREAM_ONE_FRAME = 7;
	public static final int STREAM_ERROR = 8;
	public static final int STREAM_PING = 9;

	//*************************************************************
	//***
	//***	Fields
	//***
	//*************************************************************
	protected final String TAG = "StreamParser";
	protected final String BoschDebugTest = "BoschDebugTest";
	
	/** True to start the thread's run. */
	protected boolean mRun = false;
	/**
	 * Starts paused; startStream clears it.
	 */
	protected boolean mStreamPause = true;
	
	protected String mIP;
	protected String mPort;
	protected String mName;
	protected String mPasswd;
	protected String mRTSPPort;
	protected boolean m_ChangeCh = false;
	protected int m_chNum = 0;
	protected ChannelManager chMgr = null;
	/** Push stream data to NV96 or application*/
	protected Handler mHandler = null;
	
	protected int m_nCodec = 0;
	protected int m_nWidth = 0;
	protected int m_nHeight = 0;
	protected MultiView mMultiView = null;
	protected boolean firstRun = true;
	
	/**
	 * mMultiView must be set before chMgr and setParams, both of which read it. setParams takes
	 * the RTSP port from mMultiView.deviceInfo.
	 */
	public StreamParser(Handler mHandler, MultiView _MultiView)
	{
		setHandler(mHandler);
		mMultiView = _MultiView;
		chMgr = mMultiView.channelManager;
		setParams(mMultiView.deviceInfo);
	}

	public void startStream()
	{
		mRun = true;
		mStreamPause = false;
		// A Thread can be started only once, so a second startStream on the same instance throws
		// IllegalThreadStateException.
		start();
	}

	public synchronized void stopStream()
	{
		mRun = false;

		// interrupt() wakes the thread from sleep or wait. The loop itself stops on mRun.
		interrupt();
		
		//Remove A & V Keepalive timer at stream thread stop.
		if (mMultiView.mKeepaliveTimer != null)
		{
			// The timer is stopped and cleared so a repeated stopStream skips it.
			mMultiView.mKeepaliveTimer.timerStop();
			mMultiView.mKeepaliveTimer = null;
		}
		
	}

	public void pauseStream()
	{
		/*set stop flag*/
		Log.d(TAG, "Received pauseStream");
		// Only sets the flag; run() checks it on its next pass.
		mStreamPause = true;
	}

	public void resumeStream()
	{
		/*set continue flag*/
		Log.d(TAG, "Received resumeStream");
		mStreamPause = false;
	}

	public void setParams(String ip, String port, String name, String passwd)
	{
		mIP = ip;
		mPort = port;
		mName = name;
		mPasswd = passwd;
		// The RTSP port always comes from mMultiView.deviceInfo, whatever the arguments.
		mRTSPPort = mMultiView.deviceInfo.serverRTSPPort;
	}

	public void setParams(DeviceInfo deviceInfo)
	{
		setParams(deviceInfo.serverIP, deviceInfo.serverPort, deviceInfo.serverUser, deviceInfo.serverPass);
	}

	public void setHandler(Handler _handler)
	{
		mHandler = _handler;
	}

	public boolean isActive()
	{
		// Reflects mRun only: true while paused, and false once stop is requested even if the
		// thread is still running.
		return mRun;
	}
	
	protected void processStreamStart(StreamFrameData header)
	{
		// The header object is passed by reference in Message.obj, so the receiver sees later
		// changes to it. RTSPStreamParser passes null.
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_START, header));
	}
	
	protected void processStreamStop() throws IOException
	{
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_STOP, null));
	}
	
	protected void processStreamChangeCodec(StreamFrameData header)
	{
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_CHANGE_CODEC, header));
	}
	
	protected void processStreamChangeResolution(StreamFrameData header)
	{
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_CHANGE_RESOLUTION, header));
	}

	protected void processStreamChangeChannel(StreamFrameData header)
	{
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_CHANGE_CHANNEL, header));
	}
	
	protected void processNewSessionID(String newSessionID)
	{
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_NEW_SESSION_ID, newSessionID));
	}
	
	protected void processOneFrameComplete()
	{
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_ONE_FRAME, null));
	}
	
	protected void processParserError(String reason)
	{
		mHandler.sendMessage(Message.obtain(mHandler, STREAM_ERROR, reason));
	}

	public void closeStreamSocket(DataInputStream _inStream)
	{
		// A null stream is ignored, and a close failure is only printed.
		if(_inStream != null)
		{
			try
			{
				_inStream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
