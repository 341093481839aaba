package com.brasanor.support.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts the added fields as a UTF-8 form to a URL and returns the answer. Call it off the main
 * thread.
 */
public class HttpClient {
	private final List<String[]> params = new ArrayList<String[]>();

	public void add(String name, String value) {
		params.add(new String[] { name, value == null ? "" : value });
	}

	public Response submit(String url) throws HttpException {
		try {
			StringBuilder form = new StringBuilder();
			for (String[] p : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
						.append(URLEncoder.encode(p[1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code >= 400) {
				conn.disconnect();
				throw new HttpException(url + " answered " + code, null);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			conn.disconnect();
			return new Response(body.toString("UTF-8"));
		} catch (java.io.IOException e) {
			throw new HttpException(url, e);
		}
	}
}
