package com.bosch.android.ap.mobilebosch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlarel.android.decoder.AudioDecoder;
import com.dorlarel.android.decoder.VideoDecoder;
import com.dorlarel.android.net.StreamParser;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

/** Opens a device's live view as a user does, and stops it and its threads afterwards. */
public abstract class LiveViewBase {
	protected ActivityController<MultiView> controller;
	protected StandIn device;

	@After
	public void close() throws Exception {
		if (controller != null)
			controller.pause().stop().destroy();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof VideoDecoder || t instanceof AudioDecoder || t instanceof StreamParser)
				t.join(5000);
		if (device != null)
			device.stop();
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			pause(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Real time for the app's threads (SystemClock.sleep only moves Robolectric's clock). */
	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Saves the device, clicks its row in its list and starts the live view the list asks for. */
	protected MultiView open(Class<? extends DeviceList> list, String password, int port, int protocol, int model) {
		DeviceListTest.addDevice("Site", "127.0.0.1", port, protocol, model, 0, password);
		DeviceList l = Robolectric.buildActivity(list).setup().get();
		ListView lv = l.findViewById(R.id.dev_list);
		shadowOf(lv).performItemClick(0);
		Intent intent = shadowOf(l).getNextStartedActivity();
		controller = Robolectric.buildActivity(MultiView.class, intent).setup();
		return controller.get();
	}

	/** Opens the options menu as the screen shows it and picks the item, which must be there. */
	static void choose(MultiView mv, int itemId) {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(mv);
		mv.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(itemId) != null && menu.findItem(itemId).isVisible());
		assertTrue(shadowOf(mv).clickMenuItem(itemId));
	}

	/** Clicks a control the screen shows. */
	static void press(MultiView mv, int id) {
		assertTrue(mv.findViewById(id).isShown());
		mv.findViewById(id).performClick();
	}

	static String text(MultiView mv, int id) {
		return ((TextView) mv.findViewById(id)).getText().toString();
	}

	protected void waitForLine(String prefix) {
		waitFor(() -> device.lines.stream().anyMatch(l -> l.startsWith(prefix)));
	}

	static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	/** A pixel of the picture away from the text the device writes in its top left corner. */
	static int centre(android.graphics.Bitmap b) {
		return b.getPixel(b.getWidth() * 3 / 4, b.getHeight() * 3 / 4) & 0xFFFFFF;
	}

	static boolean near(int expected, int actual) {
		for (int shift : new int[] { 16, 8, 0 })
			if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 30)
				return false;
		return true;
	}

	static void assertColour(int expected, int actual) {
		assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), near(expected, actual));
	}
}
