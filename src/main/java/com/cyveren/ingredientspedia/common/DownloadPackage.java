/*
 * Downloads an APK from a URL on a background thread, shows its progress in a custom notification,
 * writes it to external storage or to the app's files directory, then opens it with the package
 * installer. The constructor runs init, which checks connectivity and storage and builds the
 * notification, and then starts downloadFile. The static isDownloading flag stops a second
 * download from starting while one is running. Both save paths read the whole response through
 * readDataToMemory, write it under a clock-based name, cancel notification 0 and post to mHandler,
 * which launches the install intent. SUCCEED is shared between the constructing thread and the
 * worker.
 */
package com.cyveren.ingredientspedia.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyveren.ingredientspedia.R;
import com.cyveren.lib.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadPackage {

	/**
	 * Static, so it is shared by every instance. The constructor sets it, and it is cleared by the
	 * worker thread after saving or by downloadFile when init failed.
	 */
	public static boolean isDownloading = false;

	private Notification notification;
	private NotificationManager notificationManager;

	private String url;
	private String root;
	private String fileName;
	private int notificationIcon;
	private Context mContext;
	/**
	 * Connectivity and progress are checked once every 50 reads of up to 1024 bytes each, so
	 * checks run on reads 1, 51, 101 and so on.
	 */
	private int STEP = 50;
	private String BREAK_NETWORK_CN = "请确定设备成功联接网络";
	private String BREAK_NETWORK_EN = "Please make sure you are connected to internet, update failed";
	/**
	 * Starts true. It becomes false on an init exception, on an environment error, on going
	 * offline mid-read, or on a save or install failure.
	 */
	private boolean SUCCEED = true;
	private boolean internalStorageAllowed = true;
	private ERRORTYPE errorType = ERRORTYPE.None;

	/**
	 * 下载的参数设置均可在构造函数之后调用
	 * @param context
	 * @param url 下载目标url
	 * @param mainTitle notifation主标题
	 * @param subTitle  应用名称
	 */
	public DownloadPackage(Context context, String url, String mainTitle,
			String subTitle) {
		// A busy download only produces a toast; this instance is left without a URL or
		// notification.
		if (isDownloading == true) {
			Toast.makeText(context,
					"还有下载未完成，请稍候再试",
					2000).show();
		} else {
			isDownloading = true;
			// Init exceptions are caught, so the toast still shows and downloadFile sees SUCCEED
			// false and clears the flag.
			try {
				init(context, url, "开始下载应用：" + subTitle, mainTitle, "正在下载"
						+ subTitle);
			} catch (Exception e) {
				Log.e("initialization error", e.getMessage());
				SUCCEED = false;
			}
			Toast.makeText(context, "开始下载应用：" + subTitle,
					2000).show();
			downloadFile();
		}
	}

	/**
	 * 在下载开始之后调用此方法会立即获得返回值，但并不能得到真正是否下载成功的信息
	 * @return boolean 一个初始化过程中系统设置上的判断
	 * 仅供初始化时调用
	 */
	public boolean isDownloadSuccedd() {
		return SUCCEED;
	}

	public void setTickerText(String ticker) {
		// Only changes the RemoteViews; it becomes visible on the next notify during the read
		// loop.
		notification.contentView.setTextViewText(R.id.exchange_title, ticker);
	}
	
	/**
	 * Used by saveToSdCard and by the handler's file URI; saveToMemory replaces it with the files
	 * directory.
	 */
	public void setRoot(String path) {
		this.root = path;
	}

	public void setNotificationIcon(int icon) {
		notificationIcon = icon;
		// Sets both the status-bar icon and the image inside the custom layout.
		notification.icon =notificationIcon;
		notification.contentView.setImageViewResource(
				R.id.exchange_appIcon, notificationIcon);
	}

	public void allowInternalStorage(boolean allowed) {
		this.internalStorageAllowed = allowed;
	}

	public void downloadFile() {
		// SUCCEED is false after an EnviromentError, so an offline device never starts the thread.
		if (SUCCEED) {
			// Creates the directory on the calling thread, before the worker writes into it.
			checkRoot(root);
			Thread downloadThread = new Thread() {
				@Override
				public void run() {
					// SdcardError saves internally only when allowed; otherwise nothing is saved,
					// but the flag is still cleared.
					if (errorType == ERRORTYPE.SdcardError) {
						if (internalStorageAllowed)
							saveToMemory();
					} else {
						saveToSdCard();
					}
					// Reached after either save path returns, since both catch their own
					// exceptions.
					isDownloading = false;
				}
			};
			downloadThread.start();
		} else {
			isDownloading = false;
		}
	}

	private enum ERRORTYPE {
		None, EnviromentError, SdcardError
	}

	private void init(Context context, String url, String ticker,
			String subject, String text) {
		mContext = context;

		// Needs mContext, which is why it is assigned first.
		checkEnviroment();
		if (this.errorType == ERRORTYPE.EnviromentError) {
			SUCCEED = false;
		} else {
			File sdcard = Environment.getExternalStorageDirectory();
			// For a directory with parent "/storage/emulated" and name "0", this gives
			// "/storage/emulated/0/download".
			root = sdcard.getParent() + "/" + sdcard.getName() + "/download";
			this.url = url;
			notificationIcon = android.R.drawable.stat_sys_download;
			//设置通知icon
			notification = new Notification(
					notificationIcon, ticker, 1L);
			//设置自动清除
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			//设置新的样式扩展通知
			RemoteViews contentView = new RemoteViews(
					mContext.getPackageName(),
					R.layout.exchange_download_notification);
			// Max 100, so the percent computed in readDataToMemory maps directly onto the bar.
			contentView.setProgressBar(R.id.exchange_progress_bar, 100, 0, false);
			contentView.setTextViewText(R.id.exchange_progress_text, "0%");
			contentView.setTextViewText(R.id.exchange_title, subject);
			contentView.setTextViewText(R.id.exchange_description, text);
			contentView.setImageViewResource(R.id.exchange_appIcon,
					notificationIcon);
			notification.contentView = contentView;

			Intent notificationIntent = new Intent();
			// Tapping the notification targets the runtime class of the context that was passed
			// in.
			notificationIntent.setClassName(mContext.getPackageName(),
					mContext.getClass().getName());
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;

			notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * Bound to the thread that constructs the object; the worker posts message 0 here so
	 * startActivity runs on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Built when the message is handled, from whichever root and fileName the save
				// method last set.
				i.setDataAndType(Uri.parse("file://" + root + "/" + fileName),
						"application/vnd.android.package-archive");
				mContext.startActivity(i);
			} catch (Exception e) {
				Log.e("can not install", e.getMessage());
				SUCCEED = false;
			}
		}

	};

	private void saveToSdCard() {
		try {
			byte[] byteArray = readDataToMemory(url);
			// Offline mid-read returns partial bytes with SUCCEED false, so nothing is written.
			if (SUCCEED == false) {
				notificationManager.cancel(0);
			} else {
				// The file name is the millisecond clock value plus ".apk".
				fileName = System.currentTimeMillis() + ".apk";
				FileOutputStream out = null;
				File file = new File(root, fileName);
				out = new FileOutputStream(file);
				out.write(byteArray, 0, byteArray.length);
				out.close();
				// Id 0 matches the notify calls in readDataToMemory.
				notificationManager.cancel(0);
				mHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			Log.e("cannot save to sd card", e.getStackTrace().toString());
			notificationManager.cancel(0);
			SUCCEED = false;
		}
	}

	private void saveToMemory() {
		try {
			fileName = System.currentTimeMillis() + ".apk";
			byte[] byteArray = readDataToMemory(url);
			if (SUCCEED == false) {
				notificationManager.cancel(0);
			} else {
				// Switching root makes the handler's URI point into the files directory that
				// openFileOutput writes to.
				root = mContext.getFilesDir().getAbsolutePath();
				// 以全局可读模式写入应用私有目录
				FileOutputStream fos = mContext.openFileOutput(fileName,
						Context.MODE_WORLD_READABLE);

				fos.write(byteArray);
				fos.close();

				notificationManager.cancel(0);
				mHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			Log.e("can not save to memory", e.getMessage());
			notificationManager.cancel(0);
			SUCCEED = false;
		}
	}

	private byte[] readDataToMemory(String downloadUrl) throws Exception {

		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.setConnectTimeout(5000);
		conn.connect();

		Logger.e("url : " + url);
		InputStream inputStream = conn.getInputStream();
		// The notification first appears only once the input stream opens, so a failed connect
		// never shows it.
		notificationManager.notify(0, notification);
		// 下载文件
		byte[] buffer = new byte[1024];
		int len, accLen = 0, cycle = 0;
		// Returns -1 when the server sends no length.
		int totalLen = conn.getContentLength();
		// The length may be unknown (-1) or short, so the bytes are collected as they come.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The loop stops when read signals end of stream.
		while ((len = inputStream.read(buffer)) > 0) {
			accLen += len;

			bytes.write(buffer, 0, len);

			// The post-increment makes the very first read run a check.
			if (cycle++ % STEP == 0) {
				if (!isOnline()) {
					SUCCEED = false;
					break;
				}
				// For example, 51,200 of 204,800 bytes gives 25.
				int acc = (int) (accLen * 100.0F / totalLen);
				notification.contentView.setProgressBar(R.id.exchange_progress_bar, 100, acc, false);
				notification.contentView.setTextViewText(R.id.exchange_progress_text,
						String.valueOf(acc) + "%");
				// 通知进度
				notificationManager.notify(0, notification);
			}
		}
		// 关闭数据流
		inputStream.close();
		return bytes.toByteArray();
	}

	private void checkEnviroment() {
		if (!isOnline()){
			// Only the offline case shows a toast; a storage problem is silent here.
			Toast.makeText(mContext, getLocaleNetworkBreak(), 3).show();
			errorType = ERRORTYPE.EnviromentError;
		}else if (!isSdCardWrittenable()) {
			errorType = ERRORTYPE.SdcardError;
		} else {
			errorType = ERRORTYPE.None;
		}
	}

	private void checkRoot(String path) {
		File root = new File(path);
		if (!root.exists()) {
			root.mkdirs();
		}
	}

    private boolean isOnline() {
        // Starts true, so an exception from the connectivity service leaves the result as online.
        boolean isOnline = true;
        try {
            ConnectivityManager conMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // A null value means there is no active network.
            if (netInfo != null)
                isOnline = netInfo.isConnectedOrConnecting(); //此处可连接网络也可能网络未连接，标注
            else
                isOnline = false;
        } catch (Exception e) {
        }

        return isOnline;
    }

	private boolean isSdCardWrittenable() {
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else {
			return true;
		}
	}

	private String getLocaleNetworkBreak() {
		Locale current = this.mContext.getResources().getConfiguration().locale;

		// An exact match is needed, so locales such as zh_TW get the English text.
		if (current.toString().equals("zh_CN"))
			return BREAK_NETWORK_CN;
		else
			return BREAK_NETWORK_EN;
	}

}
