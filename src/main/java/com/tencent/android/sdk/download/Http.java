package com.tencent.android.sdk.download;

import com.tencent.android.sdk.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {

	/**
	 * Opens and connects the url.
	 * @return the connection once the server answered 2xx, else null
	 */
	public static HttpURLConnection getHttpConnection(String strUrl, boolean doInput, boolean followRedirects,
			int connectTimeout, int readTimeout, String userAgent, boolean isGet) {
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(strUrl).openConnection();
			// The method must be set before connect(); afterwards it throws.
			http.setRequestMethod(isGet ? "GET" : "POST");
			http.setDoInput(doInput);
			http.setInstanceFollowRedirects(followRedirects);
			http.setConnectTimeout(connectTimeout);
			http.setReadTimeout(readTimeout);
			if (userAgent != null) {
				http.setRequestProperty("User-Agent", userAgent);
			}
			http.connect();
			int code = http.getResponseCode();
			// Any 2xx counts, e.g. 204 or 206. A 3xx gives null unless followRedirects let it be
			// followed.
			if (code / 100 == 2) {
				return http;
			}
			Logger.error("Http.getHttpConnection: " + strUrl + " answered " + code);
		} catch (Exception e) {
			Logger.error("Http.getHttpConnection: " + strUrl + " failed, msg:" + e.getMessage());
		}
		// A failed or non-2xx connection is closed here; on success the caller owns it and must
		// disconnect it.
		if (http != null) {
			http.disconnect();
		}
		return null;
	}

	/** Reads the whole body of the connection. */
	public static byte[] getByte(HttpURLConnection http) throws Exception {
		// Closes the input stream but leaves the connection open.
		return readAll(http.getInputStream());
	}

	/** Reads the stream to its end, then closes it. */
	public static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int numread;
			while ((numread = is.read(buf)) != -1) {
				bos.write(buf, 0, numread);
			}
			return bos.toByteArray();
		} finally {
			// The stream is closed even when reading fails.
			is.close();
		}
	}
}
