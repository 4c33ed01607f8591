/*
 * Static helpers for talking to network devices: a connectivity check, HTTP GET and PUT calls that
 * each build a fresh client with optional credentials and a 30-second timeout, and XML parsing
 * that turns a reply body into a DOM and reads one numeric element from it. The string-returning
 * GET feeds getXmlValue, which chains getXml and getSingleValueFromXML to pull out a single long.
 * The byte helpers decode big-endian integers and trimmed text from byte buffers, and readNByte
 * fills such a buffer from a stream. No state is shared between calls apart from constants.
 */
package com.dorlarel.android.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NetUtils {

	private static final String TAG = "NetUtils";
	private static final String BoschDebug = "BoschDebug";

	/**
	 * Used as both the connect timeout and the socket read timeout, in milliseconds, for every
	 * client created below.
	 */
	private static final int TIMEOUT = 30000; // set 30000 milliseconds

	// To check network status
	public static boolean checkNetworkStatus(Activity activity) {

		ConnectivityManager cm = 
			(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// isAvailable means a connection is possible, not that one is up, so this can return true
		// while neither network is connected. A device without one of the radios gets null for it.
		if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())) {
			return true;
		}
		return false;
	}

	/**
	 * Sends a GET and returns the raw response without reading its body, so reading or consuming
	 * the entity is left to the caller. Each call makes a new DefaultHttpClient, and a malformed
	 * URL (URISyntaxException) or any I/O failure propagates.
	 */
	public static HttpResponse executeDynaHttpGet( String targetURL, String _user, String _pass) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();
		URI target = new URI(targetURL);

		// The credentials are offered only to the target's host (and its port, when given).
		if ( _user != null &&
				_user.length() > 0 )
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
					new AuthScope(target.getHost(), target.getPort()),
					new UsernamePasswordCredentials( _user, _pass ));

		// Set Time out
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
		// The socket timeout bounds each wait for data, not the whole transfer, so a slow but
		// steady reply can take longer than 30 s in total.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);

		HttpGet httpGet = new HttpGet();
		httpGet.setURI(target);
		HttpResponse response = httpClient.execute(httpGet);

		return response;
	}
	/**
	 * Uses the same request setup as executeDynaHttpGet, but reads the whole body into a string
	 * and logs the user name, the target and the body. The status code is not checked, so an error
	 * page is returned like any other body.
	 */
	public static String executeHttpGet(String targetURL, String _user, String _pass) throws Exception {

		HttpClient httpClient = new DefaultHttpClient();
		URI target = new URI(targetURL);

		Log.d(TAG, "_user = " + _user );

		// A null or empty user name registers no credentials, so a server that asks for
		// authentication gets none.
		if ( _user != null &&
				_user.length() > 0 )
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
					new AuthScope(target.getHost(), target.getPort()),
					new UsernamePasswordCredentials( _user, _pass ));

		Log.d(TAG, "target = " + targetURL);
		// Set Time out
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);

		HttpGet httpGet = new HttpGet();
		httpGet.setURI(target);
		HttpResponse response = httpClient.execute(httpGet);

		BufferedReader reader = new BufferedReader(
		new InputStreamReader(response.getEntity().getContent()));

		// Each line is rejoined with the platform separator, so a non-empty result ends with one
		// even if the body did not. For example, the body "<result>1</result>" becomes
		// "<result>1</result>\n" where the separator is \n. An empty body gives an empty string.
		StringBuffer sb = new StringBuffer("");
		String line = "";
		String NL = System.getProperty("line.separator");
		while ((line = reader.readLine()) != null) {
			sb.append(line + NL);
		}
		reader.close();

		if (response.getEntity() != null) {
			// Releases whatever is left of the entity after the reader is closed.
			response.getEntity().consumeContent();
		}

		String output = sb.toString();
		Log.d( "plusCommandProcess", "output = " + output );

		return output;
	}


	/**
	 * Convenience form without authentication; sendCommand in PARACommandProcess calls this.
	 */
	public static String executeHttpGet(String targetURL) throws Exception {
		return executeHttpGet( targetURL, null, null );
	}

	/**
	 * PUTs putString as a text/xml body and returns the reply body joined line by line, exactly as
	 * executeHttpGet does.
	 */
	public static String executeHttpPut( String targetURL, String putString, String _user, String _pass ) throws Exception {
		HttpClient httpClient = new DefaultHttpClient();
		URI target = new URI(targetURL);

		if ( _user != null &&
				_user.length() > 0 )
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
					new AuthScope(target.getHost(), target.getPort()),
					new UsernamePasswordCredentials( _user, _pass ));

		// Set Time out
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);

		HttpPut httpPut = new HttpPut();
		httpPut.setURI(target);
		StringEntity strEntity = new StringEntity( putString );
		strEntity.setContentType("text/xml");
		httpPut.setEntity(strEntity);
		HttpResponse response = httpClient.execute(httpPut);

		BufferedReader reader = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));

				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					sb.append(line + NL);
				}
				reader.close();

				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}

				String output = sb.toString();
				Log.d( "plusCommandProcess", "output = " + output );

				return output;
	}
	/**
 	 * Return this parsed xml document in DOM xml tree.
	 */
	public static Document getXml(String xmlInput) {


		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Refuse DOCTYPE declarations to keep external entities out
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		// doc stays null when building or parsing fails; the error is only printed, so callers get
		// null rather than an exception.
		Document doc = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			// The string is handed over as characters, so its bytes were already decoded before
			// parsing and any encoding declaration in the prolog does not change them.
			is.setCharacterStream(new StringReader(xmlInput));
			doc = db.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return doc;
	}


	// Reads the numeric text of the first element with the given tag name
	public static long getSingleValueFromXML(String item, Document _doc) {
		// Reads the first matching element and the value of its first child node, which must be
		// number text. For example, "<r><result>1</result></r>" with item "result" returns 1. A
		// null document, no matching element or an empty element throws NullPointerException, and
		// text such as " 1 " throws NumberFormatException; neither is caught here.
		long re = 0;
		NodeList elmntLst = _doc.getElementsByTagName(item);
		if ( elmntLst == null ) {
			Log.d( TAG, "elmntLst = " + elmntLst );
			re = -1;
		} else {
			Log.d( TAG, "item = " + item );
			Log.d( TAG, "_doc = " + _doc );
			Element elmnt = (Element) elmntLst.item(0);
			NodeList elmntNmLst = elmnt.getChildNodes();
			String val = elmntNmLst.item(0).getNodeValue();
			re = Long.parseLong(val);
		}

		return re;
	}


	/**
	 * Parses and reads in one step; when parsing fails, the null document is passed on to
	 * getSingleValueFromXML.
	 */
	public static long getXmlValue(String item, String xmlInput) {
		return getSingleValueFromXML( item, getXml(xmlInput) );
    }

    static int longBytes2int(byte[] b, int offset)
    {
        return bytes2int(b, 4, offset);
    }

    static int shortBytes2int(byte[] b, int offset)
    {

        return bytes2int(b, 2, offset);
    }

    static int bytes2int(byte[] b)
    {
        return bytes2int(b, 4,0);
    }

    static int bytes2int(byte[] b, int offset)
    {

        return bytes2int(b, 4, offset);
    }

    /**
     * Decodes big-endian, with the first byte getting the highest shift. For b = {0x01, 0x02},
     * byteSize 2 and offset 0, 0x01 << 8 plus 0x02 gives 258. The 0xFF mask stops bytes of 0x80 or
     * more from sign-extending. With four bytes and a top byte of 0x80 or more, the sum wraps to a
     * negative int.
     */
    static int bytes2int(byte[] b, int byteSize, int offset)
    {
        int value = 0;
        for (int i = 0; i < byteSize; i++) {
            int shift = (byteSize - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }
    /**
     * Fills nsize bytes starting at offset, sleeping 10 ms between partial reads. End of stream
     * ends the read, with what came before it stored. I/O errors and interrupts are only printed;
     * the result tells whether all nsize bytes came.
     */
    static boolean readNByte(byte[]buffer, int offset, int nsize, DataInputStream from){
        int nTempRecv = 0;
        int nRecv;
        int size = nsize;
        try {
            // If this first read already returns -1, the loop is skipped and the method returns
            // false.
            nRecv = from.read(buffer, offset, size);
            if( nRecv != -1)
            {
                nTempRecv += nRecv;
                while( nTempRecv < size)
                {
                    Thread.sleep(10);
                    // Only the remainder is requested, stored after the bytes already read. For
                    // example, with nsize 8 and 3 bytes so far, the next read asks for 5 bytes at
                    // offset+3.
                    int nRecvSize = size - nTempRecv;
                    nRecv = from.read(buffer, offset+nTempRecv, nRecvSize);
                    if( nRecv != -1)
                    {
                        nTempRecv += nRecv;
                    }
                    if (nTempRecv == size || nRecv == -1) {
                    	break;
                    }
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An interrupt or I/O error midway leaves a short count, so this returns false while the
        // bytes read so far stay in buffer.
        return nTempRecv == size;
    }
    static String getTitleString(byte[] StrBuf) {
        // Decodes with the platform default charset; trim drops leading and trailing characters up
        // to space, including NUL padding, so "CAM1" followed by zero bytes becomes "CAM1".
        String stringBuf = new String(StrBuf);
        stringBuf = stringBuf.trim();

        return stringBuf;
    }
    /**
     * Returns true only if the full sleep finished. An interrupt returns false, and catching it
     * clears the thread's interrupt flag.
     */
    static boolean pauseBySleep(long time){
    	 boolean check = false;
    	 try {
				Thread.sleep(time);
				check =true;
			} catch (InterruptedException e) {
				Log.d(TAG,"pauseBySleep InterruptedException");
				e.printStackTrace();
				check =false;
			}
		 return check; 
    }

}
