/*
 * Runs a live-stream reader thread for one camera. Each connection first asks for a session id
 * with an HTTP GET whose query carries a URL-encoded XML command. It then opens a raw socket with
 * that id and Basic credentials, and skips the HTTP response header. From then on, each frame is a
 * 48-byte header checked against a magic word, a payload read into streamData.videoBuf, and a
 * 4-byte trailer checked against a second magic word. Video frames set the device codec and go to
 * the active PlayScreen, and audio frames go through mAudioData to the channel manager. The
 * inherited flags mStreamPause, mRun and m_ChangeCh drive pause, stop and channel change.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.MultiView;
import com.bosch.android.ap.mobilebosch.PlayScreen;
import com.dorlarel.android.encoder.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PSIAStreamParser extends StreamParser implements Runnable {

	private static final String TAG = "plusPSIA";
	/**
	 * Session id from the most recent getQuickStream; an error reply empties it.
	 */
	private StringBuffer id;
	private HttpClient m_HttpClient;
	private HttpGet m_HttpGet;
	private Socket m_Socket;
	
	/**
	 * Fixed byte length of each frame header, as parsed field by field in readHeader.
	 */
	public static final int IP_NET_MEDIA_HEADER_SIZE = 48;

	public PSIAStreamParser(Handler _handler, MultiView _MultiView) {
		
		super(_handler, _MultiView);	

		m_strSessionID = new StringBuffer(32);
	}

	/**
	 * The loop exits when mRun is false, or after closing the socket when a header or trailer
	 * check fails; every other pass reads one frame.
	 */
	public void run() {
		super.run();

		// Offset into videoBuf for the payload; it stays 0, so each frame overwrites the buffer
		// from its start.
		int len = 0;
		DataInputStream inStream = null;

		while (true) {
			// While paused, each pass sleeps 100 ms; if pauseBySleep returns false, mRun is
			// cleared and the check below ends the loop.
			if (mStreamPause) {
				if (NetUtils.pauseBySleep(100L) == false) {
					mRun = false;
				} else {
					continue;
				}
			}

			if (mRun == false) {
				Log.d(TAG, "Stop the Stream");
				break;
			} else {
				// Keeps requesting a session and socket until one opens or the thread is stopped,
				// since getStreamSocket returns null on any failure.
				while (inStream == null && mRun) {
					inStream = getStreamSocket();
					
					Log.d("exitDebugMsg", "m_chNum1 = " + m_chNum);
					Log.d("exitDebugMsg", "m_ChangeCh1 = " + m_ChangeCh);
				}

				// A channel change drops the socket and reconnects, because getQuickStream picks
				// the stream number from m_chNum; a null result from the reopen is caught just
				// below.
				while (m_ChangeCh == true) {
					closeStreamSocket(inStream);
					inStream = getStreamSocket();
					m_ChangeCh = false;
					Log.d("exitDebugMsg", "m_chNum2 = " + m_chNum);
					Log.d("exitDebugMsg", "m_ChangeCh2 = " + m_ChangeCh);
				}
				// a failed reopen is retried above
				if (inStream == null)
					continue;
			}
			
			// read the header
			if (!readHeader(inStream)) {
				Log.d(TAG, "Corrupt header");
				if (null != inStream) {
					closeStreamSocket(inStream);
					break;
				}
			}

			// Reads exactly streamData.size payload bytes, a size readHeader has already bounded
			// by videoBuf.length.
			NetUtils.readNByte(streamData.videoBuf, len, streamData.size,
					inStream);

			if (!readTrailer(inStream)) {
				Log.d(TAG, "Corrupt tail");
				if (null != inStream) {
					closeStreamSocket(inStream);
					break;
				}
			}

			// idType is header byte 15 masked to 0..255. The video cases set the device codec
			// before queueing. Both audio types are queued as audio. Other types are dropped but
			// still send STREAM_PING below.
			switch (streamData.idType) {
				case StreamFrameData.MPEG4_I_FRAME:
				case StreamFrameData.MPEG4_P_FRAME:
					mMultiView.deviceInfo.codec = MPEG_TYPE_A;
					setupVideoBuf();
					break;
				case StreamFrameData.H264_I_FRAME:
				case StreamFrameData.H264_P_FRAME:
				case StreamFrameData.HISI_H264_I_FRAME:
				case StreamFrameData.HISI_H264_P_FRAME:
					mMultiView.deviceInfo.codec = H264_TYPE_A;
					setupVideoBuf();
					break;
				case StreamFrameData.MJPEG_FRAME:
					mMultiView.deviceInfo.codec = MJPEG_TYPE_A;
					setupVideoBuf();
					break;
				case StreamFrameData.ADPCM_FRAME:
				case StreamFrameData.HISI_AUDIO_FRAME:
					setupAudioBuf(streamData);
					break;
				default:
					break;
			}
			// processStreamStart is sent once, after the first complete frame.
			if (firstRun) {
				processStreamStart(null);
				firstRun = false;
			}
			mHandler.sendMessage(Message.obtain(mHandler,
					STREAM_PING, null));			
		}
	}

	private static final String exitDebugMsg = "exitDebugMsg";
	// ------------------------------------------------------------------------
	// Internal Methods
	// ------------------------------------------------------------------------
	private boolean getQuickStream() {
		id = new StringBuffer(32); 
		int statusCode = 0;
		
		// create new HTTP client
		m_HttpClient = new DefaultHttpClient();
		// The credentials match this camera's host and port only.
		if(m_HttpClient != null){
			((AbstractHttpClient) m_HttpClient).getCredentialsProvider()
			.setCredentials(
					new AuthScope(mIP, Integer.parseInt(mPort)),
					new UsernamePasswordCredentials(mName,
							mPasswd));
		}
		
		HttpConnectionParams.setConnectionTimeout(m_HttpClient.getParams(),
				TIMEOUT);

		HttpConnectionParams.setSoTimeout(m_HttpClient.getParams(),
				TIMEOUT);
		
		StringBuffer strUrl = new StringBuffer(chMgr.getHostUrl());
		strUrl.append("/cgi-bin/cgiStream?video=2&xml=");	
		strUrl.append("%3CCMD%3E" + CMD_QUICK_STREAM);
		
		// Channel 0 maps to stream 1 and every other channel to stream 2; media 0 selects
		// sub-stream 1, any other value sub-stream 2.
		if(m_chNum == 0){
			if( mMultiView.deviceInfo.media  == 0)
				strUrl.append("%3CLIVEV%3E%3CSTREAM%3E" + 1 +":1"+ "%3C/STREAM%3E%3C/LIVEV%3E");
			else
				strUrl.append("%3CLIVEV%3E%3CSTREAM%3E" + 1 +":2"+ "%3C/STREAM%3E%3C/LIVEV%3E");
		}
		else{
			if(mMultiView.deviceInfo.media  == 0)
				strUrl.append("%3CLIVEV%3E%3CSTREAM%3E" + 2 +":1"+ "%3C/STREAM%3E%3C/LIVEV%3E");
			else
				strUrl.append("%3CLIVEV%3E%3CSTREAM%3E" + 2 +":2"+ "%3C/STREAM%3E%3C/LIVEV%3E");
		}
		
		strUrl.append("%3CLIVEA%3E%3CCHANNEL%3E1%3C/CHANNEL%3E%3C/LIVEA%3E");
		strUrl.append("%3CLIVEEVENT%3EOFF%3C/LIVEEVENT%3E%3C/CMD%3E");
		
		Log.d("chs", "strUrl  =" + strUrl);
		m_HttpGet = new HttpGet(strUrl.toString());
		try {
			statusCode = 0;
			Log.d(TAG, "getStreamID00 statusCode:" + statusCode);
			HttpResponse response = m_HttpClient.execute(m_HttpGet);
			Log.d(TAG, "getStreamID11 statusCode:" + statusCode);
			statusCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "getStreamID22 statusCode:" + statusCode);
			if (statusCode != HttpStatus.SC_OK) {
				Log.d(TAG, "statusCode != OK");
				Log.d(TAG, "statusCode = " + statusCode);
				m_HttpGet.abort();
				return false;
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(instream));
				// Only the first line of the reply is parsed, prefixed with an XML declaration so
				// the DOM parser accepts it as a document.
				StringBuffer xmlContent = new StringBuffer("<?xml version=\"1.0\"?>");
				xmlContent.append(reader.readLine());

				if (xmlContent.toString().contains(CMD_QUICK_STREAM_ACK)) {                // 接收成功
					
					// parse the xmlContent string to get the session id (CID)
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setExpandEntityReferences(false);
					Element cidElement = (Element) factory.newDocumentBuilder()
							.parse(new InputSource(new StringReader(
									xmlContent.toString())))
							.getElementsByTagName("CID").item(0);

					NodeList cidNodes = cidElement.getChildNodes();
					// The CID element's first child is its text node; replace(0, 32, ...)
					// overwrites whatever id held before.
					id.replace(0, 32, cidNodes.item(0).getNodeValue());
				} else if (xmlContent.toString().contains(CMD_QUICK_STREAM_ERROR)) {      // 发生错误
					id.delete(0, 32);
					Log.d(TAG, "quick stream error");
				}
			}
			
			// The request and connection manager are released once the body is read; the session
			// id lives on in id.
			m_HttpGet.abort();
			m_HttpClient.getConnectionManager().shutdown();
			
			if(id.length() > 0){
				Log.d(TAG, "LENGTH > 0");
				return true;
			}
			else {
				Log.d(TAG, "LENGTH < 0");
				return false;
			}
			
		} catch (Exception e) {
			m_HttpGet.abort();
			return false;
		}
	}
	
	/**
	 * Opens the raw frame connection using the session id left in id by getQuickStream. A failed
	 * session request or any exception yields null so the caller retries.
	 */
	private DataInputStream getStreamSocket() {
		String auth;
		DataInputStream stream = null;
		
		if (!getQuickStream())
			return null;
		
		try {
			// Copies the fresh session id into the buffer used to build the socket request line.
			m_strSessionID.replace(0, 32, id.toString());

			m_Socket = new Socket(mIP, Integer.parseInt(mPort));

			InputStream in = m_Socket.getInputStream();
			stream = new DataInputStream(in);
			PrintWriter w = new PrintWriter(m_Socket.getOutputStream(), true);
			
			// Basic authorization value: Base64 of name:password.
			auth = new StringBuilder(String.valueOf(mName)).append(":").append(mPasswd)
			.toString();
	        auth = Base64.encodeBytes(auth.getBytes());
	        
			StringBuffer header = new StringBuffer("GET /cgi-bin/cgiStream?sessionid=" + m_strSessionID
					+ "&video=1 HTTP/1.1\r\n");
			Log.d("m_strSessionID", "m_strSessionID = " + m_strSessionID);
			header.append("Content-Type: dorlarel/audioin\r\n");
			header.append("User-Agent: MobileFocus\r\n");
			header.append("Authorization: Basic " + auth + "\r\n\r\n");
			
			w.println(header.toString());

			boolean currentlyReadingHeader = true;
			byte bChar;

			// skip the HTTP response header up to the blank line
			while (currentlyReadingHeader) {
				bChar = stream.readByte();
				if (bChar == '\r') {
					if (stream.readByte() == '\n') {
						if (stream.readByte() == '\r') {
							if (stream.readByte() == '\n') {
								currentlyReadingHeader = false;

							}
						}
					}
				}
			}
			 
            // The read timeout is set only after the handshake, so later frame reads throw once no
            // data arrives for TIMEOUT ms.
            m_Socket.setSoTimeout(TIMEOUT); 
            
			Log.d(TAG, "getStreamSocket done");
			
		} catch (Exception e) {
			closeStreamSocket(stream);
			stream = null;
		}
		return stream;
	}

	/**
	 * Reads one header and fills the shared streamData. It returns false on a short read, an
	 * unexpected leading magic word, or a size outside 0..videoBuf.length. Byte layout: 0-3 magic,
	 * 4-7 size, 8-9 height, 10-11 width, 12 fps, 13 ch, 14 streamID, 15 idType, 16-19 time, 20-23
	 * usec, 24-40 a 17-byte tag, 41 iSn, 42 fSn, 43 streamStatus; bytes 44-47 are not read.
	 */
	private boolean readHeader(DataInputStream _inStream) {
		boolean ret = false;
		byte[] bHeader = new byte[IP_NET_MEDIA_HEADER_SIZE];
		byte[] tempStrBuf = new byte[17];

		if (!NetUtils.readNByte(bHeader, 0, IP_NET_MEDIA_HEADER_SIZE, _inStream))
			return false;

		streamData.netMagic = NetUtils.longBytes2int(bHeader, 0);

		if (streamData.netMagic != -1487961882) {
			Log.d(TAG, "netMagic does not match");
			
		} else {

			streamData.size = NetUtils.longBytes2int(bHeader, 4);
			// This bound keeps the payload read in run inside videoBuf; a null buffer rejects
			// every frame.
			if (streamData.size < 0 || streamData.videoBuf == null
					|| streamData.size > streamData.videoBuf.length) {
				Log.d(TAG, "frame size out of range: " + streamData.size);
				return false;
			}
			streamData.height = NetUtils.shortBytes2int(bHeader, 8);
			streamData.width = NetUtils.shortBytes2int(bHeader, 10);
			streamData.fps = bHeader[12];
			streamData.ch = bHeader[13];
			streamData.streamID = bHeader[14];
			streamData.idType = bHeader[15] & 0xFF;
			streamData.time = NetUtils.longBytes2int(bHeader, 16);
			streamData.usec = NetUtils.longBytes2int(bHeader, 20);
			streamData.iSn = bHeader[41];
			streamData.fSn = bHeader[42];
			streamData.streamStatus = bHeader[43];
			System.arraycopy(bHeader, 24, tempStrBuf, 0,
					17);
			streamData.tag = NetUtils.getTitleString(tempStrBuf);

			streamData.type = (streamData.fSn != 0) ? 1 : 0;

			ret = true;
			
		}
		return ret;
	}

	/**
	 * Reads the 4 bytes that follow the payload and returns true only when they decode, as in
	 * readHeader, to the trailer magic word.
	 */
	private boolean readTrailer(DataInputStream _inStream) {
		boolean ret = false;
		byte[] bTrailer = new byte[4];
		NetUtils.readNByte(bTrailer, 0, 4, _inStream);

		int netMagic = NetUtils.longBytes2int(bTrailer, 0);
		if (netMagic != -1412593819) {
			Log.d(TAG, "Corrupt netMagic hex " + Integer.toHexString(netMagic));
			
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * Passes the current frame to the PlayScreen of the active screen with bufferInOut(1, ...); if
	 * that slot is null the frame is dropped. Returns true in both cases.
	 */
	boolean setupVideoBuf() {

		PlayScreen curScreen = chMgr.playScreen[chMgr.activeScreen];
		if (curScreen != null) {
			// addStreamData into PlayScreen data buffer
			curScreen.bufferInOut(1, streamData);
		}
		return true;
	}

	/**
	 * Hands the payload and its size to mAudioData, then queues mAudioData on chMgr with
	 * audioBufferInOut(1, ...). Returns true in every case.
	 */
	boolean setupAudioBuf(StreamFrameData inStreamData) {
		// Set to AUDIO_HISI for both audio idTypes.
		mAudioData.codec = AudioData.AUDIO_HISI;

		Log.d(TAG, "inStreamData.size = " + inStreamData.size);
		mAudioData.psiaSetBuffer(inStreamData.videoBuf, inStreamData.size);
		chMgr.audioBufferInOut(1, mAudioData);
		return true;
	}

	// -------------------------------------------------------------------------
	// Protected Members
	// -------------------------------------------------------------------------
	protected StreamFrameData streamData = new StreamFrameData();
	protected AudioData mAudioData = new AudioData();

	// -------------------------------------------------------------------------
	// Private Members
	// -------------------------------------------------------------------------
	private final String CMD_QUICK_STREAM = "00010601";
	private final String CMD_QUICK_STREAM_CHANGE = "00010602";
	private final String CMD_QUICK_STREAM_ACK = "80010601";
	private final String CMD_QUICK_STREAM_ERROR = "40010601";
	
	/**
	 * Holds the session id that getStreamSocket puts into the socket's GET line.
	 */
	private StringBuffer m_strSessionID;
}
