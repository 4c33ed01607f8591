/*
 * Sends message code 1 to a Handler again and again from a background thread, every 10000 ms
 * unless another delay is given. timerStart launches the loop and timerStop ends it.
 */
package com.bosch.android.ap.mobilebosch;

import android.os.Handler;
import android.util.Log;

public class ExecuteTimer extends Thread implements Runnable {
	private Handler mHandler;
	private volatile boolean stop = false;
	private long delay = 10000;
	private static final String TAG = "ExcuteTimer";
	
	public ExecuteTimer(Handler _handler){
		mHandler = _handler;
	}
	
	public ExecuteTimer(Handler _handler, long _delay){
		this(_handler);
		delay = _delay;
	}
	
	public void timerStop(){
		stop = true;
	}
	
	public void timerStart(){
		stop = false;
		new Thread(this).start();
	}
	
	// send a tick message to the handler every delay milliseconds until stopped
	public void run(){
		// stop is volatile so a timerStop call from another thread is seen here, after the current
		// sleep ends; an interrupt only cuts one sleep short.
		while(!(stop)){
			mHandler.sendEmptyMessage(1);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
		}
	}
}
