package com.cyveren.lib.net;

import android.content.Context;

import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * One POST to the server, run on its own worker thread by startTrans. The answer is
 * {"state":"success","result":...} or {"state":"fail","message":...}; the whole answer goes to the
 * bean's onParseJson. The result callbacks run on the worker thread.
 */
public class Protocol {

	protected Context context;
	private String url;
	private Param param;
	private Param header;
	private boolean quickAck;
	private int cacheLevel;
	private OnJsonProtocolResult listener;
	private Exception callbackException;

	/**
	 * @param quickAck true always asks the server; false answers from the cache when it holds
	 *            this request
	 * @param cache_level 0 never caches; above 0 keeps each successful answer under getCacheKey
	 */
	public Protocol(Context c, String url, Param p, Param pHeader, boolean quickAck, int cache_level) {
		this.context = c;
		this.url = url;
		this.param = p;
		this.header = pHeader;
		this.quickAck = quickAck;
		this.cacheLevel = cache_level;
	}

	public Param getParam() {
		return param;
	}

	public String getUrl() {
		return url;
	}

	public String getCacheKey() {
		// Ascending order lets the same parameters, appended in another order, share a cache
		// entry. A Param signed by ProtocolHelper.signParam carries a new sign_ran on each
		// signing, so its key changes each time.
		return Tools.MD5encode(url + (param == null ? "" : param.toAscString()));
	}

	/**
	 * The request body; the form fields as they are.
	 */
	protected byte[] getCallbackPostParam() {
		try {
			return (param == null ? "" : param.toString()).getBytes("utf-8");
		} catch (IOException e) {
			onCallbackException(e);
			return null;
		}
	}

	protected String getContentType() {
		return "application/x-www-form-urlencoded; charset=utf-8";
	}

	/**
	 * Called while the body is built; the request then ends in onException with this exception.
	 */
	protected void onCallbackException(Exception e) {
		callbackException = e;
	}

	protected void onException(Exception e) {
		if (listener != null) {
			listener.onException(e);
		}
	}

	public void startTrans(OnJsonProtocolResult result) {
		listener = result;
		new Thread() {
			@Override
			public void run() {
				trans();
			}
		}.start();
	}

	private void trans() {
		Bean bean;
		try {
			// For example, cacheDir/protocol/ followed by the 32-character key.
			File cache = cacheLevel > 0 ? new File(context.getCacheDir(), "protocol/" + getCacheKey()) : null;
			// With quickAck the server is always asked, and its answer still replaces the cached
			// one.
			boolean cached = cache != null && !quickAck && cache.exists();
			String answer = cached ? new String(read(new FileInputStream(cache)), "utf-8") : post();
			bean = parse(answer);
			// Written only after parse succeeded, so fail answers and bad JSON are never kept. An
			// answer read from the cache isn't written again.
			if (cache != null && !cached) {
				cache.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(cache);
				out.write(answer.getBytes("utf-8"));
				out.close();
			}
		} catch (Exception e) {
			onException(e);
			return;
		}
		// Outside the try: an exception from onResult isn't turned into onException and ends the
		// worker thread.
		listener.onResult(bean);
	}

	private String post() throws Exception {
		// Reset, so an exception from an earlier request on this object isn't thrown again.
		callbackException = null;
		byte[] body = getCallbackPostParam();
		// Subclasses that build the body report failures through onCallbackException instead of
		// throwing.
		if (callbackException != null) {
			throw callbackException;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", getContentType());
			// Set after Content-Type, so a "Content-Type" in header replaces it.
			if (header != null) {
				for (NameValuePair pair : header.toList()) {
					conn.setRequestProperty(pair.getName(), pair.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any status but 200 ends in an IOException before the body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			return new String(read(conn.getInputStream()), "utf-8");
		} finally {
			conn.disconnect();
		}
	}

	private Bean parse(String answer) throws Exception {
		JSONObject json = new JSONObject(answer);
		// A missing or different state counts as refusal; message is "" when absent.
		if (!"success".equals(json.optString("state"))) {
			throw new WebAPIException(json.optString("message"));
		}
		// The bean class needs a no-argument constructor.
		Bean bean = listener.beanClass.getDeclaredConstructor().newInstance();
		// Looked up on Bean, but invoke still reaches the subclass's override; setAccessible lets
		// it stay non-public.
		Method onParseJson = Bean.class.getDeclaredMethod("onParseJson", JSONObject.class);
		onParseJson.setAccessible(true);
		try {
			onParseJson.invoke(bean, json);
		} catch (InvocationTargetException e) {
			// Unwrapped, so the listener gets the bean's own exception, such as a JSONException.
			throw (Exception) e.getCause();
		}
		return bean;
	}

	static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Receives the parsed bean of the given class, or the failure: an IOException when the server
	 * can't be reached, a WebAPIException when it refused the call.
	 */
	public static abstract class OnJsonProtocolResult {
		/**
		 * Private, but read by Protocol.parse, the enclosing class.
		 */
		private Class<? extends Bean> beanClass;

		public OnJsonProtocolResult(Class<? extends Bean> beanClass) {
			this.beanClass = beanClass;
		}

		public abstract void onResult(Bean bean);

		public abstract void onException(Exception e);
	}
}
