/*
 * Prints what a user would see at start-up by driving MainMenu, then DVRList, then CameraList
 * under Robolectric. Any release note MainMenu shows is printed. A DVR list is printed only when
 * MainMenu started the next activity, and that activity is built from MainMenu's own intent.
 */
package com.bosch.android.ap.mobilebosch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric: runs the launcher activities and prints what a user sees.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Activity main = Robolectric.buildActivity(MainMenu.class).setup().get();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		if (note != null)
			System.out.println("Release note: " + shadowOf(note).getMessage());
		// When a release note is waiting, MainMenu starts nothing, so next is null and the DVR
		// list is skipped.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null)
			show("DVR list", Robolectric.buildActivity(DVRList.class, next).setup().get());
		show("IP camera list", Robolectric.buildActivity(CameraList.class).setup().get());
	}

	private static void show(String title, Activity list) {
		ListView lv = list.findViewById(R.id.dev_list);
		System.out.println("== " + title + " ==");
		// An empty adapter prints the list's empty-state text instead of rows.
		if (lv.getAdapter().getCount() == 0)
			System.out.println(((TextView) list.findViewById(R.id.empty_list)).getText());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			android.view.View row = lv.getAdapter().getView(i, null, lv);
			// Each row prints as name | model | address, using the text helper from
			// DeviceListTest.
			System.out.println(DeviceListTest.text(row, R.id.textview_name) + " | " + DeviceListTest.text(row, R.id.textview_model) + " | " + DeviceListTest.text(row, R.id.textview_info));
		}
	}
}
