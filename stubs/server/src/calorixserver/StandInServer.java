/*
 * Stand-in for the app's web server, which cannot be had: a small working replacement that runs
 * on loopback. One port serves HTTP (/api XML, /usr JSON: roster and messages) and the
 * /msg/<userId> websocket that relays chat frames and receipts between connected users.
 * Everything it is sent is kept in memory (Store) for as long as it runs.
 *
 * Run alone: java -cp <classes> calorixserver.StandInServer [port]
 */
package calorixserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

	private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	final Store store = new Store();
	private final BlogHandler blogs = new BlogHandler(store);
	private final ApiHandler api = new ApiHandler(store, blogs);
	private final UserHandler users = new UserHandler(store, this);
	private final Map<Integer, Long> lastSeen = new ConcurrentHashMap<Integer, Long>();
	private final ServerSocket serverSocket;
	private final Map<Integer, Socket> sockets = new ConcurrentHashMap<Integer, Socket>();
	private volatile boolean running = true;

	public StandInServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "stand-in-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The base URL the app is pointed at: "http://127.0.0.1:port". */
	public String getUrl() {
		return "http://127.0.0.1:" + serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		running = false;
		serverSocket.close();
		for (Socket s : sockets.values()) {
			s.close();
		}
	}

	/** A community blog, as the site's staff make one; returns its id. */
	public int addBlog(String subject) {
		return blogs.addBlog(subject);
	}

	/** Arguments: the port, then the subjects of the community blogs to make. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		for (int i = 1; i < args.length; i++) {
			server.addBlog(args[i]);
		}
		System.out.println("Stand-in server at " + server.getUrl());
		Thread.currentThread().join();
	}

	/** -1 (online, as the app reads it) for a connected user, else when the user's socket last closed (0: never). */
	long lastOnline(int userId) {
		return sockets.containsKey(userId) ? -1 : lastSeen.getOrDefault(userId, 0L);
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "stand-in-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			String target = requestLine.split(" ")[1];
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = new HashMap<String, String>();
			if (q >= 0) {
				parseForm(target.substring(q + 1), params);
			}
			if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && path.startsWith("/msg/")) {
				websocket(s, headers, Integer.parseInt(path.substring(5)), params.get("auth"));
				return;
			}
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			for (int off = 0; off < body.length;) {
				int n = in.read(body, off, body.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			String type = headers.getOrDefault("content-type", "");
			if (type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			Response r = route(path, params, type, body);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + r.status + " " + (r.status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + r.type
					+ "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(r.body);
			out.flush();
		} catch (Exception e) {
			// the connection is dropped; the client sees the failure
		}
	}

	static final class Response {
		final int status;
		final String type;
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Response text(String type, String text) {
			return new Response(200, type, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	Response route(String path, Map<String, String> params, String contentType, byte[] body) {
		if (path.equals("/api")) {
			return Response.text("text/xml; charset=UTF-8", api.handle(params));
		} else if (path.equals("/b")) {
			return Response.text("application/json; charset=UTF-8", blogs.handle(params));
		} else if (path.equals("/usr")) {
			return Response.text("application/json; charset=UTF-8", users.handle(params));
		} else if (path.equals("/myuploader") && store.userOfSession(params.get("sk")) != null) {
			String name = upload(contentType, body);
			return Response.text("application/json", "{\"success\":true,\"src\":\"/img/" + name
					+ "\",\"avatar_id\":" + name.substring(0, name.indexOf('.')) + "}");
		} else if (path.startsWith("/img/") && uploads.containsKey(path.substring(5))) {
			return new Response(200, "image/png", uploads.get(path.substring(5)));
		} else if (path.equals("/a") && params.containsKey("guid")) {
			// a food's picture (t=uf an own food, t=r an online one): guid is "<user id>:<created>";
			// a catalog food's ("int:<id>") has none here
			String[] guid = params.get("guid").split(":");
			Store.Record food = guid[0].matches("\\d+") ? store.table(Integer.parseInt(guid[0]), "foods").get(guid[1]) : null;
			byte[] image = food == null ? null : uploads.get(food.attrs.get("avatar") + ".png");
			if (image != null) {
				return new Response(200, "image/png", image);
			}
		}
		return new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

	/** Keeps the first file of a multipart upload and returns the name it is served under. */
	private String upload(String contentType, byte[] body) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf("filename=")) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		String name = uploads.size() + 1 + ".png";
		uploads.put(name, java.util.Arrays.copyOfRange(body, start, end));
		return name;
	}

	static void parseForm(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return line.size() == 0 ? null : line.toString("UTF-8");
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	// ---- the chat socket ----

	private void websocket(Socket s, Map<String, String> headers, int userId, String key) throws Exception {
		OutputStream out = s.getOutputStream();
		Integer owner = store.userOfSession(key);
		if (owner == null || owner != userId) {
			out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
				.digest((headers.get("sec-websocket-key") + WS_GUID).getBytes(StandardCharsets.UTF_8)));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		sockets.put(userId, s);
		try {
			InputStream in = s.getInputStream();
			while (true) {
				int b0 = in.read();
				int b1 = in.read();
				if (b0 < 0 || b1 < 0) {
					return;
				}
				int opcode = b0 & 0x0f;
				long len = b1 & 0x7f;
				if (len == 126) {
					len = (in.read() << 8) | in.read();
				} else if (len == 127) {
					len = 0;
					for (int i = 0; i < 8; i++) {
						len = (len << 8) | in.read();
					}
				}
				byte[] mask = new byte[4];
				if ((b1 & 0x80) != 0) {
					readFully(in, mask);
				}
				byte[] payload = new byte[(int) len];
				readFully(in, payload);
				for (int i = 0; i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
				if (opcode == 8) {
					send(s, 8, payload);
					return;
				} else if (opcode == 9) {
					send(s, 10, payload);
				} else if (opcode == 1) {
					// The FIN bit is never checked and continuation frames (opcode 0) are dropped,
					// so a message that RFC 6455 lets a client split over several frames is
					// relayed as its first fragment alone; binary frames (opcode 2) are dropped as
					// well.
					relay(userId, new String(payload, StandardCharsets.UTF_8));
				}
			}
		} finally {
			sockets.remove(userId, s);
			lastSeen.put(userId, System.currentTimeMillis());
		}
	}

	/** A message {body,to,time,id} goes on as {sender,body,date}; a receipt {to,from,uid,notify} as {source,data,type}. */
	private void relay(int from, String frame) throws Exception {
		Map<String, String> in = Json.parseFlat(frame);
		int to = Integer.parseInt(in.get("to"));
		if (store.blocked(to, from)) {
			return;
		}
		Map<String, Object> out = new java.util.LinkedHashMap<String, Object>();
		if (in.containsKey("notify")) {
			if ("viewed".equals(in.get("notify"))) {
				store.setViewed(from, to, Long.parseLong(in.get("uid")));
			}
			out.put("source", from);
			out.put("data", Long.parseLong(in.get("uid")));
			out.put("type", in.get("notify"));
		} else {
			out.put("sender", String.valueOf(from));
			out.put("body", in.get("body"));
			out.put("date", Long.parseLong(in.get("time")));
			store.addMessage(from, to, in.get("body"), Long.parseLong(in.get("time")));
		}
		Socket peer = sockets.get(to);
		if (peer != null) {
			send(peer, 1, Json.write(out).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(Socket s, int opcode, byte[] payload) throws IOException {
		synchronized (s) {
			OutputStream out = s.getOutputStream();
			out.write(0x80 | opcode);
			if (payload.length < 126) {
				out.write(payload.length);
			} else if (payload.length < 65536) {
				out.write(126);
				out.write(payload.length >> 8);
				out.write(payload.length & 0xff);
			} else {
				out.write(127);
				for (int i = 7; i >= 0; i--) {
					out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
				}
			}
			out.write(payload);
			out.flush();
		}
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		for (int off = 0; off < b.length;) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) {
				throw new IOException("closed");
			}
			off += n;
		}
	}
}
