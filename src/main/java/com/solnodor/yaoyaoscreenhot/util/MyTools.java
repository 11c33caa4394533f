package com.solnodor.yaoyaoscreenhot.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyTools {
	/**
	 * A phone counts as rooted when an executable su stands in a directory of its PATH.
	 */
	public static boolean isRootSystem() {
		String path = System.getenv("PATH");
		if (path == null) {
			return false;
		}
		for (String dir : path.split(File.pathSeparator)) {
			File su = new File(dir, "su");
			if (su.isFile() && su.canExecute()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The SD card's directory, or null when no SD card is mounted.
	 */
	public static String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	public static String timeStamp2Str(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
