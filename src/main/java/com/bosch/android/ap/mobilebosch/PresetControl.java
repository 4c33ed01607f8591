/*
 * Asks for a preset number and returns it to the caller with the chosen action, go, set or clear,
 * as the int extra action and the string extra value. Focus goes to the number field, and the soft
 * keyboard is asked to show whenever the window takes focus.
 */
package com.bosch.android.ap.mobilebosch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class PresetControl extends Activity
{
	public static final int PRESET_GO = 0, PRESET_SET = 1, PRESET_CLEAR = 2;
	private EditText preset_num;
	private Button btn_go, btn_set,btn_clear;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptz_preset_control);
		findView();
		setView();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Back does not cancel: the caller gets RESULT_OK with action PRESET_SET and value "0", the
	 * same extras that typing 0 and pressing set would give.
	 */
	public void onBackPressed()
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("action", PRESET_SET);
		bundle.putString("value", "0");
		intent.putExtras(bundle);
		setResult(RESULT_OK,intent);
		super.onBackPressed();
	}
	
	private void findView()
	{
		preset_num = (EditText)findViewById(R.id.preset_num);
		btn_go = (Button)findViewById(R.id.btn_go);
		btn_set = (Button)findViewById(R.id.btn_set);
		btn_clear = (Button)findViewById(R.id.btn_clear);
	}
	
	private void setView()
	{
		preset_num.requestFocus();
		btn_go.setOnClickListener(PTZPresetAction);
		btn_set.setOnClickListener(PTZPresetAction);
		btn_clear.setOnClickListener(PTZPresetAction);
	}
	
	public View.OnClickListener PTZPresetAction = new View.OnClickListener()
	{
		
		public void onClick(View v)
		{
			String strNum = preset_num.getText().toString();
			// An empty field ignores the click, so no result is set and the activity stays open.
			// The text is returned as typed, without being parsed as a number.
			if ( strNum.length() == 0)
				return;
			// Stays -1 only for an unknown id; each of the three registered buttons matches a
			// case.
			int action = -1;
			switch(v.getId())
			{
				case R.id.btn_go:
					action = PRESET_GO;
					break;
				case R.id.btn_set:
					action = PRESET_SET;
					break;
				case R.id.btn_clear:
					action = PRESET_CLEAR;
					break;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("action", action);
			bundle.putString("value", strNum);
			intent.putExtras(bundle);
			setResult(RESULT_OK,intent);
			finish();
		}
	};
}
