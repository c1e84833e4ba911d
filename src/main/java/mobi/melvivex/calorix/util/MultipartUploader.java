/*
 * Streams a multipart/form-data POST to one URL and returns the reply body. Calls must come in
 * order: connect opens the connection and body stream, each addFilePart writes a boundary line,
 * part headers and the raw bytes, finish writes the closing boundary and closes the body, then
 * readResponse reads the reply. The out and connection fields are set only by connect.
 */
package mobi.melvivex.calorix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends files to a URL as one multipart/form-data POST and reads the answer.
 */
public class MultipartUploader {
	/**
	 * Computed once when the class loads, so every upload in the process shares this boundary.
	 */
	private static final String BOUNDARY = "----calorix" + Long.toHexString(System.nanoTime());

	private final String url;
	private HttpURLConnection connection;
	private OutputStream out;

	public MultipartUploader(String url) {
		this.url = url;
	}

	public void connect() throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		out = connection.getOutputStream();
	}

	public void addFilePart(String field, String filename, byte[] data) throws IOException {
		write("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		out.write(data);
		write("\r\n");
	}

	public void finish() throws IOException {
		write("--" + BOUNDARY + "--\r\n");
		out.close();
	}

	public String readResponse() throws IOException {
		int status = connection.getResponseCode();
		// At 400 and above the error stream is read instead, which may be null; the loop then
		// reads nothing.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		connection.disconnect();
		// The body is read and the connection dropped before this check; any status but 200, other
		// 2xx included, throws and the body is discarded.
		if (status != 200) {
			throw new IOException("HTTP " + status + " from " + url);
		}
		return body.toString("UTF-8");
	}

	private void write(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
