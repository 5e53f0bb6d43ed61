package com.cyveren.lib.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cyveren.lib.net.ImageCacheProtocol;

/**
 * Shows a picture from a URL in a (possibly recycled) ImageView: the default picture first, then
 * the fetched one, unless the view was asked for another URL meanwhile.
 */
public class ImageViewHolder {

	private Context context;
	private String url;

	public ImageViewHolder(Context context) {
		this.context = context;
	}

	public void request(final ImageView imageView, int defaultRes, String url) {
		// The latest URL is remembered so that an answer arriving late for an earlier request is
		// dropped.
		this.url = url;
		// The default picture is set at once, so a recycled view doesn't keep showing the previous
		// row's picture while loading.
		imageView.setImageResource(defaultRes);
		new ImageCacheProtocol(context, url).startTrans(new ImageCacheProtocol.Reciever() {
			@Override
			public void onRecieve(String url, BitmapDrawable bitmap) {
				// The parameter url belongs to this answer, while the field holds the latest
				// request. On failure the default picture stays.
				if (url.equals(ImageViewHolder.this.url)) {
					imageView.setImageDrawable(bitmap);
				}
			}

			@Override
			public void onProgress(String url, int progress) {
			}

			@Override
			public void onException(String url, Exception e) {
			}
		});
	}
}
