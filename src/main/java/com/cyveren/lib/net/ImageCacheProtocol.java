/*
 * startTrans runs each request on a new thread. The file is named by the URL's hash under external
 * storage; if it is missing, download writes it to a ".part" file and renames it. The thread then
 * decodes the file and posts the drawable, each progress step, or any failure to the UI thread.
 * The ImageView overload drops progress and errors. removeExpired clears old files by their write
 * time.
 */
package com.cyveren.lib.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.cyveren.lib.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a picture once and keeps the file in the app's storage folder; later requests for the
 * same URL read the file. The Reciever's callbacks run on the UI thread.
 */
public class ImageCacheProtocol {

	public interface Reciever {
		public void onRecieve(String url, BitmapDrawable bitmap);

		public void onProgress(String url, int progress);

		public void onException(String url, Exception e);
	}

	private Context context;
	private String url;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageCacheProtocol(Context context, String url) {
		// The application context is kept, so a running thread holds no Activity.
		this.context = context.getApplicationContext();
		this.url = url;
	}

	private static File getCacheDir(Context context) {
		// Every instance of the same app uses this one folder, so all of them share the cache.
		return new File(Environment.getExternalStorageDirectory(), "cyveren/" + context.getPackageName() + "/images");
	}

	public static String getCachePath(Context context, String url) {
		// Equal URLs map to the same file, and the URL's slashes and query never reach the file
		// name.
		return new File(getCacheDir(context), Tools.MD5encode(url)).getAbsolutePath();
	}

	/**
	 * Deletes the cached pictures last written before time (milliseconds).
	 */
	public static void removeExpired(Context context, long time) {
		// listFiles returns null when the folder is missing or unreadable; nothing is deleted
		// then.
		File[] files = getCacheDir(context).listFiles();
		if (files != null) {
			for (File file : files) {
				// For example, time = now minus seven days deletes files older than a week,
				// ".part" files included.
				if (file.lastModified() < time) {
					file.delete();
				}
			}
		}
	}

	public void startTrans(final ImageView imageView) {
		startTrans(new Reciever() {
			@Override
			public void onRecieve(String url, BitmapDrawable bitmap) {
				imageView.setImageDrawable(bitmap);
			}

			@Override
			public void onProgress(String url, int progress) {
			}

			@Override
			public void onException(String url, Exception e) {
			}
		});
	}

	public void startTrans(final Reciever reciever) {
		new Thread() {
			@Override
			public void run() {
				try {
					File file = new File(getCachePath(context, url));
					// A complete file appears only after the rename, so an interrupted download
					// leaves just a ".part" and is fetched again next time.
					if (!file.exists()) {
						download(file, reciever);
					}
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					// A file that doesn't decode is deleted so the next request downloads it
					// afresh instead of failing again.
					if (bitmap == null) {
						file.delete();
						throw new IOException("Not a picture: " + url);
					}
					final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
					handler.post(new Runnable() {
						@Override
						public void run() {
							reciever.onRecieve(url, drawable);
						}
					});
				} catch (final Exception e) {
					// Download errors, HTTP errors and bad pictures all end here, reported on the
					// UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							reciever.onException(url, e);
						}
					});
				}
			}
		}.start();
	}

	private void download(File file, final Reciever reciever) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// A status other than 200 aborts before any file is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
			}
			// getContentLength is -1 when the server sends no length; then no progress is posted.
			final int total = conn.getContentLength();
			file.getParentFile().mkdirs();
			File part = new File(file.getPath() + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[4096];
				int n, done = 0;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0) {
						// Posted once per chunk read; for example, 2048 of 8192 bytes gives 25.
						final int progress = done * 100 / total;
						handler.post(new Runnable() {
							@Override
							public void run() {
								reciever.onProgress(url, progress);
							}
						});
					}
				}
			} finally {
				in.close();
				out.close();
			}
			// Failing to rename is reported like a download error, and the ".part" file stays
			// behind.
			if (!part.renameTo(file)) {
				throw new IOException("Can't keep " + file);
			}
		} finally {
			// In finally, so the connection is closed on errors too.
			conn.disconnect();
		}
	}
}
