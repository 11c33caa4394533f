package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the vendor's update SDK, which no registry here serves and whose servers can't be
 * reached: it logs the call and does nothing more.
 */
public class UmengUpdateAgent {
	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update " + context.getClass().getName());
	}
}
