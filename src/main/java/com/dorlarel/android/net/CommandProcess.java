/*
 * Defines PTZ, playback and audio action codes and public command entry points, which here only
 * log that they are not implemented. execute queues a request on a single background worker. The
 * queued runnable stores the task code and value in fields and then calls run() directly on that
 * worker, so an overriding run() sees task and ptzValue for one request at a time. Although the
 * class extends Thread, run() is reached here through the executor, not through start().
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.util.Log;

import com.bosch.android.ap.mobilebosch.ChannelManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandProcess extends Thread {
	private static final String TAG = "CommandProcess";
	protected ChannelManager chMgr = null;
	protected Handler mHandler = null;
	/**
	 * PTZ codes use 10 to 29 and 36 to 37 and playback codes use 30 to 35, so the two sets never
	 * overlap.
	 */
	public static final int PTZ_STOP = 10;
	public static final int PTZ_UP = 11;
	public static final int PTZ_DOWN = 12;
	public static final int PTZ_LEFT = 13;
	public static final int PTZ_RIGHT = 14;
	public static final int PTZ_ZOOMIN = 15;
	public static final int PTZ_ZOOMOUT = 16;
	public static final int PTZ_FOCUSNEAR = 17;
	public static final int PTZ_FOCUSFAR = 18;
	public static final int PTZ_IRISOPEN = 19;
	public static final int PTZ_IRISCLOSE = 20;
	public static final int PTZ_AUTOPANRUN = 21;
	public static final int PTZ_AUTOPANSTOP = 22;
	public static final int PTZ_PATTERN = 23;
	public static final int PTZ_TOUR = 24;
	public static final int PTZ_OSDOPEN = 25;
	public static final int PTZ_PRESET_GO = 26;
	public static final int PTZ_PRESET_SET = 27;
	public static final int PTZ_PRESET_CLEAR = 28;
	public static final int PTZ_OSDCLOSE = 29;
	public static final int PTZ_AUX_ON = 36;
	public static final int PTZ_AUX_OFF = 37;
	public static final int PLAYBACK_PLAY = 30;
	public static final int PLAYBACK_BACKWARD = 31;
	public static final int PLAYBACK_PREVIOUS = 32;
	public static final int PLAYBACK_FORWARD = 33;
	public static final int PLAYBACK_NEXT = 34;
	public static final int PLAYBACK_PAUSE = 35;
	/**
	 * These protected codes reuse 0 to 3, and AUDIO_ON and AUDIO_OFF share values with ERROR and
	 * INFO.
	 */
	protected static final int AUDIO_ON = 0;
	protected static final int AUDIO_OFF = 1;
	protected static final int CHANNEL_UPDATE = 2;
	protected static final int AUDIO_CHANNEL_UPDATE = 3;
	public static final int ERROR = 0;
	public static final int INFO = 1;

	
	/**
	 * Both references are stored as given, with no null check.
	 */
	public CommandProcess(Handler _handler, ChannelManager _chMgr) {
		mHandler = _handler;
		chMgr = _chMgr;
	}

	/**
	 * Written only by the queued runnable just before run(), on the same worker thread that reads
	 * them.
	 */
	protected int task;
	protected int ptzValue;
	/** One worker thread, which ends when idle, runs the requests in turn. */
	private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Queues run() for this task and value on the worker, after the requests made before it, so
	 * no later request changes the task, value or command bytes of one still to run.
	 */
	protected void execute(final int _task, final int _value) {
		worker.execute(new Runnable() {
			public void run() {
				task = _task;
				ptzValue = _value;
				CommandProcess.this.run();
			}
		});
	}

	public void setAudio(boolean _switch) {
		Log.d(TAG, "setAudio Not implemented");
	}
	
	public void channelUpdate() {
		Log.d(TAG, "channelUpdate Not implemented");
	}

	public void audioChannelUpdate(){
		Log.d(TAG, "audioChannelUpdate Not implemented");	
	}
	
	public void ptzControl(int _action) {
		Log.d(TAG, "ptzControl Not implemented");
	}
	
	public void ptzControl(int _action, int _value) {
		// The value is dropped; only the action reaches the one-argument overload.
		ptzControl(_action);
	}

	/**
	 * Each call queues run() for the action on the worker.
	 */
	public void playback(final int _action) {
		// Passes the ptzValue current at queue time, so a playback request repeats the last stored
		// value rather than taking one of its own.
		execute(_action, ptzValue);
	}
	
	/**
	 * Empty here; execute calls it once for each queued request, with task and ptzValue already
	 * set.
	 */
	public void run() {
	}
}
