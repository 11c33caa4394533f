/*
 * Runs as a service that, once started with the START flag, shows a foreground notification and
 * marks the app as running. While it is running, a strong acceleration on any axis vibrates the
 * phone and sends a SCREEN_SHOT command back to the service. That command starts a thread that
 * reads the raw framebuffer through a root shell, turns the bytes into ARGB pixels and writes a
 * PNG into app.imagePath. initScreenshot, called once from onCreate, sizes the frameBytes and
 * tmpColor buffers and builds the command that every capture reuses. The shared app.isRunning flag
 * gates both the shake handler and the capture, and updateAppWidget shows its state on the
 * home-screen widget.
 */
package com.solnodor.yaoyaoscreenhot.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.solnodor.yaoyaoscreenhot.MyAppWidgetSmall;
import com.solnodor.yaoyaoscreenhot.MyApplication;
import com.solnodor.yaoyaoscreenhot.R;
import com.solnodor.yaoyaoscreenhot.activity.MainActivity;
import com.solnodor.yaoyaoscreenhot.util.MyLog;
import com.solnodor.yaoyaoscreenhot.util.MyTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenHotService extends Service implements SensorEventListener {
	public static final String TAG = "ScreenHotService";
	
	/**
	 * These are the values of the "flag" extra that onStartCommand reads. INIT has no case there,
	 * so INIT and a missing extra (0) do nothing but return.
	 */
	public static final int INIT = 1;
	public static final int START = 2;
	public static final int STOP = 3;
	public static final int SCREEN_SHOT = 4;
	
	private MyApplication app;

	/**
	 * 截图数据来源的文件，帧缓冲区在linux的/dev/graphics/fb0下
	 */
	private String bufferScreenPath = "/dev/graphics/fb0";
	/**
	 * 存放读取到的屏幕原始数据
	 */
	private byte[] frameBytes = null;
	// 转换后的像素颜色数据
	private int[] tmpColor = null;
	/**
	 * 写入su进程的cat命令
	 */
	private byte[] command = null;
	/**
	 * 运行屏幕截图的进程
	 */
	private Process suProcess;
	private Notification serviceRunningNotification;


	/**
	 * defaultDataSize is width*height*deepth bytes, the exact amount readFully waits for; for
	 * example 480x800 at 4 bytes per pixel gives 1,536,000. version holds the SDK level that picks
	 * the byte order.
	 */
	private int defaultDataSize;
	private int deepth;
	private int version;

	private int width;
	private int height;
	

	@Override
	public void onCreate() {
		MyLog.i(TAG, "onCreate");
		app = (MyApplication) getApplication();
		initScreenshot();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		MyLog.i(TAG, "onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLog.i(TAG, "onStartCommand");
		// A null intent, which the system passes when it restarts a sticky service, throws here.
		// The exception is caught, flag stays 0, and nothing is done.
		int flag = 0;
		try {
			flag = intent.getIntExtra("flag", 0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		switch (flag) {
		case START:
			try {
				serviceRunningNotification = createServiceActiveNotification();
				startForeground(2322, serviceRunningNotification);
			} catch (Exception e) {
				e.printStackTrace();
			}
			app.isRunning = true;
			updateAppWidget(app.isRunning);
			break;
		case STOP:
			try {
				stopForeground(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			app.isRunning = false;
			updateAppWidget(app.isRunning);
			break;
		case SCREEN_SHOT:
			// Shots are ignored until START has run. The work runs off the main thread because it
			// blocks on the root process and on file output.
			if (app.isRunning) {
				//开子线程进行截图工作。
				new Thread() {
					public void run() {
						acquireScreenshot();
					}
				}.start();
			}
			break;
		}
		// START_STICKY asks the system to recreate the service after it is killed, and that
		// restart delivers the null intent handled above.
		return Service.START_STICKY;
	}

	private SensorManager mSensorManager = null;
	private Vibrator mVibrator = null;

	/**
	 * 初始化屏幕截图参数，并注册加速度传感器
	 */
	@SuppressWarnings("deprecation")
	public void initScreenshot() {

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// The listener stays registered from here until onDestroy, so shakes are seen whenever the
		// service exists; isRunning decides whether they act.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager mWindowManager;
		Display mDisplay;
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mDisplay = mWindowManager.getDefaultDisplay();
		mDisplay.getMetrics(metrics);
		height = metrics.heightPixels;
		width = metrics.widthPixels;
		int pixelFormat = mDisplay.getPixelFormat();
		PixelFormat localPixelFormat = new PixelFormat();
		PixelFormat.getPixelFormatInfo(pixelFormat, localPixelFormat);
		deepth = localPixelFormat.bytesPerPixel;
		defaultDataSize = height * width * deepth;
		// Both buffers are allocated once and shared by every capture thread, which is why
		// acquireScreenshot is synchronized.
		frameBytes = new byte[defaultDataSize];
		tmpColor = new int[width * height];
		String commdStr = "cat " + this.bufferScreenPath + "\n";
		command = commdStr.getBytes();
		try {
			// Build.VERSION.SDK is a string. If it fails to parse, version stays 0 and the pre-14
			// byte order is used.
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		try {
			suProcess = Runtime.getRuntime().exec("su");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 屏幕截图实现方法，该方法的输出写在图片中
	 */
	public synchronized void acquireScreenshot() {
		// Each capture destroys the previous root shell and starts a fresh one, because the
		// earlier shell's input was already closed after its single command.
		if (suProcess != null) {
			suProcess.destroy();
		}
		try {
			suProcess = Runtime.getRuntime().exec("su");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		OutputStream localOutputStream = null;
		try {
			localOutputStream = suProcess.getOutputStream();
			localOutputStream.write(this.command);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(localOutputStream!=null){
				try {
					// Closing the shell's input after the cat command lets the shell exit once cat
					// finishes, so the output stream reaches its end.
					localOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
		InputStream localInputStream = suProcess.getInputStream();

		BufferedInputStream localBufferedInputStream = new BufferedInputStream(localInputStream);
		DataInputStream localDataInputStream = new DataInputStream(
				localBufferedInputStream);
		try {
			// readFully blocks until frameBytes is full. If the output ends sooner it throws
			// EOFException and the method returns without an image. Output beyond defaultDataSize
			// bytes is dropped when the streams close.
			localDataInputStream.readFully(frameBytes);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}finally {
			if(localDataInputStream!=null){
				try {
					localDataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(localBufferedInputStream!=null){
				try {
					localBufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(localInputStream!=null){
				try {
					localInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		
		// byte[]转化为int[]
		if (version >= 14) {
			// 处理sdk14及以上版本
			// Each pixel keeps only its first three bytes, which with deepth below 3 reach into the
			// next pixel, so the last pixel is left out; any fourth byte is dropped and alpha is
			// forced opaque. Bytes 0x10, 0x20, 0x30 give 0xFF302010, so the first byte lands in
			// the lowest (blue) channel.
			for (int k = 0; k + 2 < defaultDataSize; k += deepth) {
				tmpColor[k / deepth] = (frameBytes[k] & 0xff | ((frameBytes[(k + 1)] & 0xff) << 8)
						| ((frameBytes[(k + 2)] & 0xff) << 16) | 0xff000000);
			}

		} else {
			// 处理sdk14以下的版本
			// The older byte order reverses the channels: the same bytes 0x10, 0x20, 0x30 give
			// 0xFF102030.
			for (int m = 0; m + 2 < defaultDataSize; m += deepth) {

				tmpColor[m / deepth] = ((frameBytes[m] & 0xff) << 16
						| (frameBytes[(m + 1)] & 0xff) << 8
						| (frameBytes[(m + 2)] & 0xff) | 0xff000000);

			}
		}

		

		// createBitmap takes width*height ints from tmpColor in row order, matching the buffer
		// sized in initScreenshot.
		Bitmap tmpMap = Bitmap.createBitmap(tmpColor, this.width,
				this.height, Bitmap.Config.ARGB_8888);
		FileOutputStream localFileOutputStream = null;
		BufferedOutputStream localBufferedOutputStream = null;
		DataOutputStream localDataOutputStream = null;
		try {
			// The name carries the current time only to the second, so two shots in the same
			// second get the same name, and FileOutputStream overwrites the earlier file.
			File file = new File(app.imagePath +"/"+
					MyTools.timeStamp2Str(System.currentTimeMillis(),"\u6447\u6447\u622a\u56fe_yyyy-MM-dd- HH:mm:ss")+".png");
			localFileOutputStream = new FileOutputStream(file);
			localBufferedOutputStream = new BufferedOutputStream(localFileOutputStream);
			localDataOutputStream = new DataOutputStream(localBufferedOutputStream);
			// PNG is lossless, so compress ignores the quality value of 100.
			tmpMap.compress(Bitmap.CompressFormat.PNG, 100, localDataOutputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			// The streams are closed outermost first, so the buffered PNG bytes are flushed
			// through to the file before it closes.
			if(localDataOutputStream!=null){
				try {
					localDataOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(localBufferedOutputStream!=null){
				try {
					localBufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(localFileOutputStream!=null){
				try {
					localFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering here stops shakes from sending further commands. Like onLowMemory, this
		// clears the running flag but leaves the widget image unchanged.
		mSensorManager.unregisterListener(this);
		MyLog.e(TAG, "onDestroy");
		try {
			stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		app.isRunning = false;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		MyLog.e(TAG, "onLowMemory");
		try {
			// The sensor listener stays registered here, but with isRunning false, shakes and shot
			// commands do nothing until a new START arrives.
			stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		app.isRunning = false;
		super.onLowMemory();
	}

	private Notification createServiceActiveNotification() {
		// FLAG_NO_CLEAR keeps the user from swiping the notification away. Tapping it opens
		// MainActivity, and SINGLE_TOP reuses that activity if it is already on top.
		Notification localNotification = new Notification(R.drawable.ic_launcher, getString(R.string.app_name), System.currentTimeMillis());
		localNotification.flags = Notification.FLAG_NO_CLEAR;
		Intent localIntent = new Intent(this, MainActivity.class);
		localIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent localPendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, localIntent, 0);
		localNotification.setLatestEventInfo(this, getString(R.string.app_name), "\u6b63\u5728\u8fd0\u884c\u4e2d......",
				localPendingIntent);
		return localNotification;
	}

	public void updateAppWidget(boolean isRunning) {
		// A new RemoteViews replaces the widget's views on every call, so the click intent has to
		// be set again each time. updateAppWidget with a ComponentName applies it to every placed
		// MyAppWidgetSmall.
		RemoteViews views = new RemoteViews(getPackageName(),R.layout.widget_small);
		if (isRunning) {
			views.setImageViewResource(R.id.btn_switch, R.drawable.btn_switch_p);
		} else {
			views.setImageViewResource(R.id.btn_switch, R.drawable.btn_switch_d);
		}
		views.setOnClickPendingIntent(R.id.btn_switch, MyAppWidgetSmall.clickIntent(this));
		ComponentName thisWidget = new ComponentName(this,MyAppWidgetSmall.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thisWidget, views);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		int sensorType = event.sensor.getType();
		float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {

			// Each axis is compared with 12 m/s² on its own, and gravity alone is about 9.8, so a
			// phone at rest does not trigger. For example, readings of (3, 13, 2) fire. Each event
			// above the limit sends another command, so one long shake can queue several captures
			// behind the synchronized method.
			if ((Math.abs(values[0]) > 12 || Math.abs(values[1]) > 12 || Math
					.abs(values[2]) > 12) && app.isRunning) {
				mVibrator.vibrate(100);
			
				// Sending the shot through startService routes it through onStartCommand, so it
				// gets the same running check and background thread as any other SCREEN_SHOT
				// command.
				Intent intentShot = new Intent(this, ScreenHotService.class);
				intentShot.putExtra("flag", SCREEN_SHOT);
				
				startService(intentShot);
			}

		}

	}


}
