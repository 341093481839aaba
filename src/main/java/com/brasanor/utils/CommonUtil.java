package com.brasanor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CommonUtil {
	/**
	 * Opens the dialler with the number; the context may be the application context.
	 */
	public static void dial(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
