// Stand-in for the map SDK's initializer, which is not served as a library: nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
