package com.umeng.fb;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the vendor's feedback SDK, which no registry here serves and whose servers can't
 * be reached: it logs the call and does nothing more.
 */
public class UMFeedbackService {
	public static void openUmengFeedbackSDK(Activity activity) {
		Log.i("UMFeedbackService", "openUmengFeedbackSDK " + activity.getClass().getName());
	}
}
