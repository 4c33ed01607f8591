package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not a real device: an IP camera that answers all three families of the app's camera
 * models on one HTTP port, checking HTTP Basic credentials as a camera does:
 * - PSIA: quick-stream sessions and a framed stream of MJPEG pictures and G.711 audio frames,
 *   channel 1 or 2 as the session asked, and PTZ text commands;
 * - RTSP family: device name and RTSP port, PTZ serial commands by PUT, refusing one whose length or checksum is wrong;
 * - Dyna family: parameter list and PTZ CGI calls;
 * and an RTSP server (RTP over the RTSP connection) with a JPEG video track (RFC 2435) and a
 * PCMU audio track of a tone. It prints one line for each command it receives.
 * Run: javac -d target/stubs stubs/standin/*.java && java -cp target/stubs standin.CameraStandIn HTTP_PORT RTSP_PORT USER PASSWORD
 */
public class CameraStandIn extends StandIn {
	public static final String NAME = "Gate Camera";
	private final ServerSocket rtsp;
	private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
	private final Random random = new Random();

	public CameraStandIn(int port, int rtspPort, String user, String password) throws IOException {
		super(port, user, password);
		rtsp = new ServerSocket(rtspPort, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		CameraStandIn cam = new CameraStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		cam.start();
		System.out.println("Camera stand-in on 127.0.0.1:" + cam.port() + ", RTSP on " + cam.rtspPort());
		Thread.currentThread().join();
	}

	public int rtspPort() {
		return rtsp.getLocalPort();
	}

	@Override
	public StandIn start() {
		daemon(() -> {
			while (!rtsp.isClosed()) {
				try {
					Socket s = rtsp.accept();
					daemon(() -> rtspSession(s));
				} catch (IOException e) {
					// closed
				}
			}
		});
		return super.start();
	}

	@Override
	public void stop() throws IOException {
		rtsp.close();
		super.stop();
	}

	@Override
	protected void handle(Request r, OutputStream out) throws IOException, InterruptedException {
		if (r.path.equals("/")) {
			reply(out, 200, "text/html", "<html>camera</html>");
			return;
		}
		String auth = r.headers.getOrDefault("authorization", "");
		if (!auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))) {
			reply(out, 401, "text/plain", "Unauthorized");
			return;
		}
		String xml = r.q("xml") == null ? "" : r.q("xml");
		switch (r.path) {
		case "/cgi-bin/cgiStream":
			if (r.q("sessionid") != null) {
				psiaStream(sessions.getOrDefault(r.q("sessionid"), 0), out);
			} else if (xml.contains("<CMD>00010601")) {
				Matcher m = Pattern.compile("<STREAM>(\\d):").matcher(xml);
				int channel = m.find() ? Integer.parseInt(m.group(1)) - 1 : 0;
				String cid = String.format("%08x", random.nextInt());
				sessions.put(cid, channel);
				log("quick stream " + (channel + 1) + " session " + cid);
				reply(out, 200, "text/xml", "<RESPONSE><CMD>80010601</CMD><CID>" + cid + "</CID></RESPONSE>");
			} else {
				Matcher m = Pattern.compile("<TEXT>(.*)</TEXT>").matcher(xml);
				log("ptz " + (m.find() ? m.group(1) : xml));
				reply(out, 200, "text/xml", "<RESPONSE><CMD>80080101</CMD></RESPONSE>");
			}
			return;
		case "/PSIA/Custom/DorlaRel":
			reply(out, 200, "text/xml", "<DorlaRel>\n<DeviceName>" + NAME + "</DeviceName>\n<RtspPortNo>" + rtspPort() + "</RtspPortNo>\n</DorlaRel>");
			return;
		case "/PSIA/System/Serial/ports/0/command":
			Matcher m = Pattern.compile("<command>(.*)</command>").matcher(r.body);
			String command = m.find() ? m.group(1) : r.body;
			boolean valid = serialValid(command);
			log("serial " + (valid ? "" : "refused ") + command);
			reply(out, valid ? 200 : 400, "text/xml", "<ResponseStatus><statusCode>" + (valid ? 1 : 6) + "</statusCode></ResponseStatus>");
			return;
		case "/cgi-bin/admin/param.cgi":
			reply(out, 200, "text/plain", "Appearance.Resolution=352x240,disable,disable\nNetwork.HostName=" + NAME + "\nRTSP.Port=" + rtspPort() + "\n");
			return;
		case "/cgi-bin/com/ptz.cgi":
		case "/cgi-bin/ptz_HD.cgi":
		case "/cgi-bin/iris.cgi":
			log("cgi " + r.path.substring(r.path.lastIndexOf('/') + 1) + " " + r.query.entrySet().iterator().next());
			reply(out, 200, "text/plain", "OK");
			return;
		default:
			reply(out, 404, "text/plain", "not found");
		}
	}

	/** A serial command as a camera takes it: seven bytes in 14 hex digits, the last the low 7 bits of the sum of the first six. */
	private static boolean serialValid(String command) {
		if (!command.matches("[0-9A-Fa-f]{14}"))
			return false;
		int sum = 0;
		for (int i = 0; i < 12; i += 2)
			sum += Integer.parseInt(command.substring(i, i + 2), 16);
		return (sum & 127) == Integer.parseInt(command.substring(12), 16);
	}

	/** PSIA frames: a 48-byte header, the payload, a 4-byte trailer; a picture and an audio frame five times a second. */
	private void psiaStream(int channel, OutputStream out) throws IOException, InterruptedException {
		streamHead(out, "application/octet-stream");
		byte[] tone = new byte[256];
		tone[1] = 1;
		tone[2] = 126; // HiSilicon header: 126 16-bit words follow
		long phase = 0;
		while (true) {
			long now = System.currentTimeMillis();
			String tag = "PSIA CH" + (channel + 1);
			psiaFrame(out, 136, channel, now, tag, jpeg(352, 240, colour(channel), tag + "\n" + time(now / 1000)));
			for (int i = 4; i < 256; i++)
				tone[i] = mulaw(sine(phase++));
			psiaFrame(out, 147, channel, now, tag, tone);
			out.flush();
			Thread.sleep(200);
		}
	}

	private static void psiaFrame(OutputStream out, int idType, int channel, long millis, String tag, byte[] payload) throws IOException {
		byte[] h = new byte[48];
		putInt(h, 0, 0xA74F80E6);
		putInt(h, 4, payload.length);
		h[8] = 0; h[9] = (byte) 240;
		h[10] = 1; h[11] = 96; // 352
		h[12] = 5;
		h[13] = (byte) channel;
		h[15] = (byte) idType;
		putInt(h, 16, (int) (millis / 1000));
		putInt(h, 20, (int) (millis % 1000) * 1000);
		byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, h, 24, Math.min(16, t.length));
		out.write(h);
		out.write(payload);
		byte[] trailer = new byte[4];
		putInt(trailer, 0, 0xABCD8765);
		out.write(trailer);
	}

	static int sine(long n) {
		return (int) (8000 * Math.sin(2 * Math.PI * 500 * n / 8000.0));
	}

	/** G.711 mu-law of one 16-bit sample. */
	static byte mulaw(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		int s = Math.min(Math.abs(sample), 32635) + 0x84;
		int exponent = 7;
		for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; exponent--, mask >>= 1)
			;
		return (byte) ~(sign | exponent << 4 | (s >> (exponent + 3)) & 0x0F);
	}

	/** One RTSP connection: its requests, and once playing, RTP packets interleaved on it. */
	private void rtspSession(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Thread player = null;
			while (true) {
				int first = in.read();
				if (first < 0)
					break;
				if (first == '$') { // RTCP from the client
					in.readUnsignedByte();
					in.skipNBytes(in.readUnsignedShort());
					continue;
				}
				StringBuilder head = new StringBuilder().append((char) first);
				while (!head.toString().endsWith("\r\n\r\n"))
					head.append((char) in.readUnsignedByte());
				String[] lines = head.toString().split("\r\n");
				String method = lines[0].split(" ")[0], url = lines[0].split(" ")[1], cseq = "0", transport = "";
				int length = 0;
				for (String l : lines) {
					String lower = l.toLowerCase();
					if (lower.startsWith("cseq:")) cseq = l.substring(5).trim();
					if (lower.startsWith("transport:")) transport = l.substring(10).trim();
					if (lower.startsWith("content-length:")) length = Integer.parseInt(l.substring(15).trim());
				}
				in.skipNBytes(length);
				String extra = "", body = "";
				switch (method) {
				case "OPTIONS":
					extra = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n";
					break;
				case "DESCRIBE":
					log("rtsp describe " + url);
					body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Camera\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
							+ "m=video 0 RTP/AVP 26\r\na=control:trackID=0\r\nm=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:trackID=1\r\n";
					extra = "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n";
					break;
				case "SETUP":
					extra = "Transport: " + transport.replaceAll(";mode=\\w+", "") + "\r\nSession: 4242\r\n";
					break;
				case "PLAY":
					extra = "Session: 4242\r\n";
					player = new Thread(() -> play(out));
					player.setDaemon(true);
					break;
				}
				synchronized (out) {
					out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + extra + "Content-Length: " + body.length() + "\r\n\r\n" + body)
							.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
				if (method.equals("PLAY"))
					player.start();
				if (method.equals("TEARDOWN"))
					break;
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Five JPEG pictures (interleaved channel 0) and fifty 20 ms PCMU packets (channel 2) a second. */
	private void play(OutputStream out) {
		int[] seq = { 0, 0 };
		long phase = 0;
		try {
			for (int tick = 0;; tick++) {
				long now = System.currentTimeMillis();
				byte[] jpeg = jpeg(352, 240, colour(0), NAME + "\n" + time(now / 1000));
				sendJpeg(out, jpeg, seq, tick * 18000);
				for (int p = 0; p < 10; p++) {
					byte[] pcmu = new byte[160];
					for (int i = 0; i < 160; i++)
						pcmu[i] = mulaw(sine(phase++));
					rtp(out, 2, 0, true, seq, 1, (tick * 10 + p) * 160, pcmu, pcmu.length);
				}
				Thread.sleep(200);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/** RFC 2435: type 1 (4:2:0), Q 255 with the JPEG's own quantization tables in the first packet, then the scan data. */
	private static void sendJpeg(OutputStream out, byte[] jpeg, int[] seq, int timestamp) throws IOException {
		ByteArrayOutputStream tables = new ByteArrayOutputStream();
		int width = 0, height = 0, scan = 0;
		for (int at = 2; scan == 0;) {
			int marker = jpeg[at + 1] & 0xFF, len = (jpeg[at + 2] & 0xFF) << 8 | jpeg[at + 3] & 0xFF;
			if (marker == 0xDB)
				for (int t = at + 4; t < at + 2 + len; t += 65)
					tables.write(jpeg, t + 1, 64);
			if (marker == 0xC0) {
				height = (jpeg[at + 5] & 0xFF) << 8 | jpeg[at + 6] & 0xFF;
				width = (jpeg[at + 7] & 0xFF) << 8 | jpeg[at + 8] & 0xFF;
			}
			if (marker == 0xDA)
				scan = at + 2 + len;
			at += 2 + len;
		}
		int end = jpeg.length - 2; // the data ends before EOI
		for (int off = scan; off < end; off += 1400) {
			int n = Math.min(1400, end - off);
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			int fragment = off - scan;
			p.write(new byte[] { 0, (byte) (fragment >> 16), (byte) (fragment >> 8), (byte) fragment, 1, (byte) 255,
					(byte) (width / 8), (byte) (height / 8) });
			if (fragment == 0) {
				p.write(new byte[] { 0, 0, 0, (byte) tables.size() });
				tables.writeTo(p);
			}
			p.write(jpeg, off, n);
			rtp(out, 0, 26, off + n >= end, seq, 0, timestamp, p.toByteArray(), p.size());
		}
	}

	private static void rtp(OutputStream out, int channel, int type, boolean marker, int[] seq, int track, int timestamp, byte[] payload, int n)
			throws IOException {
		byte[] h = new byte[16];
		h[0] = '$';
		h[1] = (byte) channel;
		h[2] = (byte) ((n + 12) >> 8);
		h[3] = (byte) (n + 12);
		h[4] = (byte) 0x80;
		h[5] = (byte) ((marker ? 0x80 : 0) | type);
		h[6] = (byte) (seq[track] >> 8);
		h[7] = (byte) seq[track]++;
		putInt(h, 8, timestamp);
		putInt(h, 12, 0x1234 + track);
		synchronized (out) {
			out.write(h);
			out.write(payload, 0, n);
			out.flush();
		}
	}
}
