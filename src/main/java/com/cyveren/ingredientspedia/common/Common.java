package com.cyveren.ingredientspedia.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Dialogs, toasts and small helpers shared by the screens. One progress dialog is open at a time.
 */
public class Common {

	/**
	 * The one open dialog; showProgress replaces it and dismissProgress clears it.
	 */
	private static ProgressDialog progressDialog;

	public static AlertDialog.Builder builder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static void showProgress(Context context, String title, String message) {
		showProgress(context, title, message, true);
	}

	public static void showProgress(Context context, boolean cancelable) {
		showProgress(context, null, "请稍候…", cancelable);
	}

	/**
	 * Replaces the progress dialog that is open, if any.
	 */
	public static void showProgress(Context context, String title, String message, boolean cancelable) {
		dismissProgress();
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	/**
	 * May be called from any thread.
	 */
	public static void dismissProgress() {
		// The field is cleared before dismissing, so a repeated call finds null and does nothing.
		ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) {
			// Any failure from dismiss is dropped, and the field stays cleared either way.
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * May be called from any thread; the toast shows on the UI thread.
	 */
	public static void showToast(final Context context, final String message, final int duration) {
		// On the UI thread the toast shows at once. Elsewhere it is posted to the main looper,
		// since a toast needs a looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, duration).show();
				}
			});
		}
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network info is null, which counts as not Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Decodes the picture at path scaled down to fit width x height, or, with crop, to fill it
	 * exactly with the middle part.
	 */
	public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sourceWidth = options.outWidth, sourceHeight = options.outHeight;
		// A size of zero or less means the file is missing or not a picture.
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			return null;
		}
		// Crop takes the smaller ratio so the result covers width x height; fit takes the larger
		// so it stays inside. For example, 4000x3000 into 200x200 gives 200x150 at scale 20 for
		// fit, and 266x200 at scale 15 for crop.
		double scale = crop ? Math.min((double) sourceWidth / width, (double) sourceHeight / height)
				: Math.max((double) sourceWidth / width, (double) sourceHeight / height);
		options.inJustDecodeBounds = false;
		// Decoding at a whole fraction saves memory. The decoder may round this to a power of two,
		// so the exact size comes from the scaling below.
		options.inSampleSize = Math.max(1, (int) scale);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A scale of 1 or less means the picture is already small enough. It is returned as
		// decoded, uncropped even with crop.
		if (bitmap == null || scale <= 1) {
			return bitmap;
		}
		// The target comes from the source size, not from the sampled bitmap's size.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (sourceWidth / scale)),
				Math.max(1, (int) (sourceHeight / scale)), true);
		if (!crop) {
			return scaled;
		}
		// Takes the middle part. For example, 266x200 cut to 200x200 starts at x 33, y 0.
		return Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width,
				height);
	}
}
