/*
 * Tests for the decoders and buffers behind a live view, without any device on the network.
 * openDvr opens MultiView on port 1 of the local host, where nothing is expected to answer. Frames
 * and audio packets are then put straight into a PlayScreen or into the ChannelManager's audio
 * buffer, the way a stream parser would. Audio output is collected from Robolectric's AudioTrack
 * listener, and its 16-bit little-endian samples are checked.
 */
package com.bosch.android.ap.mobilebosch;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dorlarel.android.decoder.XMLParser;
import com.dorlarel.android.net.AudioData;
import com.dorlarel.android.net.StreamFrameData;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest extends LiveViewBase {

	/** A DVR's live view whose device is not there: the decoders are driven directly. */
	private MultiView openDvr() {
		// Port 1 on the local host, so no stream arrives and only the frames and packets fed in by
		// the test reach the decoders.
		Intent i = new Intent().putExtra("name", "Bench").putExtra("username", "admin").putExtra("password", "1234")
				.putExtra("ip", "127.0.0.1").putExtra("port", "1").putExtra("protocol", 0).putExtra("model", 0).putExtra("media", 0);
		controller = Robolectric.buildActivity(MultiView.class, i).setup();
		return controller.get();
	}

	private Bitmap decode(MultiView mv, int view, int rgb) throws Exception {
		// A 64×48 JPEG of one colour with an empty title.
		byte[] pic = StandIn.jpeg(64, 48, rgb, "");
		StreamFrameData f = new StreamFrameData();
		// Type 2 marks a JPEG frame, and title_len 0 tells the reader there is no title in front
		// of the picture.
		f.type = 2;
		f.size = pic.length;
		f.title_len = 0;
		f.time = 1700000000L;
		System.arraycopy(pic, 0, f.videoBuf, 0, pic.length);
		PlayScreen ps = mv.channelManager.playScreen[view];
		ps.bufferInOut(1, f);
		waitFor(() -> ps.currentBitmap != null);
		return ps.currentBitmap;
	}

	@Test
	public void jpegFrameIsDecodedIntoSingleAndQuadViews() throws Exception {
		MultiView mv = openDvr();
		Bitmap single = decode(mv, 0, 0xD02020);
		// The 64×48 frame comes out at the single view's size, so the decoder scales it to the
		// view.
		assertEquals(mv.phoneInfo.singleViewWidth, single.getWidth());
		assertEquals(mv.phoneInfo.singleViewHeight, single.getHeight());
		assertColour(0xD02020, single.getPixel(single.getWidth() / 2, single.getHeight() / 2));

		mv.setMultiView();
		Bitmap quad = decode(mv, 1, 0x20C040);
		assertEquals(mv.phoneInfo.multiViewWidth, quad.getWidth());
		// A pixel three pixels in from a corner must still have the frame's colour, so the picture
		// fills the quad cell to its edges.
		assertColour(0x20C040, quad.getPixel(3, quad.getHeight() - 3));
	}

	/** Puts one packet into the audio buffer, as a stream parser does, and returns the PCM that reaches the AudioTrack. */
	private byte[] play(MultiView mv, int codec, byte[] payload, int realSize) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		AudioData a = new AudioData();
		a.setCodec(codec);
		a.realSize = realSize;
		// ADPCM packets are 164-byte blocks; other codecs use the payload length as the block
		// size.
		a.balign = codec == AudioData.AUDIO_ADPCM ? 164 : realSize;
		a.size = a.balign;
		a.protocol = 0;
		System.arraycopy(payload, 0, a.audioBuf, 0, payload.length);
		// Audio is started before the packet goes in and stopped after the first PCM, so each call
		// plays one packet.
		mv.channelManager.startAudio();
		mv.channelManager.audioBufferInOut(1, a);
		waitFor(() -> pcm.size() > 0);
		mv.channelManager.stopAudio();
		return pcm.toByteArray();
	}

	@Test
	public void adpcmBlocksPlayAsPcm() {
		MultiView mv = openDvr();
		// two IMA ADPCM blocks: first sample 1000, step index 0, then nibbles of +1 steps
		byte[] blocks = new byte[328];
		for (int b = 0; b < 2; b++) {
			// Little-endian 0x03E8 is 1000, the first sample.
			blocks[b * 164] = (byte) 0xE8;
			blocks[b * 164 + 1] = 0x03;
			for (int i = 4; i < 164; i++)
				blocks[b * 164 + i] = 0x44;
		}
		byte[] pcm = play(mv, AudioData.AUDIO_ADPCM, blocks, blocks.length);
		// Each 164-byte IMA block has a 4-byte header and 160 data bytes, which is 320 nibbles.
		// That gives 320 samples plus the header sample: 321 samples or 642 bytes. Two blocks give
		// 1284 bytes.
		assertEquals(2 * 642, pcm.length);
		// The high byte is not masked, so its sign carries through and the pair reads as a signed
		// 16-bit sample.
		assertEquals(1000, (pcm[0] & 0xff) | (pcm[1] << 8));
		// Bytes 640 and 641 hold the first block's last sample, after 320 positive steps, so it
		// must be above the starting 1000.
		assertTrue(((pcm[640] & 0xff) | (pcm[641] << 8)) > 1000);
	}

	@Test
	public void aFullRoundOfAudioPacketsPlaysWholeAndInOrder() {
		MultiView mv = openDvr();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		mv.channelManager.startAudio();
		AudioData a = new AudioData();
		a.setCodec(AudioData.AUDIO_G711RTSP);
		// One mu-law byte per packet decodes to one 2-byte sample, so 100 packets give 200 bytes.
		a.realSize = a.balign = a.size = 1;
		a.protocol = 0;
		// mu-law 0x80 up to 0xE3: each packet a quieter positive sample than the one before
		for (int i = 0; i < 100; i++) {
			a.audioBuf[0] = (byte) (0x80 + i);
			mv.channelManager.audioBufferInOut(1, a);
		}
		waitFor(() -> pcm.size() >= 200);
		// Waits a little past the 200 bytes, so any packet played twice would show up as extra
		// length.
		pause(300);
		mv.channelManager.stopAudio();
		byte[] out = pcm.toByteArray();
		assertEquals(200, out.length);
		// Each sample must be strictly lower than the one before, so a dropped, repeated or
		// reordered packet fails here.
		for (int i = 2; i < out.length; i += 2)
			assertTrue(((out[i] & 0xff) | (out[i + 1] << 8)) < ((out[i - 2] & 0xff) | (out[i - 1] << 8)));
	}

	@Test
	public void xmlLookupOfAMissingTagGivesNull() {
		assertNull(new XMLParser("<DorlaRel><DeviceName>Cam</DeviceName></DorlaRel>").getSingleValueFromXML("RtspPortNo"));
	}

	@Test
	public void dvrAudioPacketKeepsCodecAboveSignedByteRangeAndItsPayload() {
		AudioData a = new AudioData();
		// The first byte is skipped and the second is read as the codec, so the payload starts at
		// index 2 and is 3 bytes long. The byte cast wraps any value above 127, so the codec
		// compares equal only if the byte is read back unsigned.
		byte[] packet = { 0, (byte) AudioData.AUDIO_HISI, 7, 8, 9 };
		a.paraSetBuffer(packet, packet.length);
		assertEquals(AudioData.AUDIO_HISI, a.codec);
		assertEquals(3, a.realSize);
		assertEquals(9, a.audioBuf[2]);
	}

	@Test
	public void g711BytesPlayAsPcm() {
		MultiView mv = openDvr();
		byte[] mulaw = new byte[160];
		java.util.Arrays.fill(mulaw, (byte) 0x80);	// mu-law 0x80 is the loudest positive sample
		byte[] pcm = play(mv, AudioData.AUDIO_G711RTSP, mulaw, mulaw.length);
		// 160 mu-law bytes decode to 160 samples of two bytes each.
		assertEquals(320, pcm.length);
		assertEquals(32124, (pcm[0] & 0xff) | (pcm[1] << 8));
	}
}
