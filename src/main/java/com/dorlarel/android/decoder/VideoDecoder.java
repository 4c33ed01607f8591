/*
 * Runs a background thread that pulls frames from a PlayScreen, decodes them natively into
 * mVideoBitmap and publishes a copy on the PlayScreen along with the frame's time, time zone,
 * channel and title. The handler is then sent message 1, or message 0 when a decode fails. The
 * required order is the constructor, then startDecoder, which sizes the bitmap, registers it with
 * nativeInitVideo and starts the thread. pauseDecoder and resumeDecoder toggle a flag that the
 * loop and the decode steps check repeatedly. stopDecoder ends the loop and recycles the bitmap
 * under the object lock, and run then frees the view's native state.
 */
package com.dorlarel.android.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.MultiView;
import com.bosch.android.ap.mobilebosch.PlayScreen;
import com.dorlarel.android.net.StreamFrameData;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder extends Thread implements Runnable {
	private static final String TAG = "plusVideoDecoder";
	/**
	 * Static, so it wraps the videoBuf of the first instance constructed, and every later instance
	 * shares that same buffer.
	 */
	private static ByteBuffer buffer = null;
	
	private static final int IFRAME = 0;
	private static final int PFRAME = IFRAME + 1;
	private static final int MJFRAME = IFRAME + 2;
	
	// Load library
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("videojni");
	}
	
	private PlayScreen mPlayScreen = null;
	private Handler mHandler;
	private MultiView mMultiView = null;
	
	private StreamFrameData mDataBuf = new StreamFrameData();
	private Bitmap mVideoBitmap;
	/**
	 * Volatile because the caller's thread sets these flags while the decoder thread reads them;
	 * mRun is false until run begins.
	 */
	private volatile boolean mRun, firstRun = true, mPause = false;
	
	public VideoDecoder(Handler _handler, PlayScreen _playScreen) {
		mPlayScreen = _playScreen;
		mMultiView = mPlayScreen.getMultiView();
		mHandler = _handler;
		
		if(buffer == null)
			buffer = ByteBuffer.wrap(mDataBuf.videoBuf);	
	}	
	/**
	 * True only from the moment the thread starts looping until stopDecoder is called.
	 */
	public boolean isRun() {
		return mRun;
	}
	
	public void pauseDecoder() {
		mPause = true;
	}
	
	public void resumeDecoder() {
		mPause = false;
	}
	
	/**
	 * Waits for a decode in progress, which holds this object's lock, so the bitmap is never
	 * recycled under it; a later decode sees mRun false and draws nothing.
	 */
	public synchronized void stopDecoder() {
		mRun = false;
		if ((mVideoBitmap != null) && !(mVideoBitmap.isRecycled())) {
			mVideoBitmap.recycle();
		}
	}
	
	/**
	 * View mode 1 sizes the bitmap to the phone's multi-view dimensions, and any other mode uses
	 * the single-view dimensions, in RGB_565 in both cases.
	 */
	public void startDecoder() {
		firstRun = true;
		if(mMultiView.getCurrentViewMode() == 1)
			mVideoBitmap = Bitmap.createBitmap(mMultiView.phoneInfo.multiViewWidth, mMultiView.phoneInfo.multiViewHeight, Bitmap.Config.RGB_565);		
		else 
			mVideoBitmap = Bitmap.createBitmap(mMultiView.phoneInfo.singleViewWidth, mMultiView.phoneInfo.singleViewHeight, Bitmap.Config.RGB_565);
		
		Log.d(TAG, "mMultiView.deviceInfo.codec = " + mMultiView.deviceInfo.codec);
		// Registers the bitmap with the native side for this view number and codec; decodeFrame
		// later reads each decoded picture from mVideoBitmap.
		nativeInitVideo(mVideoBitmap, mPlayScreen.viewNum, mMultiView.deviceInfo.codec);

		start();
	}
	
	/**
	 * Makes the loop skip P-frames again until the next I-frame or MJ frame arrives.
	 */
	public void restartSeq() {
		firstRun = true;
	}
	
	/**
	 * Message 1 tells the handler that currentBitmap and its related PlayScreen fields have just
	 * been updated; the message carries no object.
	 */
	private void processBitmapEntity() throws IOException {		
		    mHandler.sendMessage(Message.obtain(mHandler, 1, null));
	}
	
	
	/**
	 * Message 0 signals a failed decode, and PlayScreen is left unchanged.
	 */
	private void processNullEntity() throws IOException {		
	    mHandler.sendMessage(Message.obtain(mHandler, 0, null));
	}
	
	public void run() {
		mRun = true;
		// Only mRun ends the loop; an interrupt merely cuts one 50 ms sleep short.
		while(mRun) {
			if (mPause) {
				try {
					 Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// When no frame is available, the loop polls again after 50 ms.
			if(!mPlayScreen.bufferInOut(0, mDataBuf)) {
				try {
					 Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// Pause is checked again after fetching, so a frame fetched while the decoder is
			// pausing gets dropped.
			if (mPause) {
				try {
					 Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// While firstRun is set, only an I-frame or an MJ frame is decoded and clears the
			// flag. For example, the sequence P, P, I, P drops the first two frames and then
			// decodes the I-frame and the P-frame after it.
			if(firstRun) {
				if (mDataBuf.type == IFRAME) {
					decodeFrame();
					firstRun = false;
				}
				if (mDataBuf.type == MJFRAME) {
					decodeFrame();
					firstRun = false;
					continue;
				}
			}
			else {
				// After the first frame, every frame type goes through decodeFrame.
				if (mDataBuf.type == MJFRAME) {
					decodeFrame();
				}
				else decodeFrame();
			}
				
		}
		nativeDestroyVideo(mPlayScreen.viewNum);
	}
		
	/**
	 * Copies raw pixels from the shared static buffer straight into currentBitmap, with no native
	 * decode, and then notifies the handler.
	 */
	void decodeMJFrame() {
		synchronized(this) {
			Log.d(TAG, "decodeFrame");
			int size = 0;
			
			if (mMultiView.deviceInfo.isDVR()) {
				size = mDataBuf.size - mDataBuf.title_len;
			}
			else size = mDataBuf.size;		
			
			if (mPause) {
				try {
					 Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (mPause) {
					try {
						 Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					synchronized(this) {
						try {
							mPlayScreen.currentBitmap.copyPixelsFromBuffer(buffer);
							mPlayScreen.currentTime = mDataBuf.time;
							mPlayScreen.currentTimeZone = mDataBuf.timezone;
							mPlayScreen.viewChannel = mDataBuf.channel;
							if (mPause) {
								try {
									 Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								processBitmapEntity();
							}
						} catch(java.lang.OutOfMemoryError err) {
							err.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holds this object's lock for the whole decode, so stopDecoder cannot recycle mVideoBitmap in
	 * the middle of a decode or a copy.
	 */
	void decodeFrame() {
		synchronized(this) {
			int retLength = -1;
			int size = 0;
			
			// For DVR devices the title bytes are left out: for example, size 1000 with title_len
			// 40 passes 960 bytes to the decoder.
			if (mMultiView.deviceInfo.isDVR()) {
				size = mDataBuf.size - mDataBuf.title_len;
			}
			else size = mDataBuf.size;
			
			// Once paused or stopped, nothing is decoded for this frame, and the method sleeps 50
			// ms instead.
			if (mPause || !mRun) {
				try {
					 Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				synchronized(this) {
					// The view number selects one of four native entry points; any other value
					// leaves retLength at -1, so the handler receives message 0.
					switch (mPlayScreen.viewNum) {
					case 0:
						retLength = nativeDecodeVideo(mDataBuf.videoBuf, size, mPlayScreen.viewNum);
						break;
					case 1:
						retLength = nativeDecodeVideo1(mDataBuf.videoBuf, size, mPlayScreen.viewNum);
						break;
					case 2:
						retLength = nativeDecodeVideo2(mDataBuf.videoBuf, size, mPlayScreen.viewNum);
						break;
					case 3:
						retLength = nativeDecodeVideo3(mDataBuf.videoBuf, size, mPlayScreen.viewNum);
						break;
					}
				}
				if (mPause) {
					try {
						 Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					synchronized(this) {
						if (retLength > 0) {
							try {
								// Gives the UI its own mutable copy, so mVideoBitmap can be reused
								// for the next decode; running out of memory here is caught and
								// the frame is skipped.
								mPlayScreen.currentBitmap = mVideoBitmap.copy(mVideoBitmap.getConfig(), true);
								mPlayScreen.currentTime = mDataBuf.time;
								mPlayScreen.currentTimeZone = mDataBuf.timezone;
								mPlayScreen.viewChannel = mDataBuf.channel;
								
								// check if the DVR is enable for title
								if(mMultiView.deviceInfo.isDVR() && mDataBuf.title_len > 0) {
									mPlayScreen.currentTitle = mDataBuf.title;
								}
								// check the camera type for saving the camera title
								if(!mMultiView.deviceInfo.isDVR()) {
									// Non-DVR models up to 7 take their title from the frame's
									// tag; higher models use the device's tempCameraTitle.
									if(mMultiView.deviceInfo.model <= 7) {
										mPlayScreen.currentTitle = mDataBuf.tag;
										Log.d(TAG, "mPlayScreen.currentTitle = " + mPlayScreen.currentTitle);
									}
									else {
										mPlayScreen.currentTitle = mMultiView.deviceInfo.tempCameraTitle;
										Log.d(TAG, "mPlayScreen.currentTitle = " + mPlayScreen.currentTitle);
									}									
								}									

								if (mPause) {
									try {
										 Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									processBitmapEntity();
								}
						
							} catch(java.lang.OutOfMemoryError err) {
								err.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}						
						}
						else {
							// A result of zero or less means no picture was produced.
							Log.d(TAG, "DecodeVideo return errorCode:" + retLength);
							try {
								processNullEntity();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	// Native method used
	private native int nativeDecodeVideo(byte[] videoBuf, int size, int viewNumber);
	private native int nativeDecodeVideo1(byte[] videoBuf, int size, int viewNumber);
	private native int nativeDecodeVideo2(byte[] videoBuf, int size, int viewNumber);
	private native int nativeDecodeVideo3(byte[] videoBuf, int size, int viewNumber);
	private native int nativeInitVideo(Object object, int viewNumber, int codec);
	private native int nativeDestroyVideo(int viewNumber);
	
}
