/*
 * Performs blocking HTTP GET or form POST calls that all go through load, which returns the body
 * bytes, or null on any non-200 status or exception. The session cookie lives in the shared static
 * JSESSIONID. Each request sends it when it is set, and each successful response may replace it,
 * so requests after a login reuse that session until the field changes.
 */
package com.welmelio.order.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP请求；登录回复中的JSESSIONID保存在JSESSIONID中，之后的请求都带上它。失败时返回null
 */
public class NetworkUtils {
	private static final String TAG = "NetworkUtils";
	/**
	 * Public and mutable so that other code can clear or set the session.
	 */
	public static String JSESSIONID;

	/** GET */
	public static String request(String url) {
		return request(url, null);
	}

	/** POST，params为key=value&...形式 */
	public static String request(String url, String params) {
		byte[] body = load(url, params);
		// The body is decoded as UTF-8, whatever charset the server declares.
		return body == null ? null : new String(body, java.nio.charset.StandardCharsets.UTF_8);
	}

	public static Bitmap getBitmap(String url) {
		byte[] body = getBytes(url);
		// A body that is not a decodable image also gives a null bitmap.
		return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
	}

	/** GET，返回原始字节 */
	public static byte[] getBytes(String url) {
		return load(url, null);
	}

	private static byte[] load(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (JSESSIONID != null) {
				conn.setRequestProperty("Cookie", "JSESSIONID=" + JSESSIONID);
			}
			// Any non-null params, even an empty string, turn the call into a POST.
			if (params != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				for (String cookie : header.getValue()) {
					if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && cookie.startsWith("JSESSIONID=")) {
						// substring(11) drops the "JSESSIONID=" prefix and the cut at ';' drops
						// the attributes, so "JSESSIONID=ab12; Path=/" stores "ab12".
						JSESSIONID = cookie.substring(11).split(";")[0];
					}
				}
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			Log.d(TAG, "request error:" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
