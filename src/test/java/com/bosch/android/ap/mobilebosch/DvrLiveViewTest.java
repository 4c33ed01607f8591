/*
 * Live-view tests for a DVR, run against a DvrStandIn with four channels that accepts user admin
 * and PASSWORD. Each test opens the first DVR from DVRList and waits for channel 1's picture. It
 * then drives the mode bar, the menu, the channel and PTZ panels, playback and touch. Results are
 * checked on the screen and in the lines the DVR records. Dialog-style activities such as
 * PresetControl, AuxControl and PlaybackSet run as separately built activities, and their results
 * are handed back to MultiView by hand.
 */
package com.bosch.android.ap.mobilebosch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.DvrStandIn;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DvrLiveViewTest extends LiveViewBase {
	/** Not plain ASCII, so its bytes outnumber its characters. */
	private static final String PASSWORD = "p\u00e4ss";
	private DvrStandIn dvr;

	@Before
	public void startDvr() throws Exception {
		// Four channels, so channel buttons 1 to 4 are enabled and 5 is not.
		device = dvr = new DvrStandIn(0, "admin", PASSWORD, 4);
		dvr.start();
	}

	private MultiView openDvr() {
		// Protocol 0 and model 0, the values a DVR row uses in DeviceListTest.
		MultiView mv = open(DVRList.class, PASSWORD, dvr.port(), 0, 0);
		waitForPicture(mv, 0, 0);
		return mv;
	}

	/** Waits until a view shows the channel's picture and title. */
	private static void waitForPicture(MultiView mv, int view, int channel) {
		PlayScreen ps = mv.channelManager.playScreen[view];
		// The wait checks that the screen is on the channel, that the title names it, and that the
		// centre colour matches it. The title uses one-based channel numbers, so channel index 2
		// shows as CH[3].
		waitFor(() -> ps.curChannel == channel && ps.viewTitle != null && ps.viewTitle.getText().toString().contains("CH[" + (channel + 1) + "]")
				&& ps.currentBitmap != null && near(StandIn.colour(channel), centre(ps.currentBitmap)));
	}

	@Test
	public void openShowsLiveChannelOne() {
		MultiView mv = openDvr();
		assertTrue(text(mv, R.id.img_view_single_title).startsWith("Live CH[1]\nCAM 1"));
		// The time line has the form yyyy-MM-dd HH:mm:ss.
		assertTrue(text(mv, R.id.img_view_single_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.INVISIBLE, mv.findViewById(R.id.main_progressbar).getVisibility());
		assertEquals(" Site", text(mv, R.id.title_left_text));
		// The install value of 15 comes from the DVR's login reply.
		assertEquals(15, mv.deviceInfo.install);
		// The device recorded an accepted login.
		assertTrue(dvr.lines.contains("login accepted"));
	}

	@Test
	public void wrongPasswordOrUnreachablePortEndsInErrorDialog() throws Exception {
		MultiView mv = open(DVRList.class, "wrong", dvr.port(), 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// A DVR refusing the password gives a dialog about user name and password, unlike the
		// camera tests' address dialog.
		assertEquals("Please verify UserName and Password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Confirming the error dialog finishes MultiView.
		assertTrue(mv.isFinishing());
		close();
		ShadowAlertDialog.reset();

		// The port is taken before stop, so it is the one just closed and a connection to it is
		// refused.
		int closed = dvr.port();
		dvr.stop();
		device = null;
		// Model 1 this time; the dialog title only needs to start with Please verify.
		open(DVRList.class, "1234", closed, 0, 1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Please verify"));
	}

	@Test
	public void quadViewShowsFourChannelsAndTouchSelects() {
		MultiView mv = openDvr();
		press(mv, R.id.multi_mode_selection);
		for (int v = 0; v < 4; v++)
			waitForPicture(mv, v, v);
		assertEquals(View.VISIBLE, mv.findViewById(R.id.multi_view).getVisibility());
		// A touch on a quad cell makes it the active screen.
		touch(mv.imgView[2], MotionEvent.ACTION_DOWN);
		assertEquals(2, mv.channelManager.activeScreen);
		assertEquals(Color.WHITE, ((ColorDrawable) mv.imgView[2].getBackground()).getColor());
		assertTrue("the white background frames the picture", mv.imgView[2].getPaddingLeft() > 0);
		press(mv, R.id.single_mode_selection);
		// Back in single mode, the active screen index 2 is the one that shows, still on channel
		// index 2.
		waitForPicture(mv, 2, 2);
		assertEquals(View.VISIBLE, mv.findViewById(R.id.single_view).getVisibility());
	}

	@Test
	public void channelPanelChangesChannelsAndPages() {
		MultiView mv = openDvr();
		choose(mv, R.id.menu_channel);
		assertEquals(View.VISIBLE, mv.findViewById(R.id.channel_panel).getVisibility());
		assertTrue(mv.findViewById(R.id.btn_ch4).isEnabled());
		assertFalse(mv.findViewById(R.id.btn_ch5).isEnabled());
		mv.findViewById(R.id.btn_ch3).performClick();
		waitForPicture(mv, 0, 2);
		// The pressed channel button stays checked.
		assertTrue(((ToggleButton) mv.findViewById(R.id.btn_ch3)).isChecked());
		mv.findViewById(R.id.btn_next).performClick();
		waitForPicture(mv, 0, 3);
		mv.findViewById(R.id.btn_next).performClick();
		// Next wraps from the last of the four channels back to the first, and previous below
		// wraps back to the last.
		waitForPicture(mv, 0, 0);
		mv.findViewById(R.id.btn_previous).performClick();
		waitForPicture(mv, 0, 3);
		mv.findViewById(R.id.btn_nextpage).performClick();
		// The next page shows btn_ch17 in place of btn_ch1.
		assertEquals(View.VISIBLE, mv.findViewById(R.id.btn_ch17).getVisibility());
		assertEquals(View.INVISIBLE, mv.findViewById(R.id.btn_ch1).getVisibility());
		mv.findViewById(R.id.btn_prepage).performClick();
		assertEquals(View.VISIBLE, mv.findViewById(R.id.btn_ch1).getVisibility());
		// Back closes the channel panel rather than leaving the activity.
		mv.onBackPressed();
		assertEquals(View.INVISIBLE, mv.findViewById(R.id.channel_panel).getVisibility());
	}

	@Test
	public void sequenceFromModeBarStepsAndStops() {
		MultiView mv = openDvr();
		press(mv, R.id.seq_mode_selection);
		// Starting sequence mode moves the single view on from channel index 0 to index 1.
		waitForPicture(mv, 0, 1);
		press(mv, R.id.seq_mode_selection);
		// Waits and runs the main looper, so any step still queued would have run before the
		// channel is checked.
		pause(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, mv.channelManager.playScreen[0].curChannel);
	}

	@Test
	public void snapshotSavesJpegUnderDcim() {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// DCIM must exist first; mkdirs returning true shows it did not exist before the test.
		assertTrue(dir.mkdirs());
		MultiView mv = openDvr();
		choose(mv, R.id.menu_snapshot);
		// The snapshot goes into its own subfolder of DCIM.
		File[] saved = new File(dir, "Bosch DVR Viewer").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(RuntimeEnvironment.getApplication().getString(R.string.msg_save_to)));
	}

	@Test
	public void audioOnPlaysPcmAndOffStops() {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		MultiView mv = openDvr();
		choose(mv, R.id.menu_audio);
		// Waits for more than 2568 bytes of PCM, so audio is playing steadily and not just one
		// first buffer.
		waitFor(() -> pcm.size() > 4 * 642);
		waitFor(() -> text(mv, R.id.img_view_single_title).contains("[Audio On]"));
		choose(mv, R.id.menu_audio);
		// Turning audio off sends the DVR a stream request for camera 1 without audio.
		waitForLine("stream camera=1 audio=0");
		waitFor(() -> !text(mv, R.id.img_view_single_title).contains("[Audio On]"));
		int played = pcm.size();
		pause(600);
		// No PCM is written in the 600 ms after audio is off, so playback has stopped and not just
		// the request been sent.
		assertEquals(played, pcm.size());
	}

	@Test
	public void ptzCommandsReachTheDvr() {
		MultiView mv = openDvr();
		choose(mv, R.id.menu_ptz_func);
		assertEquals(View.VISIBLE, mv.findViewById(R.id.ptz_panel).getVisibility());
		touch(mv.findViewById(R.id.btn_up), MotionEvent.ACTION_DOWN);
		waitForLine("ptz tilt up camera=1");
		// Releasing the button sends a stop.
		touch(mv.findViewById(R.id.btn_up), MotionEvent.ACTION_UP);
		waitForLine("ptz stop");
		// a hold ended by a cancel, as when a parent takes the gesture, stops the move too
		assertTrue(mv.findViewById(R.id.btn_left).isShown());
		touch(mv.findViewById(R.id.btn_left), MotionEvent.ACTION_DOWN);
		waitForLine("ptz pan left");
		touch(mv.findViewById(R.id.btn_left), MotionEvent.ACTION_CANCEL);
		// The cancel must produce a second stop line, so a cancelled hold does not leave the
		// camera moving.
		waitFor(() -> dvr.lines.stream().filter(l -> l.startsWith("ptz stop")).count() == 2);
		mv.findViewById(R.id.btn_autopan).performClick();
		waitForLine("ptz auto_pan run");

		// Each pair holds a PresetControl button and the preset number typed before pressing it.
		int[][] presets = { { R.id.btn_go, 5 }, { R.id.btn_set, 6 }, { R.id.btn_clear, 7 } };
		String[] expected = { "ptz go_preset 5", "ptz set_preset 6", "ptz clear_preset 7" };
		for (int i = 0; i < 3; i++) {
			mv.findViewById(R.id.btn_preset).performClick();
			Intent asked = shadowOf(mv).getNextStartedActivity();
			PresetControl pc = Robolectric.buildActivity(PresetControl.class, asked).setup().get();
			((EditText) pc.findViewById(R.id.preset_num)).setText(String.valueOf(presets[i][1]));
			pc.findViewById(presets[i][0]).performClick();
			// PresetControl's result is handed back under the original request, as Robolectric
			// does not pass it between separately built activities.
			shadowOf(mv).receiveResult(asked, Activity.RESULT_OK, shadowOf(pc).getResultIntent());
			waitForLine(expected[i]);
		}
		for (int id : new int[] { R.id.btn_auxon, R.id.btn_auxoff }) {
			mv.findViewById(R.id.btn_aux).performClick();
			Intent asked = shadowOf(mv).getNextStartedActivity();
			AuxControl ac = Robolectric.buildActivity(AuxControl.class, asked).setup().get();
			((EditText) ac.findViewById(R.id.aux_num)).setText("3");
			ac.findViewById(id).performClick();
			shadowOf(mv).receiveResult(asked, Activity.RESULT_OK, shadowOf(ac).getResultIntent());
		}
		// Both aux results were delivered before these waits, and the DVR must have recorded both.
		waitForLine("ptz aux_on 3");
		waitForLine("ptz aux_off 3");
	}

	@Test
	public void streamReadEndsWhenTheStreamEndsShort() throws Exception {
		// readNByte is private and static, so it is called by reflection with a null receiver.
		java.lang.reflect.Method read = com.dorlarel.android.net.NetUtils.class.getDeclaredMethod("readNByte", byte[].class, int.class, int.class,
				java.io.DataInputStream.class);
		read.setAccessible(true);
		byte[] buf = new byte[10];
		Thread reader = new Thread(() -> {
			try {
				// The stream holds only 3 of the 10 bytes asked for.
				read.invoke(null, buf, 0, 10, new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3 })));
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		reader.start();
		// Runs the read on its own thread with a 2-second join, so a read that never returns fails
		// the test instead of hanging it.
		reader.join(2000);
		assertFalse("the read still waits for bytes that never come", reader.isAlive());
		// The bytes that did arrive were still copied into the buffer.
		assertEquals(3, buf[2]);
	}

	private long frameTime(MultiView mv) {
		return mv.channelManager.playScreen[0].currentTime;
	}

	@Test
	public void playbackFromPlaybackSetAndItsControls() {
		MultiView mv = openDvr();
		choose(mv, R.id.menu_playback);
		Intent asked = shadowOf(mv).getNextStartedActivity();
		PlaybackSet set = Robolectric.buildActivity(PlaybackSet.class, asked).setup().get();
		// PlaybackSet shows the DVR's first recorded time.
		assertEquals(DeviceInfo.systemTimeSecToString(dvr.recordStart), ((android.widget.TextView) set.findViewById(R.id.disk_start_time_txt)).getText().toString());
		// A UTC calendar one day after the first recording supplies the date; the time is set to
		// 10:30.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis((dvr.recordStart + 24 * 3600) * 1000);
		((DatePicker) set.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		((TimePicker) set.findViewById(R.id.time_picker)).setHour(10);
		((TimePicker) set.findViewById(R.id.time_picker)).setMinute(30);
		set.findViewById(R.id.set_palyback).performClick();
		shadowOf(mv).receiveResult(asked, Activity.RESULT_OK, shadowOf(set).getResultIntent());
		// The expected start is built from the same date and time fields, so it matches what
		// PlaybackSet sends.
		long start = DeviceInfo.componentTimeToTimestamp(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 10, 30);
		// A 3-second margin lets the first frame come from a little after the asked-for time.
		waitFor(() -> Math.abs(frameTime(mv) - start) < 3 && text(mv, R.id.img_view_single_title).startsWith("Playback [1X]CH[1]"));
		assertEquals(View.VISIBLE, mv.playbackControl.getVisibility());

		// Play while playing pauses; a second press below resumes at speed 1.
		mv.findViewById(R.id.btnPlay).performClick();
		waitForLine("playback pause");
		mv.findViewById(R.id.btnNext).performClick();
		waitForLine("playback step-forward");
		mv.findViewById(R.id.btnPrevious).performClick();
		waitForLine("playback step-backward");
		mv.findViewById(R.id.btnPlay).performClick();
		waitForLine("playback forward speed=1");
		mv.findViewById(R.id.btnForward).performClick();
		waitForLine("playback fast-forward speed=2");
		long before = frameTime(mv);
		// At speed 2 the frame time must move at least 3 seconds past where it was.
		waitFor(() -> frameTime(mv) >= before + 3);
		// each press slows down by one step, through pause, to rewind; the DVR hears each in turn
		for (String speed : new String[] { "1", "0", "-1" }) {
			mv.findViewById(R.id.btnBackward).performClick();
			waitForLine("playback fast-backward speed=" + speed + " ");
		}
		long back = frameTime(mv);
		// At speed -1 the frame time must go back at least one second.
		waitFor(() -> frameTime(mv) <= back - 1);

		choose(mv, R.id.menu_live);
		// Back in live mode the frame time is close to the clock again, within 5 seconds.
		waitFor(() -> text(mv, R.id.img_view_single_title).startsWith("Live CH[1]") && Math.abs(frameTime(mv) - System.currentTimeMillis() / 1000) < 5);
		assertEquals(View.GONE, mv.playbackControl.getVisibility());
	}

	private static MotionEvent pinch(int action, float spread) {
		// Two pointers with ids 0 and 1, placed spread pixels either side of x = 100 on the line y
		// = 100.
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			c[i].x = 100 + (i == 0 ? -spread : spread);
			c[i].y = 100;
		}
		long now = SystemClock.uptimeMillis();
		// Two pointers, with no meta or button state, unit precision and default device, edge
		// flags, source and flags.
		return MotionEvent.obtain(now, now, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void digitalZoomAndResetOnChannelChange() {
		MultiView mv = openDvr();
		ImageView single = mv.singleViewImg;
		// The first finger goes down at x = 90, where pointer 0 starts in the 10-pixel pinch
		// below.
		single.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 90, 100, 0));
		single.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10));
		// The pinch opens from a 20-pixel to a 60-pixel gap, asking for three times the zoom.
		single.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 30));
		assertEquals(ImageView.ScaleType.MATRIX, single.getScaleType());
		float[] m = new float[9];
		single.getImageMatrix().getValues(m);
		// m[0] is the x scale of the image matrix while zoomed.
		float zoomed = m[0];
		// Lifting the second finger ends the pinch, so the next move pans instead of zooming.
		single.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30));
		// One finger moving from x = 70, where pointer 0 was at the last move, to x = 60 is a
		// 10-pixel pan to the left.
		single.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 100, 0));
		single.getImageMatrix().getValues(m);
		// The pan must leave the zoom unchanged.
		assertEquals(zoomed, m[0], 0.001);
		// m[2] is the x translation; it is negative once the zoomed picture is shifted left.
		assertTrue(m[2] < 0);

		choose(mv, R.id.menu_channel);
		mv.findViewById(R.id.btn_next).performClick();
		// Changing channel returns the picture to its fitted, unzoomed state straight away, before
		// the new channel's frame arrives.
		assertEquals(ImageView.ScaleType.FIT_XY, single.getScaleType());
		waitForPicture(mv, 0, 1);
	}

	@Test
	public void rotationRebuildsScreenWithModeTitleAndPlaybackBar() {
		MultiView mv = openDvr();
		press(mv, R.id.multi_mode_selection);
		// Playback is started directly so the playback bar must also survive the rotation.
		mv.channelManager.startPlayback(dvr.recordStart);
		RuntimeEnvironment.setQualifiers("+land");
		// Robolectric applies the landscape configuration to the running activity.
		controller.configurationChange();
		assertEquals(MultiView.MULTI_VIEW_MODE, mv.getViewMode());
		assertEquals(View.VISIBLE, mv.findViewById(R.id.multi_view).getVisibility());
		assertEquals(" Site", text(mv, R.id.title_left_text));
		assertEquals(View.VISIBLE, mv.findViewById(R.id.playback_control).getVisibility());
		// In landscape the quad area is wider than it is tall.
		assertTrue(mv.phoneInfo.multiViewWidth > mv.phoneInfo.multiViewHeight);
		// The quad views keep streaming after the rotation; view 1 shows channel index 1 again.
		waitForPicture(mv, 1, 1);
		press(mv, R.id.single_mode_selection);
		assertEquals(MultiView.SINGLE_VIEW_MODE, mv.getViewMode());
		assertEquals(View.VISIBLE, mv.findViewById(R.id.single_view).getVisibility());
	}
}
