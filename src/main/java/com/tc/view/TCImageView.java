/*
 * Shows a picture loaded from a URL, using a memory cache shared by all instances. A cache hit is
 * shown at once; otherwise a background task fetches and decodes the picture, stores it in the
 * cache, and shows it only if the view still wants that URL.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ImageView that shows the picture at a URL, fetched off the UI thread and kept in a memory
 * cache shared by all instances. Only the last URL set is shown, so recycled rows show their own
 * picture.
 */
public class TCImageView extends ImageView {

	/**
	 * The limit is a sixteenth of the maximum heap in bytes, and sizeOf counts bitmap bytes, so
	 * both use the same unit.
	 */
	private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private String imageURL;

	public TCImageView(Context context) {
		this(context, null);
	}

	public TCImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Clears the picture and shows the one at url when it has loaded. A null or empty url leaves
	 * the view empty; the url already shown is not fetched again.
	 */
	public void setImageURL(final String url) {
		// The same URL with a picture already showing is skipped, so rows that rebind do not
		// flicker or reload.
		if (url != null && url.equals(imageURL) && getDrawable() != null) {
			return;
		}
		imageURL = url;
		// Cleared first so a recycled view never shows the previous URL's picture while the new
		// one loads.
		super.setImageDrawable(null);
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap bitmap = bitmapCache.get(url);
		if (bitmap != null) {
			// Calls super so the override below does not clear imageURL.
			super.setImageBitmap(bitmap);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				InputStream inputStream = TCNetUtil.httpGet2InputStream(url, null, false);
				if (inputStream == null) {
					return null;
				}
				try {
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				bitmapCache.put(url, bitmap);
				// A load that finishes after the view moved to another URL is cached but not
				// shown.
				if (url.equals(imageURL)) {
					// The super call keeps imageURL, which the overridden setImageBitmap would
					// clear.
					TCImageView.super.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void setImageResource(int resId) {
		// Clearing the URL keeps a pending load from overwriting this picture.
		imageURL = null;
		super.setImageResource(resId);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		imageURL = null;
		super.setImageBitmap(bm);
	}
}
