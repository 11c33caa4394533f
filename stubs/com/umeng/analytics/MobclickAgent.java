package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the vendor's analytics SDK, which no registry here serves and whose servers can't
 * be reached: it logs each call and does nothing more.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getName());
	}
}
