// Stand-in for the push SDK's entry point, which is not served as a library: it only records
// the calls the app makes; no push messages arrive.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		if (debug) {
			Log.d("JPush", "push stand-in initialised for " + context.getPackageName());
		}
	}
}
