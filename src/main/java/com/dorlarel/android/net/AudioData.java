/*
 * Holds one audio frame: codec id, channel, format parameters and a fixed 6000-byte payload
 * buffer. A receive path calls paraSetBuffer, psiaSetBuffer or rtspSetBuffer. Each one sets the
 * codec through setCodec, which fills sample rate, bits per sample, block align and sizes from a
 * per-codec table. setBuffer then copies or repacks the payload into audioBuf for that codec,
 * capping realSize at the bytes actually copied. dataCopy moves a filled frame into another
 * AudioData.
 */
package com.dorlarel.android.net;

import android.util.Log;

public class AudioData {
	protected final String TAG = "plusAudioData";
	public final static int AUDIO_G723 = 0x10;
	public final static int AUDIO_ADPCM = 0x20;
	public final static int AUDIO_ADPCM2 = 0x21;
	public final static int AUDIO_G711 = 0x30;
	public final static int AUDIO_G711ALAW = 0x31;
	public final static int AUDIO_g726_16 = 0x40;
	public final static int AUDIO_g726_24 = 0x41;
	public final static int AUDIO_g726_32 = 0x42;
	public final static int AUDIO_g726_40 = 0x43;
	public final static int AUDIO_G711RTSP = 0x34;
	public final static int AUDIO_NEVIOG711 = 0x91;
	public final static int AUDIO_HISI = 0x93;

	/**
	 * -1 marks each header field as not yet set; setCodecParam fills the format fields for known
	 * codecs.
	 */
	public int channel = -1;
	public int codec = -1;
	public int protocol = -1;

	public int size = -1;
	public int srate = -1;// sampling   rate
	public int bps = -1;// bits per sample
	public int balign=-1;// block align (sample size )
	
	public int realSize = -1;// real data size
	public byte[] audioBuf = null;

	
	/**
	 * Copies every header field but not the payload, so the two audioBuf arrays stay separate.
	 */
	public static void FrameHeaderCopy(AudioData src, AudioData dest)
	{
		dest.codec = src.codec;
		dest.channel = src.channel;
		dest.protocol = src.protocol;

		dest.size = src.size;
		dest.srate = src.srate;// sampling rate
		dest.bps = src.bps;// bits per sample
		dest.balign = src.balign;// block align (sample size)		
		dest.realSize = src.realSize;
	}
	
	public static void dataCopy(AudioData src, AudioData dst)
	{
		FrameHeaderCopy(src, dst);
		Log.d("plusAudioData", "src.realSize = "+ src.realSize);
		// At most realSize bytes are copied, never past the end of either buffer, and a realSize
		// of 0 or -1 copies nothing. Both audioBuf arrays must be non-null.
		int len = Math.min(src.realSize, Math.min(src.audioBuf.length, dst.audioBuf.length));
		if (len > 0) {
			System.arraycopy(src.audioBuf, 0, dst.audioBuf, 0, len);
		}
	}
	
	public AudioData() {
		// Fixed capacity, and every copy into it is clipped to 6000 bytes; for example, ADPCM
		// repacking stops after 36 blocks (5904 bytes).
		audioBuf = new byte[6000];
	}
	
	public void setCodec(int _codec) {
		this.codec = _codec;
		setCodecParam(this.codec);
	}

