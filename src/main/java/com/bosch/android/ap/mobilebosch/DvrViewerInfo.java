/*
 * Shows a fixed screen inflated from the dvr_viewer_info layout and adds no other behaviour of its
 * own.
 */
package com.bosch.android.ap.mobilebosch;

import android.app.Activity;
import android.os.Bundle;

public class DvrViewerInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvr_viewer_info);
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
