package com.tc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/** Against a local HTTP server that answers /fail with 500 and echoes everything else. */
public class TCNetUtilTest {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private HttpServer server;
	private String base;
	private String contentType;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) {
				try {
					contentType = exchange.getRequestHeaders().getFirst("Content-Type");
					byte[] body = readAll(exchange.getRequestBody());
					if (exchange.getRequestURI().getPath().equals("/fail")) {
						body = "error page".getBytes(UTF_8);
						exchange.sendResponseHeaders(500, body.length);
					} else {
						exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
					}
					OutputStream os = exchange.getResponseBody();
					os.write(body);
					os.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		return bos.toByteArray();
	}

	@Test
	public void nonSuccessReplyGivesNull() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("a", "b");
		assertNull(TCNetUtil.httpGet2String(base + "/fail", null, true));
		assertNull(TCNetUtil.httpGet2InputStream(base + "/fail", null, false));
		assertNull(TCNetUtil.httpPost2String(base + "/fail", params, true));
		assertNull(TCNetUtil.httpPost2InputStream(base + "/fail", params, false));
	}

	@Test
	public void failedConnectionGivesNull() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertNull(TCNetUtil.httpGet2String("http://127.0.0.1:" + closedPort + "/", null, true));
		assertNull(TCNetUtil.httpPost2InputStream("http://127.0.0.1:" + closedPort + "/", null, false));
	}

	@Test
	public void postIsFormEncodedUtf8WithoutNullValues() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", "城市 A&B");
		params.put("count", Integer.valueOf(1));
		params.put("uid", null);
		String echo = TCNetUtil.httpPost2String(base + "/form", params, true);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", contentType);
		assertTrue(echo, echo.contains("name=%E5%9F%8E%E5%B8%82+A%26B"));
		assertTrue(echo, echo.contains("count=1"));
		assertTrue(echo, !echo.contains("uid"));
		assertEquals(echo, new String(readAll(TCNetUtil.httpPost2InputStream(base + "/form", params, false)), UTF_8));
	}

	@Test
	public void postIsMultipartWhenAValueIsAContentBody() throws Exception {
		File pic = File.createTempFile("pic", ".jpg");
		pic.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(pic);
		fos.write(new byte[] { 1, 2, 3, (byte) 0xff });
		fos.close();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("uid", new StringBody("20140001"));
		params.put("lineName", new StringBody("一号线", UTF_8));
		params.put("picStation", new FileBody(pic));
		String echo = new String(readAll(TCNetUtil.httpPost2InputStream(base + "/claim", params, true)), UTF_8);

		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring(contentType.indexOf('=') + 1);
		assertTrue(echo, echo.endsWith("--" + boundary + "--\r\n"));
		assertTrue(echo, echo.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n"
				+ "Content-Type: text/plain; charset=US-ASCII\r\n\r\n20140001\r\n"));
		assertTrue(echo, echo.contains("Content-Disposition: form-data; name=\"lineName\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n一号线\r\n"));
		assertTrue(echo, echo.contains("Content-Disposition: form-data; name=\"picStation\"; filename=\"" + pic.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\ufffd\r\n"));
	}
}
