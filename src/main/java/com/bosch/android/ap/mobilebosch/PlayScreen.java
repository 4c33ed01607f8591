/*
 * Holds one video tile's decoded picture, title and time for a channel, feeds frames to its own
 * VideoDecoder and paints results into the views given by setViewItem. A feeder calls bufferInOut
 * with action 1 to fill a one-slot buffer, and a call with any other action takes the frame back
 * out. Decoder messages arrive through DecoderHandler on the thread that created this screen, and
 * each drawn frame is copied to the first four tiles showing the same channel.
 */
package com.bosch.android.ap.mobilebosch;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlarel.android.decoder.VideoDecoder;
import com.dorlarel.android.net.StreamFrameData;

import java.util.concurrent.atomic.AtomicInteger;

public class PlayScreen
{
	private static final String TAG="plusPlayScreen";
	public static final int VIDEO_BUF_SIZE = 12;
	public ImageView viewScreen;
	public TextView viewTitle;
	public TextView viewTime;
	public int viewNum = -1;
	private ChannelManager mChannelManager = null;
	private volatile boolean isPause = false;
	private MultiView mMultiView =null;
	
	protected StreamFrameData frameBuf = new StreamFrameData();
	public int curChannel = -1;
	public Bitmap currentBitmap = null;
	public String currentTitle = null;
	public long currentTime = 0;
	public int currentTimeZone = 0;
	
	/**
	 * Holds 0 or 1, where 1 means frameBuf has a frame not yet taken. It is atomic so the feeding
	 * and taking threads see each other's updates.
	 */
	private AtomicInteger bufferCount = new AtomicInteger(0);
	
	public boolean isActive = false;
	public int viewChannel = -1;
	
	private VideoDecoder mVideoDecoder = null;
	
	public PlayScreen(int _viewNumber, ChannelManager mChannelManager)
	{
		viewNum = _viewNumber;
		curChannel = viewNum;
		this.mChannelManager = mChannelManager;
		mMultiView  = mChannelManager.getMultiView();
		mVideoDecoder = new VideoDecoder(DecoderHandler,this);
	}
	
	public MultiView getMultiView()
	{
		return mChannelManager.getMultiView();
	}
	
	public void startChannel()
	{
		isActive = true;
	}
	
	public void pauseChannel()
	{
		isPause = true;
		if (mVideoDecoder != null)
			mVideoDecoder.pauseDecoder();
	}
	
	public void resumeChannel()
	{
		Log.d(TAG, "Received ResumeChannel");
		isPause = false;
		if (mVideoDecoder != null)
			mVideoDecoder.resumeDecoder();
	}
	
	public void stopChannel()
	{
		if (mVideoDecoder != null)
		{
			if (currentBitmap != null && !currentBitmap.isRecycled())
				currentBitmap.recycle();
			mVideoDecoder.stopDecoder();
		}
	}

	Handler DecoderHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 0:
				Log.d(TAG,"Decoder Error");
				break;
			// The loop scans the first four entries of playScreen, this one included, and
			// copyContent gives each matching tile its own copy of this bitmap.
			case 1:
				// draw the decoded frame and mirror it to every screen showing the same channel
				synchronized (currentBitmap)
				{
				drawCurrentScreen();
				for (int i = 0; i < 4; i++ )
					if (mChannelManager.playScreen[i].curChannel == curChannel)
						mChannelManager.playScreen[i].copyContent(PlayScreen.this);
				}
			}
		}
	};
	
	/**
	 * Action 1 waits in 10 ms sleeps while the slot is full and the screen is not paused. It then
	 * copies the frame in and starts the decoder if it is idle. While paused, the frame is dropped
	 * but true is still returned. Any other action returns false on an empty slot; otherwise it
	 * copies the frame out and clears the slot.
	 */
	public boolean bufferInOut(int action, StreamFrameData inOut)
	{
		//fill in data and set flag
		if (action == 1)
		{
			while (bufferCount.get() > 0 && !isPause)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// A stopping stream interrupts its feeder: the frame is dropped and the
					// interrupt kept for the feeder's own loop.
					Thread.currentThread().interrupt();
					return false;
				}
			}
			if (!isPause)
			{
				StreamFrameData.FrameCopy(inOut, frameBuf);
				bufferCount.set(1);
				if (!mVideoDecoder.isRun())
					mVideoDecoder.startDecoder();
			}
		}
		else // get data and reset flag
		{
			if (bufferCount.get() <= 0)
				return false;
			StreamFrameData.FrameCopy(frameBuf, inOut);
			bufferCount.set(0);
		}
		return true;
	}
	
	public void setViewItem(ImageView vs, TextView vt, TextView ttime)
	{
		viewScreen = vs;
		viewTitle = vt;
		viewTime = ttime;
	}
	
	public ChannelManager getChannelManager()
	{
		return mChannelManager;
	}
	
	public void setCurrentScreen(Bitmap _bmp, String _title, long _time)
	{
		currentBitmap = _bmp;
		currentTitle = _title;
		currentTime = _time;
	}
	
	public void drawCurrentScreen()
	{
		if ((currentBitmap != null) && (viewScreen != null))
			viewScreen.setImageBitmap(currentBitmap);
		// Title and time refresh only for a nonzero time, which also hides the progress bar.
		// Example: live, curChannel 0, audio on for this tile and title "A" give "Live CH[1][Audio
		// On]", a new line, then "A". In playback at speed 2 the title starts "Playback
		// [2X]CH[1]".
		if ((currentTime != 0) && (viewTime != null) )
		{
			mMultiView.hideProgressBar();
			viewTime.setText(DeviceInfo.systemTimeSecToString(currentTime));
			String finalTitle;
			if (mChannelManager.isPlayback)
				finalTitle = "Playback [" + mChannelManager.getSpeed() + "X]";
			else
				finalTitle = "Live ";
			finalTitle += "CH[" + (curChannel +1 ) + "]";
			if (mChannelManager.isAudio && mChannelManager.activeScreen == viewNum)
				finalTitle += "[Audio On]";
			finalTitle += "\n";
			if (currentTitle != null)
				finalTitle += currentTitle;
			if ((viewTitle != null) && (finalTitle != null))
				viewTitle.setText(finalTitle);
		}
	}

	public void copyContent(PlayScreen _ps)
	{
		currentBitmap = _ps.currentBitmap.copy(_ps.currentBitmap.getConfig(), true);
		currentTime = _ps.currentTime;
		currentTitle = _ps.currentTitle;
		drawCurrentScreen();
	}
	
	/**
	 * With a running decoder, all channels pause, the decode sequence restarts and the slot is
	 * emptied, so a frame queued for the old channel is not decoded. channelUpdate and
	 * resumeChannels run in either case.
	 */
	public void changeChannel(int _newChannel)
	{
		curChannel = _newChannel;
		if (mVideoDecoder.isRun())
		{
			mChannelManager.pauseChannels();
			mVideoDecoder.restartSeq();
			bufferCount.set(0);
		}
		mChannelManager.channelUpdate();
		mChannelManager.resumeChannels();
	}
}
