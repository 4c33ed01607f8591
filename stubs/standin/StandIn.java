package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * STAND-IN, not a real device: the plain HTTP server under the DVR and camera stand-ins. It
 * serves each connection on its own thread, hands each request to the device, and sends streams
 * without Content-Length or chunking, ending them by closing. What the device says it did is
 * printed and kept in lines.
 */
public abstract class StandIn {
	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	protected final String user, password;
	private final ServerSocket server;

	protected StandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	public StandIn start() {
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					clients.add(s);
					daemon(() -> serve(s));
				} catch (IOException e) {
					// closed
				}
			}
		});
		return this;
	}

	/** Closes the server and every open connection, so that running streams end. */
	public void stop() throws IOException {
		server.close();
		for (Socket s : clients)
			s.close();
	}

	protected static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	protected void log(String line) {
		System.out.println(line);
		lines.add(line);
	}

	/** One HTTP request: method, path with doubled slashes folded, query parameters, headers, body. */
	public static class Request {
		public String method, path, body = "";
		public final Map<String, String> query = new HashMap<>(), headers = new HashMap<>();
		public final Socket socket;

		Request(Socket socket) {
			this.socket = socket;
		}

		public String q(String name) {
			return query.get(name);
		}
	}

	private void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			String first = readLine(in);
			if (first == null || first.split(" ").length < 2)
				return;
			Request r = new Request(s);
			r.method = first.split(" ")[0];
			String target = first.split(" ")[1];
			int q = target.indexOf('?');
			r.path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
			if (q >= 0)
				for (String kv : target.substring(q + 1).split("&")) {
					int e = kv.indexOf('=');
					String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
					r.query.putIfAbsent(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
				}
			for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
				int c = h.indexOf(':');
				if (c > 0)
					r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
			r.body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
			handle(r, s.getOutputStream());
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			clients.remove(s);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			if (c == '\n')
				return sb.toString().trim();
			sb.append((char) c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	protected abstract void handle(Request r, OutputStream out) throws IOException, InterruptedException;

	protected static void reply(OutputStream out, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 401 ? " Unauthorized" : status == 400 ? " Bad Request" : " Not Found")
				+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n"
				+ (status == 401 ? "WWW-Authenticate: Basic realm=\"camera\"\r\n" : "") + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	/** Starts a stream that runs until the connection closes. */
	protected static void streamHead(OutputStream out, String type) throws IOException {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	protected static void putInt(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (24 - 8 * i));
	}

	/** A picture's time as the app shows it. */
	protected static String time(long sec) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(sec * 1000));
	}

	/** Each channel's own plain colour. */
	public static int colour(int channel) {
		return Color.HSBtoRGB((channel * 0.27f) % 1f, 0.85f, 0.85f) & 0xFFFFFF;
	}

	/** A live JPEG of a channel's colour with its text written in the top left corner. */
	public static byte[] jpeg(int width, int height, int rgb, String text) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, height / 12)));
		int y = g.getFontMetrics().getAscent();
		for (String line : text.split("\n")) {
			g.drawString(line, 4, y);
			y += g.getFontMetrics().getHeight();
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}
}