	public void setCodecParam(int _codec) {
		// Reads the codec field rather than the argument, so setCodec assigns the field first.
		switch (codec) {
		case AUDIO_G723:
			srate = 8000;
			bps = 4;
			balign = 164;
			size = 321;
			realSize = 0;
			break;
		case AUDIO_ADPCM:
		case AUDIO_ADPCM2:
			srate = 8000;
			bps = 4;
			balign = 164;
			size = 321;
			realSize = -1;
			break;
		case AUDIO_G711:
			srate = 16000;
			bps = 8;
			balign = 2560;
			size = balign;
			realSize = -1;
			break;
		case AUDIO_G711ALAW:
		case AUDIO_G711RTSP:
			srate = 8000;
			bps = 8;
			// Block align and size follow the realSize already set, so realSize must be set before
			// setCodec for these codecs, as rtspSetBuffer does; for example, realSize 320 gives
			// balign and size 320.
			balign = realSize;
			size = balign;
			break;
		case AUDIO_g726_16:
			break;
		case AUDIO_g726_24:
			srate = 8000;
			bps = 3;
			balign = realSize;
			size = balign;
			break;
		case AUDIO_g726_32:
			srate = 8000;
			bps = 4;
			balign = realSize;
			size = balign;
			break;
		case AUDIO_g726_40:
			srate = 8000;
			bps = 5;
			balign = realSize;
			size = balign;
			break;
		case AUDIO_NEVIOG711:
			srate = 8000;
			bps = 4;
			balign = 256;
			size = 500;
			realSize = 0;
			break;
		case AUDIO_HISI:
			srate = 8000;
			bps = 4;
			balign = 256;
			size = 500;
			realSize = -1;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Byte 0 is the channel and byte 1 the codec, read unsigned, so the payload starts at byte 2.
	 * Input shorter than 2 bytes is ignored. realSize is set after setCodec, as in psiaSetBuffer.
	 */
	public void paraSetBuffer(byte[] _buf, int bufSize) {
		bufSize = Math.min(bufSize, _buf.length);
		if (bufSize < 2) {
			return;
		}
		// Only the codec byte is masked; channel keeps the byte's sign, so values 0x80 to 0xFF
		// give negative channels.
		channel = _buf[0];
		setCodec(_buf[1] & 0xFF);
		realSize = bufSize - 2;
		
		byte[] tempBuf = new byte[bufSize - 2];

		System.arraycopy(_buf, 2, tempBuf, 0, bufSize - 2);	
		setBuffer(tempBuf, bufSize - 2);
	}
	
	public void psiaSetBuffer(byte[] _buf, int bufSize) {
		// setCodec resets realSize to -1 for this codec, so bufSize is stored afterwards.
		this.setCodec(AUDIO_HISI);		
		realSize = bufSize;		
		setBuffer(_buf, bufSize);	
	}
	
	public void rtspSetBuffer(byte[] _buf, int bufSize, int _codec) {
		realSize = bufSize;
		this.setCodec(_codec);		
		setBuffer(_buf, bufSize);
	}
	
	private void setBuffer(byte[] _buf, int bufSize){
		// Codecs with no case or an empty one, such as g726 16, 32 and 40 and NEVIOG711, leave
		// audioBuf unchanged.
		switch (this.codec) {
		case AUDIO_g726_16:
			break;
		case AUDIO_g726_24:
			copyToAudioBuf(_buf, 0, bufSize);
			break;
		case AUDIO_G711ALAW:
		case AUDIO_G711RTSP:
			copyToAudioBuf(_buf, 0, bufSize);
			break;
		case AUDIO_G711:
			// The G711 payload starts 256 bytes into the input, so a 1000-byte input yields at
			// most 744 bytes.
			copyToAudioBuf(_buf, 256, bufSize);
			break;
		case AUDIO_ADPCM:
		case AUDIO_ADPCM2:
		case AUDIO_G723:
			// realSize becomes the repacked byte count, replacing whatever the caller set.
			realSize = ADPCMBufferSet(_buf, bufSize, audioBuf);
			Log.d(TAG, "audio this.realSize = "+ realSize);
			break;
		case AUDIO_HISI:			
			Log.d(TAG, "bufSize = "+ bufSize);
			copyToAudioBuf(_buf, 0, bufSize);			
			break;
		default:
			break;
		}
	}

	private void copyToAudioBuf(byte[] _buf, int srcPos, int bufSize) {
		// A srcPos beyond the input gives a negative length, which is clamped to 0 so nothing is
		// copied. realSize is then lowered to the bytes actually copied, but a -1 stays -1.
		int len = Math.min(bufSize, Math.min(_buf.length - srcPos, audioBuf.length));
		if (len < 0) {
			len = 0;
		}
		if (len > 0) {
			System.arraycopy(_buf, srcPos, audioBuf, 0, len);
		}
		if (realSize > len) {
			realSize = len;
		}
	}
	
	/** Copies the 164-byte payload of each 168-byte block, skipping its 4-byte header,
	 * and returns the number of payload bytes written.
	 */
	private int ADPCMBufferSet(byte[] _buf, int _bufSize,  byte[] dstBuf) {
		int offset = 0;
		int bufSize = _bufSize;
		// Stops at the first incomplete block, the end of the input array or a full destination.
		// For example, 400 input bytes give two blocks, copied from offsets 4 and 172, and the
		// method returns 328.
		while(bufSize >= 168 && offset + 168 <= _buf.length
				&& (offset/168)*164 + 164 <= dstBuf.length)
		{
			System.arraycopy(_buf, offset+4, dstBuf, (offset/168)*164, 164);
			offset += 168;
			bufSize -= 168;
		}
		return (offset/168)*164 ;
	}
}
