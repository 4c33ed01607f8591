/*
 * Lets the user pick a playback start time and shows the recorded range beside the pickers. The
 * caller passes diskStartTime and diskEndTime as long extras, which are only displayed. The chosen
 * date and time go back as the long extra startTime with RESULT_OK. The cancel button and the back
 * key both finish with RESULT_CANCELED.
 */
package com.bosch.android.ap.mobilebosch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

public class PlaybackSet extends Activity
{
	//Disk Start Time
	private TextView mDiskStartTimeTxtView = null;
			
	//Disk End Time
	private TextView mDiskEndTimeTxtView = null;
		
	//layouts
	private TableLayout playSetView =null;
	private ViewGroup playView = null;
	
	//button
	private Button cancelBtn = null;
	private Button playbackBtn = null;
	
	//playback start date and time
	private DatePicker mDatePicker = null;
	private TimePicker mTimePicker = null;
	
	private long diskStartTime = 0;
	private long diskEndTime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_set);
		Bundle extras = getIntent().getExtras();
		// Without extras, both times stay 0 and are still shown through the same formatter.
		if (extras != null)
		{
			diskStartTime = extras.getLong("diskStartTime");
			diskEndTime = extras.getLong("diskEndTime");
		}
		findView();
		setupView();
	}
	
	@Override
    public void onBackPressed() 
	{
		// Setting the result before super.onBackPressed makes the back key report a cancel, just
		// like the cancel button.
		setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
	
	private void findView()
	{
		mDiskStartTimeTxtView = (TextView)findViewById(R.id.disk_start_time_txt);
		mDiskEndTimeTxtView = (TextView)findViewById(R.id.disk_end_time_txt);
		mDatePicker = (DatePicker)findViewById(R.id.date_picker);
		mTimePicker = (TimePicker)findViewById(R.id.time_picker);
		cancelBtn	= (Button)findViewById(R.id.cancel_palyback);
		playbackBtn = (Button)findViewById(R.id.set_palyback);
	}
	
	private void setupView()
	{
		mDiskStartTimeTxtView.setText(DeviceInfo.systemTimeSecToString(diskStartTime));
		mDiskEndTimeTxtView.setText(DeviceInfo.systemTimeSecToString(diskEndTime));
		playbackBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// DatePicker months are zero-based and are passed unchanged, so
				// componentTimeToTimestamp receives 0 for January. No seconds value is passed.
				long utime = DeviceInfo.componentTimeToTimestamp(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putLong("startTime", utime);
				intent.putExtras(bundle);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
