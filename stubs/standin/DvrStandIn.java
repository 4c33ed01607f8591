/*
 * Serves the app's DVR protocol over HTTP, choosing a reply by path: login compares Base64 user
 * and password, and the info pages report the channel count and a recording range. Live.cgi and
 * Playback.cgi go to control, where register_stream creates a Stream under a random id and later
 * calls with that stream_id change its masks, PTZ or playback state. A start call keeps its
 * connection and writes frames from the Stream's volatile fields, so other requests on the same id
 * steer a stream already running.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not a real device: a DVR that speaks the HTTP protocol of the app's DVR live view
 * (login, system info, disk range, stream registration and control, PTZ, keepalive) and streams
 * live or recorded MJPEG frames of each channel in the stream's camera mask, with IMA ADPCM audio
 * of a tone while the audio mask is set.
 * Run: javac -d target/stubs stubs/standin/*.java && java -cp target/stubs standin.DvrStandIn PORT USER PASSWORD CHANNELS
 */
public class DvrStandIn extends StandIn {
	private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
			60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598,
			658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026,
			4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
			24623, 27086, 29794, 32767 };
	private static final int[] INDEX_STEP = { -1, -1, -1, -1, 2, 4, 6, 8 };

	public final int channels;
	public final long recordStart, recordEnd;
	private final Map<String, Stream> streams = new ConcurrentHashMap<>();
	private final Random random = new Random();

	/** One registered stream: its masks, and where its playback stands. */
	static class Stream {
		volatile int camera, audio, videoType, speed = 1;
		volatile boolean paused;
		volatile double time;
		int seq, predictor, index;
		long phase;
	}

	public DvrStandIn(int port, String user, String password, int channels) throws IOException {
		super(port, user, password);
		this.channels = channels;
		// The recording range is invented: it ends at the current minute and starts seven days
		// earlier, with no recordings behind it.
		recordEnd = System.currentTimeMillis() / 1000 / 60 * 60;
		recordStart = recordEnd - 7 * 24 * 3600;
	}

	public static void main(String[] args) throws Exception {
		DvrStandIn dvr = new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		dvr.start();
		System.out.println("DVR stand-in with " + dvr.channels + " channels on 127.0.0.1:" + dvr.port());
		Thread.currentThread().join();
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected void handle(Request r, OutputStream out) throws IOException, InterruptedException {
		String xml = "text/xml";
		switch (r.path) {
		case "/":
			reply(out, 200, "text/html", "<html>DVR</html>");
			return;
		case "/User.cgi":
			boolean ok = b64(user).equals(r.q("username")) && b64(password).equals(r.q("password"));
			log("login " + (ok ? "accepted" : "refused"));
			reply(out, 200, xml, "<login><result>" + (ok ? 1 : 0) + "</result></login>");
			return;
		case "/Config.cgi":
			reply(out, 200, xml, "<system_info>\n<MAX_CHANNEL>" + channels + "</MAX_CHANNEL>\n</system_info>");
			return;
		case "/Disk.xml":
			reply(out, 200, xml, "<disk>\n<Total_Rec_Start>" + recordStart + "</Total_Rec_Start>\n<Total_Rec_End>" + recordEnd
					+ "</Total_Rec_End>\n</disk>");
			return;
		case "/cal_info.cgi":
			reply(out, 200, xml, "<cal_info><DT>" + System.currentTimeMillis() / 1000 + "</DT></cal_info>");
			return;
		case "/Live.cgi":
		case "/Playback.cgi":
			control(r, out);
			return;
		default:
			reply(out, 404, "text/plain", "not found");
		}
	}

	private void control(Request r, OutputStream out) throws IOException, InterruptedException {
		if ("register_stream".equals(r.q("cmd"))) {
			String id = String.format("%016x%016x", random.nextLong(), random.nextLong());
			streams.put(id, new Stream());
			log("register " + r.path.substring(1) + " stream " + id);
			reply(out, 200, "text/plain", id + "\r\n");
			return;
		}
		Stream s = streams.get(String.valueOf(r.q("stream_id")));
		if (s == null) {
			reply(out, 200, "text/xml", "<stream><result>0</result></stream>");
			return;
		}
		String action = r.q("action");
		if ("ptz_ctrl".equals(r.q("cmd"))) {
			// PTZ requests are only logged; nothing moves, and the reply is the same success as
			// other control calls.
			log("ptz " + action + (r.q("value") != null ? " " + r.q("value") : "") + " camera=" + r.q("camera"));
		} else if ("start".equals(action)) {
			s.camera = Integer.parseInt(r.q("camera"));
			s.audio = Integer.parseInt(r.q("audio"));
			s.videoType = r.q("video_type") == null ? 0 : Integer.parseInt(r.q("video_type"));
			boolean playback = r.q("start_time") != null;
			if (playback) {
				s.time = Long.parseLong(r.q("start_time"));
				s.speed = 1;
				s.paused = false;
			}
			log("start " + (playback ? "playback at " + time((long) s.time) : "live") + " camera=" + s.camera + " audio=" + s.audio);
			stream(s, playback, out);
			return;
		} else if (action == null) {
			s.camera = Integer.parseInt(r.q("camera"));
			s.audio = Integer.parseInt(r.q("audio"));
			log("stream camera=" + s.camera + " audio=" + s.audio);
		} else {
			int speed = r.q("speed") == null ? 1 : Integer.parseInt(r.q("speed"));
			switch (action) {
			case "forward": s.speed = 1; s.paused = false; break;
			case "pause": s.paused = true; break;
			case "fast-forward": s.speed = speed; s.paused = false; break;
			case "fast-backward": s.speed = -speed; s.paused = false; break;
			case "step-forward": s.paused = true; s.time += 1; break;
			case "step-backward": s.paused = true; s.time -= 1; break;
			}
			log("playback " + action + " speed=" + s.speed + (s.paused ? " paused" : "") + " at " + time((long) s.time));
		}
		reply(out, 200, "text/xml", "<stream><result>1</result></stream>");
	}

	/** Frames of every channel in the camera mask, five times a second, until the client goes. */
	private void stream(Stream s, boolean playback, OutputStream out) throws IOException, InterruptedException {
		streamHead(out, "video/mpeg");
		while (true) {
			// Playback reads no recordings: each frame is a freshly drawn picture stamped with the
			// stream's playback time, so seeking, speed and stepping change only that stamp.
			long t = playback ? (long) s.time : System.currentTimeMillis() / 1000;
			for (int ch = 0; ch < channels; ch++)
				if ((s.camera & (1 << ch)) != 0)
					frame(out, s, ch, t, (s.audio & (1 << ch)) != 0 ? audio(s, ch) : new byte[0]);
			out.flush();
			Thread.sleep(200);
			if (playback && !s.paused)
				s.time += 0.2 * s.speed;
		}
	}

	private void frame(OutputStream out, Stream s, int ch, long time, byte[] audio) throws IOException {
		int w = s.videoType == 1 ? 176 : 352, h = s.videoType == 1 ? 120 : 240;
		byte[] title = ("CAM " + (ch + 1)).getBytes(StandardCharsets.US_ASCII);
		byte[] pic = jpeg(w, h, colour(ch), "CH " + (ch + 1) + "\n" + time(time));
		byte[] head = new byte[80];
		head[0] = (byte) ch;
		head[1] = 2; // MJPEG frame
		putInt(head, 4, (int) time);
		putInt(head, 8, s.seq++);
		head[15] = 0x40;
		head[16] = (byte) (w >> 8);
		head[17] = (byte) w;
		head[18] = (byte) (h >> 8);
		head[19] = (byte) h;
		putInt(head, 20, pic.length + title.length);
		head[28] = (byte) title.length;
		System.arraycopy(title, 0, head, 29, title.length);
		packet(out, 0x80, audio, head, 0, 80);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(pic);
		payload.write(title);
		byte[] p = payload.toByteArray();
		for (int off = 0; off < p.length; off += 4096)
			packet(out, off + 4096 >= p.length ? 0x40 : 0x00, new byte[0], p, off, Math.min(4096, p.length - off));
	}

	private static void packet(OutputStream out, int flag, byte[] audio, byte[] video, int off, int len) throws IOException {
		byte[] h = new byte[10];
		h[0] = (byte) flag;
		h[2] = (byte) (audio.length >> 8);
		h[3] = (byte) audio.length;
		putInt(h, 6, len);
		out.write(h);
		out.write(audio);
		out.write(video, off, len);
	}

	/** Channel, codec 0x20, then two 168-byte blocks: 4 bytes, then a 164-byte IMA ADPCM block of a 500 Hz tone. */
	private static byte[] audio(Stream s, int ch) {
		byte[] a = new byte[2 + 2 * 168];
		a[0] = (byte) ch;
		a[1] = 0x20;
		for (int b = 0; b < 2; b++) {
			int at = 2 + b * 168 + 4;
			a[at] = (byte) s.predictor;
			a[at + 1] = (byte) (s.predictor >> 8);
			a[at + 2] = (byte) s.index;
			for (int i = 0; i < 320; i++) {
				int sample = (int) (8000 * Math.sin(2 * Math.PI * 500 * (s.phase++) / 8000.0));
				int nibble = encode(s, sample);
				a[at + 4 + i / 2] |= (byte) (i % 2 == 0 ? nibble : nibble << 4);
			}
		}
		return a;
	}

	private static int encode(Stream s, int sample) {
		int step = STEPS[s.index], diff = sample - s.predictor, nibble = 0;
		if (diff < 0) {
			nibble = 8;
			diff = -diff;
		}
		int delta = step >> 3;
		for (int bit = 4; bit > 0; bit >>= 1, step >>= 1)
			if (diff >= step) {
				nibble |= bit;
				diff -= step;
				delta += step;
			}
		s.predictor = Math.max(-32768, Math.min(32767, s.predictor + ((nibble & 8) != 0 ? -delta : delta)));
		s.index = Math.max(0, Math.min(88, s.index + INDEX_STEP[nibble & 7]));
		return nibble;
	}
}
