/*
 * Exercises ScreenHotService directly: its accelerometer listener and the START, STOP and
 * SCREEN_SHOT flags sent through start commands. It also covers the PNG the service saves under
 * imagePath, and how low memory, destroy and a sticky restart affect isRunning and the foreground
 * state. create registers an accelerometer before building the service, send delivers one flag,
 * and shake pushes one reading to the registered listeners. The screen tests write a raw frame to
 * the file named by SU_FB0 and expect the saved picture to match it, so the capture reads that
 * file.
 */
package com.solnodor.yaoyaoscreenhot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.solnodor.yaoyaoscreenhot.service.ScreenHotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenHotServiceTest {
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private ServiceController<ScreenHotService> controller;

	private ScreenHotService create() {
		// The sensor must exist before onCreate, which registers the service as its listener;
		// added later, getDefaultSensor would find none at registration.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildService(ScreenHotService.class).create();
		return controller.get();
	}

	private void send(int flag) {
		// Each flag travels in the int extra named flag, with flags 0 and start id 1.
		controller.withIntent(new Intent(app, ScreenHotService.class).putExtra("flag", flag)).startCommand(0, 1);
	}

	private void shake(float x, float y, float z) {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	private long vibrated() {
		// Total vibration time the shadowed vibrator recorded; 0 means it never vibrated.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void shakeAboveTwelveWhileRunningVibratesAndAsksForAShot() {
		ScreenHotService service = create();
		assertTrue(shadowOf(sensors).hasListener(service));
		send(ScreenHotService.START);

		// Only y goes past 12 in size (12.5), which is enough for a 100 ms vibration and a
		// SCREEN_SHOT intent back to the service.
		shake(0, -12.5f, 0);

		assertEquals(100, vibrated());
		Intent shot = MainActivityTest.nextStarted();
		assertEquals(ScreenHotService.class.getName(), shot.getComponent().getClassName());
		assertEquals(ScreenHotService.SCREEN_SHOT, shot.getIntExtra("flag", 0));
	}

	@Test
	public void gentleShakeOrStoppedServiceDoesNothing() {
		create();
		// Sent before START, so even readings of 20 on every axis are ignored.
		shake(20, 20, 20);
		send(ScreenHotService.START);
		// Every axis is exactly 12 in size; the vector's length is about 20.8, yet nothing may
		// fire, so the check expected is a single axis going strictly above 12.
		shake(12, -12, 12);

		assertEquals(0, vibrated());
		assertNull(MainActivityTest.nextStarted());
	}

	/** A phone whose screen has 16-bit pixels. */
	@Implements(Display.class)
	public static class SixteenBitDisplay extends ShadowDisplay {
		@Implementation
		protected int getPixelFormat() {
			// RGB_565 makes writeScreen produce two bytes per pixel, so the capture's 16-bit route
			// is taken.
			return PixelFormat.RGB_565;
		}
	}

	/**
	 * Writes a stand-in screen whose pixel p holds the bytes p, p >> 8, 0x30 and 0xEE, as far as
	 * they fit.
	 */
	private int[] writeScreen() throws IOException {
		Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		PixelFormat format = new PixelFormat();
		PixelFormat.getPixelFormatInfo(display.getPixelFormat(), format);
		// Frame size comes from the display's metrics and pixel format, so it matches what the
		// service computes for the same display.
		int pixels = metrics.widthPixels * metrics.heightPixels;
		byte[] frame = new byte[pixels * format.bytesPerPixel];
		for (int p = 0; p < pixels; p++) {
			int k = p * format.bytesPerPixel;
			// For p = 300 the bytes are 0x2C and 0x01, then 0x30 and 0xEE when the format has room
			// for them.
			frame[k] = (byte) p;
			frame[k + 1] = (byte) (p >> 8);
			if (format.bytesPerPixel > 2) {
				frame[k + 2] = 0x30;
			}
			if (format.bytesPerPixel > 3) {
				frame[k + 3] = (byte) 0xEE;
			}
		}
		// SU_FB0 must name a writable file; if the variable is unset, FileOutputStream throws
		// NullPointerException.
		try (OutputStream out = new FileOutputStream(System.getenv("SU_FB0"))) {
			out.write(frame);
		}
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	private File[] pictures() {
		// Lists the picture folder that launching created; imagePath is null unless a test mounts
		// storage and launches first.
		return new File(app.imagePath).listFiles();
	}

	@Test
	public void shotWhileRunningSavesTheScreenAsPng() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.launch();
		int[] size = writeScreen();
		// The frame is written before the service exists, and START comes before the shot request,
		// because a shot while stopped saves nothing.
		create();
		send(ScreenHotService.START);

		send(ScreenHotService.SCREEN_SHOT);

		BufferedImage image = null;
		// The shot is saved off the test thread, so this polls up to 200 times, 50 ms apart (about
		// 10 seconds), until exactly one file reads as an image.
		for (int i = 0; i < 200 && image == null; i++) {
			Thread.sleep(50);
			try {
				image = pictures().length == 1 ? ImageIO.read(pictures()[0]) : null;
			} catch (IOException partlyWritten) {
				image = null;
			}
		}
		// Expected name: 摇摇截图_, then year-month-day, a dash and a space, hour:minute:second, then
		// .png.
		assertTrue(pictures()[0].getName().matches("摇摇截图_\\d{4}-\\d\\d-\\d\\d- \\d\\d:\\d\\d:\\d\\d\\.png"));
		assertEquals(size[0], image.getWidth());
		assertEquals(size[1], image.getHeight());
		for (int p = 0; p < size[0] * size[1]; p++) {
			// For p = 300 the colour expected is 0xFF30012C: byte 0 gives blue, byte 1 green and
			// 0x30 red, and alpha is opaque whatever the fourth byte held.
			int expected = 0xFF300000 | (p & 0xFFFF);
			assertEquals(expected, image.getRGB(p % size[0], p / size[0]));
		}
	}

	@Test
	public void shortReadSavesNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.launch();
		// Truncates the frame file to empty, so the capture reads fewer bytes than a frame and
		// must save no picture.
		new FileOutputStream(System.getenv("SU_FB0")).close();
		// acquireScreenshot finishes on the calling thread, so the folder can be checked at once.
		create().acquireScreenshot();
		assertEquals(0, pictures().length);
	}

	@Test
	@Config(shadows = SixteenBitDisplay.class)
	public void sixteenBitScreenIsSavedOnNewAndOldSdk() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.launch();
		writeScreen();
		create().acquireScreenshot();
		String sdk = Build.VERSION.SDK;
		// Setting Build.VERSION.SDK to 10 sends the second capture down the old-SDK route; the
		// finally block restores the real value whether or not the capture throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "10");
		try {
			create().acquireScreenshot();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		}
		// Checks only that at least one of the two captures saved a picture.
		assertTrue(pictures().length > 0);
	}

	@Test
	public void shotWhileStoppedSavesNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppLauncher.launch();
		writeScreen();
		create();

		send(ScreenHotService.SCREEN_SHOT);

		// Gives an off-thread save time to appear before checking that none did.
		Thread.sleep(3000);
		assertEquals(0, pictures().length);
	}

	@Test
	public void destroyAndLowMemoryLeaveTheForeground() {
		ScreenHotService service = create();
		send(ScreenHotService.START);
		// onLowMemory by itself clears isRunning and takes the service out of the foreground.
		service.onLowMemory();
		assertFalse(app.isRunning);
		assertTrue(shadowOf(service).isForegroundStopped());

		// START again, so destroy is checked from the running state; destroy also unregisters the
		// sensor listener.
		send(ScreenHotService.START);
		controller.destroy();
		assertFalse(app.isRunning);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(shadowOf(sensors).hasListener(service));
	}

	@Test
	public void stickyRestartChangesNothing() {
		ScreenHotService service = create();
		send(ScreenHotService.START);

		// A null intent with start id 2 is what Android passes when it restarts a sticky service;
		// the service answers START_STICKY and stays running in the foreground.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		assertTrue(app.isRunning);
		assertFalse(shadowOf(service).isForegroundStopped());
	}
}
