package com.cyveren.lib.oauth20;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.cyveren.lib.net.Param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;

public class Utils {

	/**
	 * The parameters of a URL's query and fragment, e.g. a redirect
	 * "http://host/cb#access_token=a&expires_in=3600".
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		// A name in the fragment replaces the same name from the query.
		for (String part : new String[] { uri.getEncodedQuery(), uri.getEncodedFragment() }) {
			if (part == null) {
				continue;
			}
			for (String pair : part.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs without '=' or with an empty name are skipped. Only the first '=' splits,
				// so "a=b=c" gives a = "b=c".
				if (eq > 0) {
					values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
				}
			}
		}
		return values;
	}

	/**
	 * "a=1&b=2" with names and values URL-encoded, in the order appended.
	 */
	static String encodeUrl(Param params) {
		StringBuilder query = new StringBuilder();
		for (NameValuePair pair : params.toList()) {
			if (query.length() > 0) {
				query.append('&');
			}
			// A space becomes %20, not +.
			query.append(Uri.encode(pair.getName())).append('=').append(Uri.encode(pair.getValue()));
		}
		return query.toString();
	}

	/**
	 * Sends the parameters URL-encoded, as the query of a GET or the body of a POST, and returns
	 * the answer's text.
	 */
	public static String openUrl(String url, String method, Param params) throws OAuth20Exception {
		String query = encodeUrl(params);
		try {
			boolean post = "POST".equals(method);
			// For GET, an empty Param still adds "?" to the URL.
			HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(method);
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("utf-8"));
				out.close();
			}
			// From 400 up the error body is read, so an error page comes back as text with no
			// status rather than as an exception.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// getErrorStream can be null; the answer is then "".
			while (in != null && (n = in.read(buffer)) != -1) {
				answer.write(buffer, 0, n);
			}
			conn.disconnect();
			return answer.toString("utf-8");
		} catch (IOException e) {
			throw new OAuth20Exception(url + ": " + e);
		}
	}

	/**
	 * As openUrl(url, method, params), for a call made with an access token: the token itself goes
	 * in params; without one the call is refused. fileKey and filePath name a file part, which none
	 * of the calls sends.
	 */
	public static String openUrl(Context context, String url, String method, Param params, String fileKey,
			String filePath, AccessToken token) throws OAuth20Exception {
		// Only checks that a token is there; its expiry is not looked at.
		if (token == null || token.getToken() == null) {
			throw new OAuth20Exception("accessToken is null");
		}
		return openUrl(url, method, params);
	}
}
