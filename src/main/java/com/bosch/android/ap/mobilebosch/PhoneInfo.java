/*
 * Measures the display to size single-view and multi-view video tiles at a 704:480 width-to-height
 * ratio, and keeps the screen bright with a wake lock taken at construction. calculateDispSize
 * reads the orientation field, which here is set only in the constructor. The wake lock and
 * PowerManager are static and shared by every instance, while the held flag belongs to each
 * instance.
 */
package com.bosch.android.ap.mobilebosch;

import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.util.Log;

public class PhoneInfo
{	
	//WakeLock
	private  static PowerManager.WakeLock mWakeLock = null;
	private  static PowerManager mPowerManager = null;
	private MultiView mMultiView = null;
	private boolean isWakeLock = false;
	
	//Display  
	public int dispWidth = 0;
	public int dispHeight = 0;
	public int multiViewWidth = 0;
	public int multiViewHeight =0;
	public int singleViewHeight = 0;
	public int singleViewWidth =  0;
	
	public int orientation = 0;
	
	public PhoneInfo(MultiView _multiView)
	{
		mMultiView = _multiView;
		orientation =mMultiView.getResources().getConfiguration().orientation;
		// get Phone Information 
		calculateDispSize();
		wakeLock();
	}
	
	public void wakeLock()
	{
		if (mPowerManager == null)
			mPowerManager = (PowerManager)mMultiView.getSystemService(Context.POWER_SERVICE);
		if (mWakeLock == null)
			mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");
		if (!isWakeLock)
		{
			isWakeLock = true; 
			mWakeLock.acquire();
		}
	}
	
	public void wakeUnlock()
	{
		if (isWakeLock)
		{
			mWakeLock.release();
			isWakeLock = false;
			// Clearing the shared lock makes the next wakeLock call create a new one.
			mWakeLock = null;
		}
	}
	
	public void calculateDispSize()
	{
		dispWidth = mMultiView.getWindowManager().getDefaultDisplay().getWidth();
		dispHeight = mMultiView.getWindowManager().getDefaultDisplay().getHeight();
		
		// Landscape fits the height and portrait fits the width, and a multi tile is half the full
		// one. Example: a portrait width of 480 gives a single tile of 480x327 and a multi tile of
		// 240x163 after integer division. A landscape height of 480 gives 704x480 and 352x240.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			singleViewHeight = dispHeight;
			multiViewHeight = Math.abs(dispHeight/2);
			singleViewWidth = Math.abs(singleViewHeight*704/480);
			multiViewWidth = Math.abs(multiViewHeight*704/480);
		}
		else
		{
			singleViewWidth = dispWidth;
			multiViewWidth = Math.abs(dispWidth/2);
			singleViewHeight = Math.abs(singleViewWidth*480/704);
			multiViewHeight = Math.abs(multiViewWidth*480/704);
		}
		
		Log.d("plusMultiView","multiViewWidth = " + multiViewWidth);
		Log.d("plusMultiView","singleViewWidth = " + singleViewWidth);
	}
	
}
