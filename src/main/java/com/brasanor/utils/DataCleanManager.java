package com.brasanor.utils;

import android.content.Context;

import java.io.File;

/**
 * Deletes the app's cached files: the internal and external cache folders and any folders
 * given.
 */
public class DataCleanManager {
	public static void cleanApplicationData(Context context, String... filepaths) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
		for (String path : filepaths) {
			deleteContents(new File(path));
		}
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			deleteContents(f);
			f.delete();
		}
	}
}
