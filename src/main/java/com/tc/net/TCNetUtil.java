/*
 * Four public wrappers choose GET or POST and a return type. All of them go through one private
 * request method, which builds the URL or body, checks the status and reads the reply into a byte
 * array. GET appends the parameters to the query. POST picks its encoding from the types of the
 * values. Exceptions are printed and swallowed. toMd5 is a separate helper that hashes a string.
 */
package com.tc.net;

import com.tc.TCUtil;

import org.apache.http.entity.mime.content.ContentBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Blocking HTTP calls. Every call gives null when the request fails or the reply is not 2xx; a
 * reply is read whole, so the returned stream holds no connection. POST sends the parameters
 * form-encoded, or as multipart/form-data when a value is a ContentBody. Null values are left out.
 * The last argument of each call says whether the connection is dropped after the reply (true)
 * or left to be reused (false).
 */
public final class TCNetUtil {

	private static final String UTF_8 = "UTF-8";
	/**
	 * In milliseconds: 20 seconds for connecting and the same for each read.
	 */
	private static final int TIMEOUT = 20000;

	private TCNetUtil() {
	}

	public static InputStream httpGet2InputStream(String url, Map<String, Object> params, boolean disconnect) {
		byte[] body = request(url, params, false, disconnect);
		// The stream wraps the full body, which is already in memory.
		return body == null ? null : new ByteArrayInputStream(body);
	}

	public static String httpGet2String(String url, Map<String, Object> params, boolean disconnect) {
		return toString(request(url, params, false, disconnect));
	}

	public static InputStream httpPost2InputStream(String url, Map<String, Object> params, boolean disconnect) {
		byte[] body = request(url, params, true, disconnect);
		return body == null ? null : new ByteArrayInputStream(body);
	}

	public static String httpPost2String(String url, Map<String, Object> params, boolean disconnect) {
		return toString(request(url, params, true, disconnect));
	}

	/** The MD5 of the string's UTF-8 bytes, 32 lower-case hex digits. */
	public static String toMd5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask gives an int from 0 to 255, and %02x writes it as two digits. For
				// example, byte 10 gives "0a" and byte -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any exception, including a null argument, gives null.
			return null;
		}
	}

	private static String toString(byte[] body) {
		return body == null ? null : new String(body, Charset.forName(UTF_8));
	}

	private static byte[] request(String url, Map<String, Object> params, boolean post, boolean disconnect) {
		HttpURLConnection conn = null;
		try {
			if (!post && params != null && !params.isEmpty()) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + formEncode(params);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				byte[] body;
				if (isMultipart(params)) {
					// The boundary is based on the time. It is also written between the parts in
					// multipart().
					String boundary = "----TCNetUtil" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(params, boundary);
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = formEncode(params).getBytes(UTF_8);
				}
				// Fixed-length mode sends a Content-Length of exactly body.length, so the bytes
				// written must match it. A POST with null or empty params sends an empty form
				// body.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int code = conn.getResponseCode();
			// Outside 2xx the reply body is not read.
			if (code < 200 || code >= 300) {
				return null;
			}
			return TCUtil.readAll(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// When false, the connection is not closed here and is left for keep-alive reuse.
			if (conn != null && disconnect) {
				conn.disconnect();
			}
		}
	}

	private static boolean isMultipart(Map<String, Object> params) {
		if (params != null) {
			for (Object value : params.values()) {
				if (value instanceof ContentBody) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keys and values are URL-encoded, and null values are skipped. {q="a b", n=null} gives
	 * "q=a+b". The order of pairs is the map's iteration order.
	 */
	private static String formEncode(Map<String, Object> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), UTF_8)).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), UTF_8));
			}
		}
		return sb.toString();
	}

	/**
	 * params cannot be null here, because isMultipart() only returns true for a non-null map. Each
	 * part is a boundary line, a Content-Disposition header, a Content-Type header, a blank line,
	 * the data and a CRLF.
	 */
	private static byte[] multipart(Map<String, Object> params, String boundary) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (Entry<String, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				continue;
			}
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
			if (value instanceof ContentBody) {
				ContentBody contentBody = (ContentBody) value;
				if (contentBody.getFilename() != null) {
					head.append("; filename=\"").append(contentBody.getFilename()).append('"');
				}
				head.append("\r\nContent-Type: ").append(contentBody.getMimeType());
				if (contentBody.getCharset() != null) {
					head.append("; charset=").append(contentBody.getCharset());
				}
				head.append("\r\n\r\n");
				bos.write(head.toString().getBytes(UTF_8));
				contentBody.writeTo(bos);
			} else {
				head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
				bos.write(head.toString().getBytes(UTF_8));
				bos.write(String.valueOf(value).getBytes(UTF_8));
			}
			bos.write("\r\n".getBytes(UTF_8));
		}
		// The closing boundary has "--" after it, which ends the body.
		bos.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
		return bos.toByteArray();
	}
}
