/*
 * Live-view tests for IP cameras, each run against a CameraStandIn that listens on a local port
 * with user admin and password 1234. Each test opens the camera from CameraList with a model
 * number and then waits on what the screen shows. It also waits on the lines the device records
 * for PTZ, preset, stream and RTSP requests. Audio is checked by collecting every PCM buffer
 * written to a Robolectric AudioTrack. PresetControl runs as its own built activity, so its result
 * is handed back to MultiView by hand.
 */
package com.bosch.android.ap.mobilebosch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.CameraStandIn;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveViewTest extends LiveViewBase {
	@Before
	public void startCamera() throws Exception {
		// A new device for every test, so no test sees lines or sessions left over from another
		// test.
		device = new CameraStandIn(0, 0, "admin", "1234").start();
	}

	private MultiView openCamera(int model, String title) {
		// Opens the camera with the device's password, port and protocol 1, the protocol value the
		// camera rows use in DeviceListTest.
		MultiView mv = open(CameraList.class, "1234", device.port(), 1, model);
		waitForPicture(mv, 0, title);
		return mv;
	}

	/** Waits until the single view shows a picture of the channel's colour under the title. */
	private static void waitForPicture(MultiView mv, int channel, String title) {
		// Index 0 is the screen the single view draws from.
		PlayScreen ps = mv.channelManager.playScreen[0];
		// The centre pixel is compared with the channel's colour, so the test knows the right
		// channel is shown and not just any frame.
		waitFor(() -> ps.currentBitmap != null && text(mv, R.id.img_view_single_title).equals("Live CH[1]\n" + title)
				&& near(StandIn.colour(channel), centre(ps.currentBitmap)));
	}

	private void pressUp(MultiView mv, int ptzMenu) {
		choose(mv, ptzMenu);
		// The direction button must be on screen before the touch, or the press would test a
		// hidden view.
		assertTrue(mv.findViewById(R.id.btn_up).isShown());
		touch(mv.findViewById(R.id.btn_up), MotionEvent.ACTION_DOWN);
	}

	private void preset(MultiView mv, int number) {
		mv.findViewById(R.id.btn_preset).performClick();
		// The preset button starts PresetControl rather than sending anything itself; its intent
		// is taken here so the same request can be answered.
		Intent asked = shadowOf(mv).getNextStartedActivity();
		PresetControl pc = Robolectric.buildActivity(PresetControl.class, asked).setup().get();
		((EditText) pc.findViewById(R.id.preset_num)).setText(String.valueOf(number));
		pc.findViewById(R.id.btn_go).performClick();
		// Robolectric does not carry a result between separately built activities, so
		// PresetControl's result intent is fed to MultiView under the original request.
		shadowOf(mv).receiveResult(asked, Activity.RESULT_OK, shadowOf(pc).getResultIntent());
	}

	private void audioPlays(MultiView mv) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// The listener records every buffer written to any AudioTrack, so the size grows only once
		// decoded audio is being played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		choose(mv, R.id.menu_audio);
		// A 2000-byte threshold wants more than a first buffer, so playback has to keep going.
		waitFor(() -> pcm.size() > 2000);
		assertTrue(mv.channelManager.isAudio);
	}

	@Test
	public void psiaCameraShowsTaggedPictureTakesPtzAndPresetAndPlaysAudio() {
		MultiView mv = openCamera(0, "PSIA CH1");
		pressUp(mv, R.id.menu_ptz_func);
		// Holding up sends the first PTZ command; preset 5 below sends a second one with 0x05 in
		// its fourth field.
		waitForLine("ptz 0xFA:0x01:0x20:0x00:0x50:0x00:0x6b");
		preset(mv, 5);
		waitForLine("ptz 0xFA:0x76:0x20:0x00:0x05:0x00:0x15");
		audioPlays(mv);
	}

	@Test
	public void dualChannelPsiaCameraSwitchesThroughPanel() {
		MultiView mv = open(CameraList.class, "1234", device.port(), 1, 6);
		PlayScreen ps = mv.channelManager.playScreen[0];
		waitFor(() -> ps.currentBitmap != null && text(mv, R.id.img_view_single_title).contains("PSIA CH"));
		// The device may come up on either channel, so the test records which one is shown first.
		// For example, if the title ends in CH1 then shown is 0, the click must give PSIA CH2 in
		// colour 1, and the device must record quick stream 2.
		int shown = text(mv, R.id.img_view_single_title).endsWith("CH1") ? 0 : 1;
		choose(mv, R.id.menu_channel);
		// Only two channel buttons are enabled for this model.
		assertTrue(mv.findViewById(R.id.btn_ch2).isEnabled());
		assertFalse(mv.findViewById(R.id.btn_ch3).isEnabled());
		mv.findViewById(R.id.btn_ch2).performClick();
		waitFor(() -> text(mv, R.id.img_view_single_title).endsWith("PSIA CH" + (2 - shown)) && near(StandIn.colour(1 - shown), centre(ps.currentBitmap)));
		waitForLine("quick stream " + (2 - shown));
	}

	@Test
	public void rtspCameraShowsRtspPictureTakesPtzPutAndPlaysAudio() {
		MultiView mv = openCamera(8, CameraStandIn.NAME);
		// The frame time is in seconds and must lie within the last minute, so the picture carries
		// the current time.
		assertTrue(mv.channelManager.playScreen[0].currentTime > System.currentTimeMillis() / 1000 - 60);
		pressUp(mv, R.id.menu_ptz_func);
		waitForLine("serial FA01200050006b");
		touch(mv.findViewById(R.id.btn_up), MotionEvent.ACTION_UP);
		// Releasing the button sends a second serial command; the first needs no separate stop to
		// be checked.
		waitForLine("serial FA01200000001b");
		assertTrue(mv.findViewById(R.id.btn_zoomin).isShown());
		touch(mv.findViewById(R.id.btn_zoomin), MotionEvent.ACTION_DOWN);
		waitForLine("serial FA0b2000600005");
		audioPlays(mv);
	}

	@Test
	public void dynaCameraReadsParametersStreamsJpegAndTakesPtzCgi() {
		MultiView mv = openCamera(21, CameraStandIn.NAME);
		// For model 21 the main stream name is read from the device's parameters before streaming;
		// the RTSP request below must then use that name as its path.
		assertEquals("jpeg", mv.deviceInfo.dynaMain);
		waitForLine("rtsp describe rtsp://127.0.0.1:" + ((CameraStandIn) device).rtspPort() + "/jpeg");
		pressUp(mv, R.id.menu_ptz_func);
		waitForLine("cgi ptz.cgi continuouspantiltmove=0,50");
	}

	@Test
	public void psiaCameraRefusingTheSessionShowsErrorAndStartsNothing() {
		// Protocol 0 with a wrong password: the device refuses the session.
		MultiView mv = open(CameraList.class, "wrong", device.port(), 1, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Please verify IP address ,port number and device model", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Pauses and then runs the main looper's queued work, so a late start of the session would
		// have had time to set isReady.
		pause(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(mv.deviceInfo.isReady);
	}

	@Test
	public void wrongPasswordOrUnreachablePortEndsInErrorDialog() throws Exception {
		// The dialog title for model 8 differs from the one for model 0 above.
		open(CameraList.class, "wrong", device.port(), 1, 8);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Please verify IP address and port number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		close();
		ShadowAlertDialog.reset();
		// The device is cleared once this half of the test is done with it.
		device = null;

		int unused;
		// The socket is closed when the try block ends, so nothing listens on the port it was
		// given and the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		open(CameraList.class, "1234", unused, 1, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Please verify"));
		// Confirming the error dialog finishes the activity rather than leaving an empty live
		// view.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}
}
