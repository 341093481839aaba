package com.brasanor.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A disk cache of JSON objects under the app's cache folder, one file a key.
 */
public class ACache {
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	private File file(String key) {
		return new File(dir, String.valueOf(key.hashCode()));
	}

	public void put(String key, JSONObject value) {
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			out.write(value.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Returns null when nothing is stored under the key or it is not readable JSON. */
	public JSONObject getAsJSONObject(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			for (int n = 0, r; n < data.length && (r = in.read(data, n, data.length - n)) > 0;) {
				n += r;
			}
			in.close();
			return new JSONObject(new String(data, "UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}
}
