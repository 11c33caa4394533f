/*
 * Holds the running flag and screenshot folder path shared across components.
 */
package com.solnodor.yaoyaoscreenhot;

import android.app.Application;

public class MyApplication extends Application{
	public boolean isRunning = false;
	public String imagePath;
}
