/*
 * Probes a networked video device described by a shared DeviceInfo on a background thread, fills
 * in its address, stream and recording settings, and reports the outcome to a Handler. run chooses
 * a path from whether the device is a DVR and from its model number. Low non-DVR models are pinged
 * and sent a stream command. Higher non-DVR models take one of two substream queries. DVR models 0
 * to 2 log in first, and every DVR that gets past the substream checks then reads its channel
 * count and recorded time range. Results are written straight into the DeviceInfo fields, and
 * every message goes through sendMessageToHandler, which posts only while isStart is set.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.DeviceInfo;
import com.dorlarel.android.decoder.XMLParser;
import com.dorlarel.android.encoder.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Extends Thread, but start wraps this object in a second Thread, so run executes on that wrapper
 * thread rather than on this one.
 */
public class ConfigProcess extends Thread implements Runnable{
	public static final String TAG = "plusConfigProcess";
	public static final String BoschDebug = "BoschDebug";
	private Handler mHandler;
	private DeviceInfo mDeviceInfo = null;
	/**
	 * Written by the caller through start and stopRetrive and read by the worker thread, so
	 * volatile makes a stop request visible to a run already in progress.
	 */
	private volatile boolean isStart = false;
	/**
	 * Together with updateDynaSubstream, selects the substream path in run; run recomputes both
	 * flags for non-DVR devices, so values left by updateStart do not outlive it.
	 */
	private boolean updateSubstream = false;
	private boolean updateDynaSubstream = false;
	/**
	 * Shared by pingNevio and the login request; checkIdLength builds and shuts down its own
	 * client instead.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	private HttpResponse response = null;
	/**
	 * Used as Message.what, with a text message as obj; run sends COMPLETE on success and ERROR on
	 * each failure it reports.
	 */
	public static final int PROGRESS = 0, COMPLETE = 1, UPDATE = 2, ERROR = -1;
	
	public ConfigProcess(Handler _handler, DeviceInfo _deviceInfo)
	{
		mHandler = _handler;
		mDeviceInfo = _deviceInfo;
	}
        
	/**
	 * Sets isStart before the worker exists, so the worker's first message is not dropped by
	 * sendMessageToHandler, then runs this object's run on a new Thread.
	 */
	public void start()
	{
		isStart = true;
		new Thread(this).start();
	}
	
	/**
	 * Only clears the flag: requests already under way keep running, but later messages are
	 * suppressed and the DVR channel check in run stops reporting errors.
	 */
	public void stopRetrive()
	{
		isStart = false;
	}
	
	/**
	 * For a non-DVR device, model 12 presets updateSubstream and model 25 presets
	 * updateDynaSubstream before starting; models up to 7 start with neither flag, and DVRs start
	 * no thread at all.
	 */
	public void updateStart()
	{
        if(!mDeviceInfo.isDVR()) {
            if (mDeviceInfo.model > 7) {
		        if (mDeviceInfo.model <= 20)
		    	    updateSubstream = true;
		        else
		    	    updateDynaSubstream = true;
		    }
		    start();
		}
	}
	
