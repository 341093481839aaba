package com.brasanor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images off the main thread, scaled to the given size, and keeps them in memory.
 */
public class AsyncImageLoader {
	private final int width, height;
	private final Map<String, SoftReference<Drawable>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public AsyncImageLoader(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the cached image at once, or null and hands the image (null when it can't be had)
	 * to the callback on the main thread later.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		SoftReference<Drawable> ref = cache.get(imageUrl);
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		new Thread(new Runnable() {
			public void run() {
				Drawable drawable = null;
				try {
					InputStream in = new URL(imageUrl).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						drawable = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, width, height, true));
						cache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Drawable loaded = drawable;
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(loaded, imageUrl);
					}
				});
			}
		}).start();
		return null;
	}
}
