package com.brasanor.utils;

import android.content.Context;

/**
 * Screen helpers: the size of list item images and dp to pixel conversion.
 */
public class AndroidUtil {
	public static final int ITEM_IMG_WIDTH = 120;
	public static final int ITEM_IMG_HEIGHT = 90;

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