	public void run()
	{
		// This object was built without a Runnable target, so Thread.run here does nothing.
		super.run();
		
		try {
	        if(!mDeviceInfo.isDVR()) {
        		// Both helpers post their own ERROR before returning false, so run only needs to
        		// stop; pingNevio also clears both update flags.
        		if (mDeviceInfo.model <= 7)
        		{
        		    if (!pingNevio() || !checkIdLength())
        		    	return;
        		}
        		else if (mDeviceInfo.model <= 20)
        		{
        			updateSubstream = true;
        			updateDynaSubstream = false;
        		}
        		else	
        		{
        			updateDynaSubstream = true;
        			updateSubstream = false;
        		}
	        }

		    // Only DVR models 0, 1 and 2 need a login, and only a result of exactly 1 counts as
		    // success; a 0 from a failed request is reported a second time here.
		    if(mDeviceInfo.isDVR() && ((mDeviceInfo.model == 0 || mDeviceInfo.model == 1 || mDeviceInfo.model == 2))) {
		        if (Bosch_User_Login() != 1) {
					sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify UserName and Password"));
	    			return;
		        }
		    }
		    
		    // Each substream path ends the run whether it succeeds or fails, so these devices
		    // never reach address resolution below.
		    if (updateSubstream)
		    {
		    	if (ipSubstreamUpdate() < 0)
		    	{
					sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
                    return;
		    	}
				sendMessageToHandler(Message.obtain(mHandler, COMPLETE,"Complete the task"));
		    	return;
		    }
		    
		    if (updateDynaSubstream)
		    {
		    	if (ipDynaSubstreamUpdate() < 0)
		    	{
					sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
                    return;
		    	}
				sendMessageToHandler(Message.obtain(mHandler, COMPLETE,"Complete the task"));
		    	return;
		    }
			
			// Replaces serverIP and serverPort with the numeric address and port that the device
			// redirects to or resolves to, so the DVR queries below go to that address.
			String hostIP[] = getRealIP("http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort + "/");
			if (hostIP != null)
			{
				mDeviceInfo.serverIP = hostIP[0];
				mDeviceInfo.serverPort = hostIP[1];
			}
			else
			{
				sendMessageToHandler(Message.obtain(mHandler, ERROR,"Fail to get Real IP address"));
				return;
			}
			
			// Only non-DVR models up to 7 reach this branch, and they have no further steps. For
			// DVRs, a failed channel query is reported only while the run is still started, and
			// the disk range result does not affect the COMPLETE message.
			if (!mDeviceInfo.isDVR()) {
			    Log.d(TAG, "mDeviceInfo.model = " + mDeviceInfo.model);
			} else {
				if(!channelMask() && isStart)
				{
					sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please check out username and password"));
					return;
				}
				diskTimeRange();
			}
			
			sendMessageToHandler(Message.obtain(mHandler, COMPLETE,"Complete the task"));
		}
		catch(Exception e){
			e.printStackTrace();
			sendMessageToHandler(Message.obtain(mHandler, ERROR,e.toString()));
		}
		Log.d(TAG, "ConfigProcess Thread End");
	}
	public String[] getRealIP(String sURL) {
		String newUrlStr = sURL;
		String hostName, portString;
		String hostIP;
		if(mDeviceInfo.serverIP.lastIndexOf("everfocusddns") != -1)
			newUrlStr = "http://" + mDeviceInfo.serverIP;
		String hostIP_Port[] = new String[2];
		try {
		 URL givenUrl = new URL(newUrlStr);
		 String givenAddress = givenUrl.getHost();
		 String givenPort = Integer.toString(givenUrl.getPort() != -1 ? givenUrl.getPort() : givenUrl.getDefaultPort());
		 HttpURLConnection givenCon = (HttpURLConnection) givenUrl.openConnection();
		 // With redirects off, the Location header of the first response stays visible;
		 // getHeaderField is what sends the request.
		 givenCon.setInstanceFollowRedirects(false);
	     String redirectUrlString = givenCon.getHeaderField("Location");
	     givenCon.disconnect();
	     if (redirectUrlString != null) {
	    	 URL redirectUrl = new URL(redirectUrlString);
	         hostName = redirectUrl.getHost();
	         portString = Integer.toString(redirectUrl.getPort() != -1 ? redirectUrl.getPort() : redirectUrl.getDefaultPort());
	     } else {
	    	 hostName = givenAddress;
	    	 portString = givenPort;
	     }
	     // For a dotted numeric host this returns the same text. An unknown name throws
	     // UnknownHostException, an IOException, so the method returns null.
	     InetAddress address = InetAddress.getByName(hostName);
	     hostIP = address.getHostAddress();
		} catch (IOException e) {
		e.printStackTrace();
		return null; 
		}
		hostIP_Port[0] = hostIP;
		hostIP_Port[1] = portString;
		return hostIP_Port;
	}
	
	
	public boolean isIPAddress(String input)
    {
		Pattern pattern;  
		Matcher matcher;  
        boolean b;
        pattern=Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+   
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+   
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+   
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        matcher=pattern.matcher(input);
        if(matcher.matches()==true){
        	b=true;
        }else{
        	b=false;
        }
    	return b;
    }
	
    /**
     * Sends a quick-stream command as URL-encoded XML and reads a stream ID from the reply. It
     * returns true for any HTTP 200, whether or not an ID was found, because id is only logged. It
     * returns false, after posting an ERROR, on another status or on any exception.
     */
    private boolean checkIdLength() {
        String CMD_QUICK_STREAM = "00010601";       // the package int
        String CMD_QUICK_STREAM_ACK = "80010601";	// the package return correctly
        String CMD_QUICK_STREAM_ERROR = "40010601";
        int statusCode = 0;
        StringBuffer id = new StringBuffer(32);      // the id
        HttpClient m_HttpClient = new DefaultHttpClient();
        // The credentials are scoped to this host and port, so a parse failure of serverPort
        // throws here, before the try block, and reaches run's catch.
        if(m_HttpClient != null) {
            ((AbstractHttpClient) m_HttpClient).getCredentialsProvider().setCredentials(
                new AuthScope(mDeviceInfo.serverIP, Integer.parseInt(mDeviceInfo.serverPort)), 
                new UsernamePasswordCredentials(mDeviceInfo.serverUser, mDeviceInfo.serverPass));   // set username and password, for this device only
        }
        // Both connection setup and socket reads give up after 30 seconds.
        HttpConnectionParams.setConnectionTimeout(m_HttpClient.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(m_HttpClient.getParams(), 30000);
        StringBuffer strUrl = new StringBuffer("http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort + "/");
        strUrl.append("/cgi-bin/cgiStream?video=2&xml=");
        // Decoded, the query reads
        // <CMD>00010601<LIVEV><STREAM>1:1</STREAM></LIVEV><LIVEA><CHANNEL>1</CHANNEL></LIVEA><LIVEEVENT>OFF</LIVEEVENT></CMD>.
        strUrl.append(new StringBuilder("%3CCMD%3E").append(CMD_QUICK_STREAM).toString());
        strUrl.append("%3CLIVEV%3E%3CSTREAM%3E1:1%3C/STREAM%3E%3C/LIVEV%3E");
        strUrl.append("%3CLIVEA%3E%3CCHANNEL%3E1%3C/CHANNEL%3E%3C/LIVEA%3E");
        strUrl.append("%3CLIVEEVENT%3EOFF%3C/LIVEEVENT%3E%3C/CMD%3E");
        Log.d("chs", "strUrl  =" + strUrl);
        
        HttpGet m_HttpGet = new HttpGet(strUrl.toString());
        try {   
        Log.d(TAG, "getStreamID00 statusCode:" + statusCode);
        HttpResponse response = m_HttpClient.execute(m_HttpGet);
        Log.d(TAG, "getStreamID11 statusCode:" + statusCode);
        statusCode = response.getStatusLine().getStatusCode();
        Log.d(TAG, "getStreamID22 statusCode:" + statusCode);
        if (statusCode == HttpStatus.SC_OK)
        {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream instream = entity.getContent();
                BufferedReader reader   =   new  BufferedReader ( new  InputStreamReader(instream));
                StringBuffer xmlContent = new StringBuffer(
                    "<?xml version=\"1.0\"?>");
                // Only the first line of the body is read, and it is prefixed with an XML
                // declaration before matching and parsing, so a reply spread over several lines is
                // cut short.
                xmlContent.append(reader.readLine());
                // On the ack code, the text of the first CID element fills id; replace on an empty
                // buffer simply inserts it.
                if(xmlContent.toString().contains(CMD_QUICK_STREAM_ACK)) {
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document dom = db.parse(new InputSource(new StringReader(xmlContent.toString())));
                    NodeList elementList = dom.getElementsByTagName("CID");
                    Element element = (Element) elementList.item(0);
                    NodeList childNodes = element.getChildNodes();
                    id.replace(0, 32, childNodes.item(0).getNodeValue());
                } else if (xmlContent.toString().contains(CMD_QUICK_STREAM_ERROR)) {
                    id.delete(0, 32);
                    Log.d("plusPSIA", "quick stream error");
                }
            }
            
        } 
        else 
        {
            Log.d(TAG, "statusCode != OK");
			Log.d(TAG, "statusCode = " + statusCode);
			sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address ,port number and device model"));		
		}    
        
        // Aborting the request and shutting down this call's own connection manager release its
        // connections on the normal path.
        m_HttpGet.abort();
        m_HttpClient.getConnectionManager().shutdown();
        if (id.length() > 0) {
            Log.d("plusPSIA", "LENGTH > 0");
        } else {
            Log.d("plusPSIA", "LENGTH < 0");
        }
        return statusCode == HttpStatus.SC_OK;

        } catch (Exception e){
            m_HttpGet.abort();
			sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address ,port number and device model"));
			return false;
        }
	} 
     
    /**
     * Any HTTP response counts as reachable, whatever its status; only a protocol or I/O failure
     * posts an ERROR and returns false.
     */
    private boolean pingNevio(){
		updateSubstream = false;
		updateDynaSubstream = false;
		//try to ping it!!
		try{
			String url = "http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort ;
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpget);
			if(response == null)
				sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
			return response != null;
		}catch (ClientProtocolException e) {
			e.printStackTrace();
			sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
			
		}catch (IOException e) {
			e.printStackTrace();
			sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
		}
		return false;
	}
    
    /**
     * Puts the Base64.encodeBytes forms of user and password into the query string and returns the
     * integer text of the first result element. Any failure posts an ERROR and returns 0. A
     * non-numeric result, or a reply with no result element, lands in the general catch in the
     * same way.
     */
    private int Bosch_User_Login() {
        String strUN = Base64.encodeBytes(mDeviceInfo.serverUser.getBytes());
        String strPW = Base64.encodeBytes(mDeviceInfo.serverPass.getBytes());
        String sDVRNetworkUrl = new StringBuilder("http://").append(
            mDeviceInfo.serverIP).append(":").append(mDeviceInfo.serverPort).append(
            "/User.cgi?cmd=get_login").append("&username=").append(strUN).append(
            "&password=").append(strPW).toString();
        
        HttpGet httpget = new HttpGet(sDVRNetworkUrl);
        try {
            HttpResponse response = httpClient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    BufferedReader reader   =   new  BufferedReader ( new  InputStreamReader(instream));
                    StringBuffer xmlContent = new StringBuffer(
                        "<?xml version=\"1.0\"?>");
                    xmlContent.append(reader.readLine());
                    Log.d(TAG, "[HC]USER_LOGIN xml:" + xmlContent);
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document dom = db.parse(new InputSource(new StringReader(xmlContent.toString())));
                    NodeList elementList = dom.getElementsByTagName("result");
                    Element element = (Element) elementList.item(0);
                    NodeList childNodes = element.getChildNodes();
                    httpget.abort();
                    return Integer.parseInt(childNodes.item(0).getNodeValue());
                }
                sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
                httpget.abort();        
            } else {  
                sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
            
        } catch (IOException e) {
            e.printStackTrace();
            sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
        } catch (Exception e) {
            e.printStackTrace();
            sendMessageToHandler(Message.obtain(mHandler, ERROR,"Please verify IP address and port number"));
        }
        return 0;
    }

	
	/**
	 * Reads the device name and RTSP port from the XML reply into the DeviceInfo. It returns 1 for
	 * any non-null reply and -1 for a null reply or any exception.
	 */
	private int ipSubstreamUpdate()
	{
		int result = -1;
		Log.d(TAG, "ipSubstreamUpdate");
		String strNetworkUrl = "http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort + "/PSIA/Custom/DorlaRel";
		try{
			String response = NetUtils.executeHttpGet(strNetworkUrl, mDeviceInfo.serverUser, mDeviceInfo.serverPass);
			if (response != null)
			{
				XMLParser xmlParser = new XMLParser(response);
				mDeviceInfo.tempCameraTitle = xmlParser.getSingleValueFromXML("DeviceName");
				Log.d(TAG, "camera title = " + xmlParser.getSingleValueFromXML("DeviceName"));
				Log.d(TAG, "rtsp port = " + xmlParser.getSingleValueFromXML("RtspPortNo"));
				mDeviceInfo.serverRTSPPort = xmlParser.getSingleValueFromXML("RtspPortNo");
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Reads the device's key=value parameter listing and sets RTSP port, title, main and sub
	 * codecs, and dynaField. It returns 1 once a response object exists, even if its status was
	 * not 200, and -1 on a read failure or a null response.
	 */
	private int ipDynaSubstreamUpdate()
	{
		Log.d(TAG, "ipDynaSubstreamUpdate");
		int result = -1;
		String strNetworkUrl = "http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort + "/cgi-bin/admin/param.cgi?action=list";

		try{
			String dynaRTSPPort = null;
			String dynaCameraTitle = null;
		    String[] tokens = null;
		    int dynaResolutionFormat = 0;
		    int dynaResolutionMask = 0;

		    HttpResponse response = NetUtils.executeDynaHttpGet(strNetworkUrl, mDeviceInfo.serverUser, mDeviceInfo.serverPass);
			if (response != null) {
				try {
		            int statusCode = response.getStatusLine().getStatusCode();
		            String line = null;
		            if (statusCode == HttpStatus.SC_OK) {
		                HttpEntity entity = response.getEntity();
		                if (entity != null) {
		                    InputStream instream = entity.getContent();
		                    BufferedReader reader   = new  BufferedReader ( new  InputStreamReader(instream));
		  
		                    // Each comma-separated slot of the resolution value that lacks
		                    // "disable" sets bit n of the mask. For example, disable,720p,disable
		                    // gives 3 tokens and mask 2, which later selects h264, and sets
		                    // dynaField if media is 0.
		                    String delims = "[,]";
		                    while ((line = reader.readLine()) != null) {
			                    if ( line.indexOf("Appearance.Resolution") != -1 ) {
			                        Scanner scanner = new Scanner(line );
			                        scanner.useDelimiter("=");
			                        // A line with nothing after '=' makes the second next throw,
			                        // and the inner catch then returns -1 before any DeviceInfo
			                        // field is written.
			                        if ( scanner.hasNext() ) {
				                        String name = scanner.next();
				                        String value = scanner.next();
			                            Log.d("Dyna", "Name is = " + name + "Value is = " + value);
			                            tokens = value.split(delims);
			                            dynaResolutionFormat = tokens.length;
			                            // each enabled resolution slot sets its bit in the mask
			                            for ( int n=0; n < tokens.length; n++ ) {
				                            if ( tokens[n].indexOf("disable") == -1 ) {
				                                // The compound assignment narrows the double from
				                                // Math.pow back to int, so bits accumulate exactly:
				                                // slots 0 and 2 enabled give 1 + 4 = 5.
				                                dynaResolutionMask += Math.pow(2, n);
				                            }
 			                                Log.d("Dyna", "tokens[" + n + "] = " + tokens[n]);
			                            }
		                            }
		                        }
			 
			                    // The host name goes straight into tempCameraTitle; a value
			                    // containing '=' is cut at that character.
			                    if ( line.indexOf("Network.HostName") != -1 ) {
			                        Scanner scanner = new Scanner(line );
			                        scanner.useDelimiter("=");
			                        if ( scanner.hasNext() ) {
				                        scanner.next();
				                        String value = scanner.next();
			                            mDeviceInfo.tempCameraTitle = value;
		                            }
		                        }

			                    // Matches any line containing the text, so a later matching line
			                    // overwrites an earlier port.
			                    if ( line.indexOf("RTSP.Port") != -1 ) {
			                        Scanner scanner = new Scanner(line );
			                        scanner.useDelimiter("=");
			                        if ( scanner.hasNext() ) {
				                        scanner.next();
				                        String value = scanner.next();
			                            dynaRTSPPort = value;
			                            Log.d(TAG, "m_sRTSPPort = " + dynaRTSPPort);
		                            }
		                        }
		                    }
		                    reader.close();

		                }
		            } 
		        } catch (Exception e){
					e.printStackTrace();
					// a failed read leaves the settings as they were and reports the failure
					return result;
				}
		        
				Log.d(TAG, "dynaRTSPPort = " + dynaRTSPPort);
		        Log.d(TAG, "dynaCameraTitle = " + dynaCameraTitle);
		        Log.d(TAG, "dynaResolutionMask = " + dynaResolutionMask);
				
				// Written even when no RTSP.Port line was seen or the status was not 200, leaving
				// serverRTSPPort null in those cases.
				mDeviceInfo.serverRTSPPort = dynaRTSPPort;
				// The mask chooses main and sub codecs; a slot count of 3 separates two layouts
				// for masks 2, 3 and 6. dynaField is only ever set to true here: with media 0 the
				// main slot is checked for 720p, and with media 1 the sub slot. Masks not listed,
				// including 0, leave the codecs as they were.
				switch ( dynaResolutionMask ) {
					case 1:
						mDeviceInfo.dynaMain = "jpeg";
						mDeviceInfo.dynaSub = null;
						break;
					case 2:
						if ( dynaResolutionFormat == 3 ) {
							mDeviceInfo.dynaMain = "h264";
						    mDeviceInfo.dynaSub = null;
							if ((tokens[1].indexOf("720p") != -1) && (mDeviceInfo.media == 0))
								mDeviceInfo.dynaField = true;
						 } else {
							mDeviceInfo.dynaMain = "mpeg4";
						    mDeviceInfo.dynaSub = null;
						 }
						 break;
					case 3:
						if ( dynaResolutionFormat == 3 ) {
							mDeviceInfo.dynaMain = "h264";
						    mDeviceInfo.dynaSub = "jpeg";
							if ((tokens[1].indexOf("720p") != -1) && (mDeviceInfo.media == 0))
								mDeviceInfo.dynaField = true;
						 } else {
							mDeviceInfo.dynaMain = "mpeg4";
						    mDeviceInfo.dynaSub = "jpeg";
						 }
						 break;
					case 4:
						mDeviceInfo.dynaMain = "h264";
					    mDeviceInfo.dynaSub = null;
						if ((tokens[2].indexOf("720p") != -1) && (mDeviceInfo.media == 0))
							mDeviceInfo.dynaField = true;
						break;
					case 5:
						mDeviceInfo.dynaMain = "h264";
					    mDeviceInfo.dynaSub = "jpeg";
						if ((tokens[2].indexOf("720p") != -1) && (mDeviceInfo.media == 0))
							mDeviceInfo.dynaField = true;
						break;
					case 6:
						if ( dynaResolutionFormat == 3 ) {
							mDeviceInfo.dynaMain = "h264";
						    mDeviceInfo.dynaSub = "h264_2";
							if ((tokens[1].indexOf("720p") != -1) && (mDeviceInfo.media == 0))
								mDeviceInfo.dynaField = true;
							if ((tokens[2].indexOf("720p") != -1) && (mDeviceInfo.media == 1))
								mDeviceInfo.dynaField = true;
						 } else {
							mDeviceInfo.dynaMain = "h264";
						    mDeviceInfo.dynaSub = "mpeg4";
							if ((tokens[2].indexOf("720p") != -1) && (mDeviceInfo.media == 0))
								mDeviceInfo.dynaField = true;
						 }
						 break;
					case 8:
						mDeviceInfo.dynaMain = "h264";
					    mDeviceInfo.dynaSub = null;
						break;
					case 12:
						mDeviceInfo.dynaMain = "h264";
					    mDeviceInfo.dynaSub = "h264_2";
						if ((tokens[2].indexOf("720p") != -1) && (mDeviceInfo.media == 0))
							mDeviceInfo.dynaField = true;
						if ((tokens[3].indexOf("720p") != -1) && (mDeviceInfo.media == 1))
							mDeviceInfo.dynaField = true;
						break;
					default:
						break;
				}
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		
		return result;		
	}
	
	/**
	 * Returns the numeric enable_3gpp value from the device's network XML, or -1 on a null reply
	 * or an exception.
	 */
	private long networkConfig()
	{
		long result = -1;
		String strNetworkUrl = "http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort + "/Network.xml";
		
		try{
			String response = NetUtils.executeHttpGet(strNetworkUrl, mDeviceInfo.serverUser, mDeviceInfo.serverPass);
			if (response != null)
			{
				Log.d(TAG, "response = " + response);
				result = NetUtils.getXmlValue("enable_3gpp", response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Builds the install mask with one low bit per channel: 4 channels give 15 (binary 1111), 8
	 * give 255 and 16 give 65535. Any other MAX_CHANNEL value leaves install unchanged. With
	 * covert fixed at 0, success depends only on install being non-negative after a non-null
	 * reply.
	 */
	private boolean channelMask()
	{
		boolean result = false;
		String strNetworkUrl = "http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort + "/Config.cgi?cmd=system_info";
		try{
			String response = NetUtils.executeHttpGet(strNetworkUrl, mDeviceInfo.serverUser, mDeviceInfo.serverPass);
			if (response != null)
			{
				// the install mask gets one bit per available channel
				if (NetUtils.getXmlValue("MAX_CHANNEL", response) == 4)
			    	mDeviceInfo.install  =  15;
			    else if (NetUtils.getXmlValue("MAX_CHANNEL", response) == 8)
			    	mDeviceInfo.install  =  255;
			    else if (NetUtils.getXmlValue("MAX_CHANNEL", response) == 16)
			    	mDeviceInfo.install  =  65535;
				Log.d(TAG,  "mDeviceInfo.install = " + mDeviceInfo.install);
				if (mDeviceInfo.install >= 0)
				{
					mDeviceInfo.covert = 0;
					Log.d(TAG,  "mDeviceInfo.covert = " + mDeviceInfo.covert);
					if (mDeviceInfo.covert >= 0)
						result = true;
					else
						result = false;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Copies the recording start and end values into the DeviceInfo; the result is true once any
	 * reply arrives, and run ignores it.
	 */
	private boolean diskTimeRange()
	{
		boolean result = false;
		String strNetworkUrl = "http://" + mDeviceInfo.serverIP + ":" + mDeviceInfo.serverPort + "/Disk.xml" ;
		try{
			String response = NetUtils.executeHttpGet(strNetworkUrl, mDeviceInfo.serverUser, mDeviceInfo.serverPass);
			if (response != null)
			{
				mDeviceInfo.diskStartTime =  NetUtils.getXmlValue("Total_Rec_Start", response);
				mDeviceInfo.diskEndTime =  NetUtils.getXmlValue("Total_Rec_End", response);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return result;
	}
	
	/**
	 * Drops the message before start and after stopRetrive, so the Handler sees nothing from a
	 * stopped probe.
	 */
	private void sendMessageToHandler( Message msg )
	{
		if( isStart )
			mHandler.sendMessage(msg);
	}
}
