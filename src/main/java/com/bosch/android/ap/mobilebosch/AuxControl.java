/*
 * Collects an auxiliary number from the user and hands it back to the calling activity as a
 * result. Both buttons share the PTZAuxAction listener, which picks AUX_ON or AUX_OFF from the
 * clicked button's id and returns it with the typed text under "action" and "value". Pressing back
 * returns AUX_OFF with "0" instead.
 */
package com.bosch.android.ap.mobilebosch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class AuxControl extends Activity {
	public static final int AUX_ON = 0;
	public static final int AUX_OFF = 1;
	
	private EditText		aux_num;
	private Button			btn_auxon;
	private Button			btn_auxoff;

	public View.OnClickListener PTZAuxAction = new View.OnClickListener() {
		public void onClick(View v) {
			// Stays -1 only if the clicked view is neither button.
			int action = -1;
			String strNum = aux_num.getText().toString();
			// An empty field sends no result and keeps the activity open.
			if (strNum.length() == 0) {
				return;
			}

			switch (v.getId()) {
			case R.id.btn_auxon:
				action = AUX_ON;
				break;
			case R.id.btn_auxoff:
				action = AUX_OFF;
				break;
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("action", action);
			// The text is passed on as typed, not parsed into a number.
			bundle.putString("value", strNum);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptz_aux_control);

		// findView needs the layout set above, and setView needs the fields that findView fills.
		findView();
		setView();

		// always show soft input
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("action", AUX_OFF);
		bundle.putString("value", "0");
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	private void findView() {
		aux_num		= (EditText) findViewById(R.id.aux_num);
		btn_auxon	= (Button) findViewById(R.id.btn_auxon);
		btn_auxoff	= (Button) findViewById(R.id.btn_auxoff);
	}

	private void setView() {
		aux_num.requestFocus();

		btn_auxon.setOnClickListener(PTZAuxAction);
		btn_auxoff.setOnClickListener(PTZAuxAction);
	}
}
