/*
 * Runs a background thread that polls the MultiView's channel manager for audio packets, decodes
 * them natively and plays the PCM output through an AudioTrack. The first packet sets up both the
 * native decoder and the track, because the codec is only known once a packet arrives. Later
 * packets are decoded into mAudioFrame and written to the track. startDecoder must come first.
 * stopDecoder clears mRun and releases the track while holding the object lock, and
 * decodeAudioData is synchronized on the same lock so the two never overlap. The native state is
 * freed on the decoder thread once the loop exits.
 */
package com.dorlarel.android.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ChannelManager;
import com.bosch.android.ap.mobilebosch.MultiView;
import com.dorlarel.android.net.AudioData;

/**
 * Because this extends Thread, startDecoder may be called at most once per instance; a second
 * Thread.start throws IllegalThreadStateException.
 */
public class AudioDecoder extends Thread implements Runnable {
	
	private static final String TAG = "plusAudioDecoder";
	private static final String BoschDebug = "BoschDebug";
	/**
	 * Volatile because stopDecoder writes it on another thread and the run loop reads it on every
	 * iteration.
	 */
	private volatile boolean mRun = false;
	private boolean firstRun = true;
	private ChannelManager mChannelManager;
	/**
	 * audioBufferInOut refills this object for each packet, and setupTrack and decodeAudioData
	 * read codec, size, realSize, balign and protocol from the latest packet.
	 */
	private AudioData audioData = new AudioData();	

	/**
	 * Handed to nativeInitAudio; after each nativeDecodeAudio call, the bytes written to the track
	 * are read from this array.
	 */
	protected byte[] mAudioFrame = new byte[6000];
	/**
	 * Holds one 164-byte block copied from the packet, because the block path decodes a packet
	 * block by block.
	 */
	private byte[] m_adpcmBuf = new byte[164];
	private AudioTrack mAudioTrack = null;

	private MultiView mMultiView = null;
	
	public AudioDecoder(MultiView _multiview) {
		mMultiView = _multiview;
		mChannelManager = mMultiView.channelManager;
	}
	
	// Load library
	static {
		// Runs at class initialization, before any native method can be called; if the library is
		// missing, loading the class fails with UnsatisfiedLinkError.
		System.loadLibrary("audiojni");
	}
	
	public void startDecoder() {
		Log.d(TAG, "audio startDecoder");
		start();
	}
	
	public synchronized void stopDecoder() {
		// Waits for a decode in progress, so the track is never released under it. run() sees
		// this when the current iteration ends, and then calls nativeDestroyAudio.
		mRun = false;
		if (mAudioTrack != null) {
			mAudioTrack.flush();
			mAudioTrack.stop();
			mAudioTrack.release();
		}
	}
	
	//
	// This gets the data from the Channel Manager
	//
	public void run() {
		mRun = true;
		while(!Thread.currentThread().isInterrupted() && mRun) {
			// A false return means no packet was available, so the loop polls again after 10 ms.
			if(!mChannelManager.audioBufferInOut(0, audioData)) {
				Log.d(TAG, "audio sleep");
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// keeps the interrupt for the loop's check
					Thread.currentThread().interrupt();
				}
				continue;
			}
			
			if(firstRun) {
				Log.d(TAG, "first run");
				firstRun = false;
				// Setup uses only the first packet's codec and size; packets with a different
				// codec later on are still decoded with this setup.
				nativeInitAudio(mAudioFrame, audioData.codec, audioData.size);
				// The boolean result is ignored: on an unknown codec mAudioTrack stays null, and
				// decodeAudioData then drops every packet.
				setupTrack();				
			}
					
			decodeAudioData();
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	
		// Reached once the loop exits, either because stopDecoder cleared mRun or because the
		// thread was interrupted.
		nativeDestroyAudio();
	}
	
	//
	// Decode the audio data. Without a track (an unsupported codec, or after stopDecoder) the
	// packet is dropped.
	//
	private synchronized void decodeAudioData() {
		if (!mRun || mAudioTrack == null)
			return;
		int consumed = 0;
		switch (audioData.codec) {
		case 16:
		case 32:
		case 33: {
			// ADPCM data is decoded in blocks of 164 bytes
			int offset = 0, templength = audioData.realSize;
			// For example, realSize 500 gives three 164-byte blocks covering 492 bytes; the
			// remaining 8 bytes are never decoded, and each block with a positive result writes
			// 642 bytes of mAudioFrame.
			while (templength >= 164) {
			System.arraycopy(audioData.audioBuf, offset, m_adpcmBuf, 0, 164);
			consumed = nativeDecodeAudio(m_adpcmBuf, audioData.balign);
				if (consumed > 0) {
					mAudioTrack.write(mAudioFrame, 0, 642);
				}

				templength -= 164;
				offset += 164;
			}
			break;
		}
		default:
			Log.d(TAG, "audioDataddd.balign = " + audioData.balign);
			consumed = nativeDecodeAudio(audioData.audioBuf, audioData.balign);			
			Log.d(TAG, "consumed = " + consumed);
			if (consumed > 0) {
				// For DVR devices the write length is twice the packet size; for other devices it
				// is the count returned by nativeDecodeAudio.
				if(mMultiView.deviceInfo.isDVR())
					mAudioTrack.write(mAudioFrame, 0, audioData.size * 2);
				else
					mAudioTrack.write(mAudioFrame, 0,  consumed);						
			}
			break;
		}
	}
	
	//
	// Setup the audio track
	//
	private boolean setupTrack() {
		boolean result = true;
		
		Log.d(TAG, "audioData.codec = " + audioData.codec);
		switch (audioData.codec) {		
		case 16:
		case 32:
		case 33:
			// For these codecs, model 2 plays at 8000 Hz and every other model at 16000 Hz; the
			// 12840-byte buffer size is the same either way.
			if(mMultiView.deviceInfo.model == 2) {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 12840, AudioTrack.MODE_STREAM);	
			}
			else {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 12840, AudioTrack.MODE_STREAM);				
			}
			break;
		case 48:
		case 49:
		case 52:
			// Protocol 0 selects 16000 Hz with a 10240-byte buffer; any other protocol selects
			// 8000 Hz with a 20480-byte buffer.
			if(audioData.protocol == 0) {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 10240, AudioTrack.MODE_STREAM);
			}
			else {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 20480, AudioTrack.MODE_STREAM);				
			}
			break;
		case 64: 
		case 65:
		case 66:
		case 67:
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 25600, AudioTrack.MODE_STREAM);
			break;
		case 147:
			Log.d(TAG, "AUDIO_HISI audiotrack");
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 10100, AudioTrack.MODE_STREAM);
			break;
		default:
			Log.d(TAG, "Unsupported codec" + Integer.toHexString(audioData.codec));
			break;			
		}	
		
		Log.d(TAG, "setupTrack done");
		
		// Playback starts only if one of the codec cases created a track.
		if (mAudioTrack != null) {
			mAudioTrack.play();
		} else {
			result = false;
		}

		return result;
	}
	
	// Native methods used
	private native int nativeInitAudio(byte[] audioFrameBuf, int codec, int size);
	private native int nativeDecodeAudio(byte[] videoBuff, int balign);
	private native int nativeDestroyAudio();
	
}
