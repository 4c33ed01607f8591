/*
 * Pulls a live or playback video feed over HTTP, splits it into audio, metadata and video packets,
 * and rebuilds whole video frames for the screen named by each frame's channel. run opens the
 * stream with getStreamSocket, then for each packet calls readHeader for flags and lengths, reads
 * the audio and metadata payloads, and collects video either through readFrameHeader on a start
 * packet or by appending to mInputVideoBuf. On an end packet setupVideoBuf checks the frame and
 * delivers it. The flag and length fields are instance state written by readHeader and read by the
 * later steps, so these calls must keep that order on one thread.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ExecuteTimer;
import com.bosch.android.ap.mobilebosch.MultiView;
import com.bosch.android.ap.mobilebosch.PlayScreen;
import com.dorlarel.android.encoder.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PARAStreamParser extends StreamParser
implements Runnable
{
	protected final String TAG = "plusPARAStreamParser";
	protected final String BoschDebugTest = "BoschDebugTest";

	/**
	 * Audio and metadata payloads are read whole into these buffers; readHeader rejects a packet
	 * whose lengths exceed AUDIO_BUF_SIZE or META_BUF_SIZE, so a read never overruns them.
	 */
	protected byte[] bAudioBuf = new byte[AUDIO_BUF_SIZE];
	protected byte[] bMetaBuf  = new byte[META_BUF_SIZE];
	int nAudioLen = 0;
	int nMetaLen = 0;
	int nVideoLen = 0;
	int nFrameSize = 0;
	
	//for whole frame size
	int nTotalFrameSize = 0;
	int controlLen = 0;

	/**
	 * Packet position flags set by readHeader from the first header byte; with flag 0xC0 all three
	 * stay false.
	 */
	boolean bStart = false;
	boolean bEnd = false;
	boolean bMiddle = false;
	int firstPlay = 0;
	int nSkipSize = 0;

	byte[] bPayloadSize = new byte[4];
	/**
	 * Joins four bytes from startIndex, most significant first, adding each byte with its sign;
	 * for example {0,0,1,2} gives 258.
	 */
	static int bytes2int(byte[] b, int startIndex)
	{ 
		int re = 0;
		for (int i = startIndex; i < startIndex + 4; i++)
		{  
			re <<= 8;  
			re += b[i];   
		}  

		return re; 
	}

	/**
	 * Gathers one frame's video across packets; nFrameSize is the write offset and is reset to 0
	 * by a start packet.
	 */
	private byte[] mInputVideoBuf = new byte[VIDEO_BUF_SIZE];
	
	private StreamFrameData mFrameData;
	private AudioData mAudioData;
    
    private boolean isPlayback = false;
    
    /**
     * Date-time value taken from the last keepalive reply and sent back on the next one; it is 0
     * until a reply arrives.
     */
    long m_CheckDT = 0;

	public PARAStreamParser(Handler _handler, MultiView _MultiView)
	{
		super(_handler, _MultiView);
		mFrameData = new StreamFrameData();
		mAudioData = new AudioData();
	}

	/* (non-Javadoc)
	 * @see com.dorlarel.android.net.StreamParser#run()
	 */
	public void run()
	{
		super.run();
		DataInputStream inStream = null;
		while(mRun)
		{
			// Waits in 100 ms steps while paused; if the sleep fails, the loop stops the parser.
			while(mStreamPause)
			{
				if(!NetUtils.pauseBySleep(100))
				{
					mRun = false;
					break;
				}
			}
						
			// A switch between live and playback drops the open stream so that the reconnect below
			// requests the other mode.
			if(chMgr.isPlayback != isPlayback)
			{
				closeStreamSocket(inStream);
				inStream = null;
				isPlayback = chMgr.isPlayback;
			}
			
			// Retries until a stream opens, because getStreamSocket returns null on any failure.
			while(inStream == null && mRun)
			{
				Log.d(TAG, "we got new sessionID as" + chMgr.getSessionID());
				inStream = getStreamSocket();
				Log.d(TAG, "we got new inStream ");

				// The keepalive timer lives on MultiView and is created only once, so later
				// reconnects reuse it.
				if(mMultiView.mKeepaliveTimer == null)
				{
					mMultiView.mKeepaliveTimer = new ExecuteTimer(autoStreamalive,1000);
					mMultiView.mKeepaliveTimer.timerStart();
				}
			}

			if(!mRun)
			{
				break;
			}

			// A bad header closes the stream, and the next pass of the loop reconnects.
			if(!readHeader(inStream))
			{
				if(inStream != null)
				{
					closeStreamSocket(inStream);
					inStream = null;
					continue;
				}
			}
			
			if(!mRun)
			{
				break;
			}
			if(nAudioLen > 0)
			{
				NetUtils.readNByte(bAudioBuf, 0, nAudioLen, inStream);
				setUpAudioBuf();
			}

			if(nMetaLen > 0)
			{
				NetUtils.readNByte(bMetaBuf, 0, nMetaLen, inStream);
			}

			if(nVideoLen>0)
			{
				// A start packet carries the frame header first, so it goes through
				// readFrameHeader; other packets append their video at the current offset.
				if(bStart)
				{
					//get frame header and beginning of video packet
					readFrameHeader(inStream);
				}
				else
				{
					NetUtils.readNByte(mInputVideoBuf, nFrameSize, nVideoLen, inStream);		
					nFrameSize += nVideoLen;
				}
			}
			
			if(!mRun)
			{
				break;
			}
			// Only an end packet completes a frame; each end packet also sends STREAM_PING to the
			// handler, even when its video was skipped.
			if( bEnd )
			{
				//avoid nVidoeLen only contains protocol field
				if(nVideoLen > 0)
				{
					if(!setupVideoBuf())
					{
						Log.d(TAG,"Skipping this packet");
					}
					else
					{
						// processStreamStart runs once, on the first frame that passes the checks
						// in setupVideoBuf.
						if(firstRun)
						{
							processStreamStart(mFrameData);
							firstRun = false;
						}
					}
					
				}
				mHandler.sendMessage(Message.obtain(mHandler, STREAM_PING, null));
			}
		} 
		Log.d(TAG, "Stop the Stream");
	}
	
	/**
	 * Returns true only when the collected byte count equals the size from the frame header and
	 * that size fits both buffers; the frame is copied and passed on only when a screen exists for
	 * its channel.
	 */
	boolean setupVideoBuf()
	{
		PlayScreen curScreen;
		boolean bResult = false;
		
		if(nFrameSize != mFrameData.size)
		{
			Log.d(TAG," Frame size miss match!!" 
		   			+ " nFrameSize (" + nFrameSize + ") vs " 
		   			+ "mInputHeaderBuf.size(" + mFrameData.size + ")");
		}
		else if(mFrameData.size < 0 
				|| mFrameData.size > mInputVideoBuf.length 
				|| mFrameData.size > mFrameData.videoBuf.length)
		{
			Log.d(TAG," Frame size out of range (" + mFrameData.size + ")");
		}
		else
		{
			bResult = true;
			
			//updata setting
			curScreen = chMgr.getTargetScreen(mFrameData.channel);
			
			if( null != curScreen)
			{				
				// The frame is copied into mFrameData.videoBuf, so mInputVideoBuf can be
				// overwritten by the next frame.
				System.arraycopy(mInputVideoBuf, 0, mFrameData.videoBuf, 0, mFrameData.size);
				curScreen.bufferInOut(1, mFrameData);
			}
		}
		return bResult;
	}

	/**
	 * Passes the audio just read in bAudioBuf to the channel manager; the result is always true.
	 */
	boolean setUpAudioBuf()
	{
		mAudioData.paraSetBuffer(bAudioBuf, nAudioLen);
		chMgr.audioBufferInOut(1, mAudioData);
		return true;
	}

	// 10-byte stream header: flag byte, audio length at 2, meta length at 4, video length at 6
	private boolean readHeader(DataInputStream _inStream)
	{
		boolean bResult = false;
		byte inHeader[] = new byte[PACKET_HEADER_SIZE];
		byte[] validFlags = new byte[4];
		// Arrays.binarySearch needs a sorted array, so the flags must stay in ascending signed
		// order: -128, -64, 0, 64.
		validFlags[0] = -128;  // 10000000
		validFlags[1] = -64;   // 11000000 
		validFlags[2] = 0;     // 00000000
		validFlags[3] = 64;    // 01000000

		if(!NetUtils.readNByte(inHeader, 0, PACKET_HEADER_SIZE, _inStream))
			return false;

		if(Arrays.binarySearch(validFlags, inHeader[0]) < 0)
		{
			Log.d(TAG,"wrong flag as " + Integer.toString(inHeader[0] & 0xff, 16) );
		}
		else
		{
			// Masking with 0xff compares the flag as an unsigned byte, so 0x80 marks a start, 0x40
			// an end and 0x00 a middle packet.
			bStart = (inHeader[0] & 0xff) == 0x80;
			bMiddle = (inHeader[0] & 0xff) == 0x00;
			bEnd = (inHeader[0] & 0xff) == 0x40;

			nAudioLen = NetUtils.shortBytes2int(inHeader, 2);
			nMetaLen = NetUtils.shortBytes2int(inHeader, 4);
			nVideoLen = NetUtils.longBytes2int(inHeader, 6);
			// A start packet resets all frame counters before the range check, so that check
			// measures the new frame alone.
			if(bStart)
			{
				nFrameSize = 0;
				nSkipSize = 0;
				nTotalFrameSize = 0;
			}

			if(bStart && nVideoLen != FRAME_HEADER_SIZE)
			{
				Log.d(TAG,"First Pack should be header and videolen should be Frame header size 32");
			}

			// nFrameSize is 0 for a first packet, so a frame's packets together stay within the buffer
			if( (nAudioLen > AUDIO_BUF_SIZE) || (nMetaLen > META_BUF_SIZE) || (nFrameSize + nVideoLen > mInputVideoBuf.length) )
			{
				Log.d(TAG,"nAudio :"+ nAudioLen 
						+" nMetaLen:"+ nMetaLen 
						+" nVideoLen:"+ nVideoLen );
				
				Log.d(TAG,"The output was :" + new String(inHeader));
			}
			else
			{
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * Reads the frame header that opens a start packet and fills mFrameData from fixed offsets:
	 * channel 0, type 1, time 4, seq 8, timezone 12, codec 15, width 16, height 18, size 20, title
	 * length 28, title from 29.
	 */
	private void readFrameHeader(DataInputStream _inStream)
	{		
		byte headerBuf[] = new byte[FRAME_HEADER_SIZE];

		NetUtils.readNByte(headerBuf, 0, FRAME_HEADER_SIZE, _inStream);

		mFrameData.channel     = headerBuf[0];
		mFrameData.type        = headerBuf[1];
		mFrameData.seq         = NetUtils.longBytes2int(headerBuf,8);	
		mFrameData.size        = NetUtils.longBytes2int(headerBuf,20);
		mFrameData.width       = NetUtils.shortBytes2int(headerBuf,16);
		mFrameData.height      = NetUtils.shortBytes2int(headerBuf,18);
		mFrameData.codec       = headerBuf[15];
		// The codec is also stored on the shared device info that MultiView holds.
		mMultiView.deviceInfo.codec = mFrameData.codec;
		mFrameData.protocol    = 0;
		mFrameData.title_len   = headerBuf[28];
		mFrameData.time        = NetUtils.longBytes2int(headerBuf,4);
		mFrameData.timezone    = headerBuf[12];
		
		nTotalFrameSize = mFrameData.size;
		
		int titleLen = mFrameData.title_len;
		
		// The title is copied only when it fits inside the header, at most FRAME_HEADER_SIZE - 29
		// bytes.
		if(titleLen > 0 && titleLen <= headerBuf.length - 29)
		{
			byte[] tempTitleByte = new byte[titleLen];
			System.arraycopy(headerBuf, 29, tempTitleByte, 0, titleLen);
			mFrameData.title = NetUtils.getTitleString(tempTitleByte);
		}
						
		// When video follows the header in the same packet, nFrameSize counts the header bytes
		// too, so FRAME_HEADER_SIZE is added to the expected size to keep the two equal. With a
		// header of H bytes, nVideoLen of H + 100 and a frame size of 300, both reach H + 300
		// after one more packet of 200 bytes.
		if(nVideoLen > FRAME_HEADER_SIZE)
		{
			NetUtils.readNByte(mInputVideoBuf, nFrameSize, nVideoLen - FRAME_HEADER_SIZE, _inStream);		
			nFrameSize += nVideoLen;
			mFrameData.size += FRAME_HEADER_SIZE;
		}
	}


	/**
	 * Opens the feed with an HTTP GET and returns a stream over the response body, or null for a
	 * status other than 200, a content type other than video/mpeg, or any exception.
	 */
	private DataInputStream getStreamSocket()
	{
		String targetURL = chMgr.getTargetUrl();
		targetURL += "&action=start";
		
		// Playback asks for the recorded start time with block_id=-1; live mode asks for the
		// channel manager's video type.
		if(chMgr.isPlayback)
		{
			targetURL += "&start_time=" +chMgr.playbackStartTime + "&block_id=-1";
		}
		else
		{
			targetURL += "&video_type=" + 
			chMgr.getVideoType();
		}

		Log.d(TAG, "getStreamSocket target URL:" + targetURL);
		HttpGet httpget;
		HttpResponse response;
		HttpEntity entity;
		DataInputStream inStream = null;


		try {
			HttpClient httpclient = new DefaultHttpClient();
			httpget = new HttpGet(targetURL);
			response = httpclient.execute(httpget);
			int statuscode = response.getStatusLine().getStatusCode();
			entity = response.getEntity();
			if (statuscode == 200)
			{
				Log.d(TAG, "Content Type is " + entity.getContentType().getValue());
				if(entity.getContentType().getValue().equals("video/mpeg"))
				{
					if (entity != null)
					{
						inStream = new DataInputStream(entity.getContent());
					}
				}
				else
				{
					Log.d(TAG, "The contentType was not video/mpeg");
					// Aborting releases the request, because no stream will be handed back to read
					// it.
					httpget.abort();
					return null;
				}
			}
			else{
				Log.d(TAG, "Status Code was " + statuscode);
				httpget.abort();
				return null;
			}

		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inStream;
	}
	
	/**
	 * Called by the keepalive timer set up in run; a Handler built this way runs handleMessage on
	 * the Looper of the thread that constructs the parser.
	 */
	Handler autoStreamalive = new Handler()
	{
		public void handleMessage(Message msg)
		{
			StreamKeepalive();
		}
	};
	
	/**
	 * Asks the host's cal_info.cgi with the login id, the Base64 user name and the last check
	 * date-time, then keeps the DT value from the XML reply for the next request.
	 */
	private void StreamKeepalive()
	{
		String strUN = Base64.encodeBytes(mMultiView.deviceInfo.serverUser.getBytes());
		
		String targetURL;
		//Keep alive
		targetURL = chMgr.getHostUrl();
		targetURL += "cal_info.cgi?login_id=";
		targetURL += chMgr.m_LoginId;
		targetURL += "&user_level=0";
		targetURL += "&login_name=";
		targetURL += strUN;
		targetURL += "&check_datetime=";
		targetURL += m_CheckDT;
		targetURL += "&sdk=0";
	
		try {		
			String response = NetUtils.executeHttpGet(targetURL, mMultiView.deviceInfo.serverUser, mMultiView.deviceInfo.serverPass);
			if (response != null) {
				m_CheckDT = NetUtils.getXmlValue("DT", response);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
