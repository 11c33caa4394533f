/*
 * Drives MainActivity under Robolectric and checks what launching it, its menu and its switch
 * button do. It checks their effect on the shared MyApplication fields, on the queue of
 * started-service intents and on ScreenHotService. The helpers read that queue, the resource a
 * drawable was made from and the captured log. The switch test pairs each tap with
 * AppLauncher.deliver, so the service has handled the tap's intent before its state is checked.
 */
package com.solnodor.yaoyaoscreenhot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;

import com.solnodor.yaoyaoscreenhot.activity.MainActivity;
import com.solnodor.yaoyaoscreenhot.service.ScreenHotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Tests read imagePath and isRunning from this application object: launching sets the first,
	 * and the service's start and stop change the second.
	 */
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

	/**
	 * Removes and returns the oldest intent passed to startService, or null when none is left, so
	 * each call sees the next one.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/**
	 * Backgrounds are compared by the drawable resource they were created from: btn_switch_d while
	 * stopped, btn_switch_p while running.
	 */
	static int backgroundOf(Button button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	/**
	 * True when anything was logged under the tag; the vendor SDK classes only log, so their calls
	 * are seen this way.
	 */
	static boolean logged(String tag) {
		return !ShadowLog.getLogsForTag(tag).isEmpty();
	}

	@Test
	public void launchShowsStoppedSwitchAndMakesPictureFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity activity = AppLauncher.launch();

		assertEquals(R.drawable.btn_switch_d, backgroundOf(activity.findViewById(R.id.btn_switch)));
		// The first intent a launch queues is addressed to the service with flag INIT; it is taken
		// here and never delivered.
		Intent init = nextStarted();
		assertEquals(ScreenHotService.class.getName(), init.getComponent().getClassName());
		assertEquals(ScreenHotService.INIT, init.getIntExtra("flag", 0));
		File folder = new File(Environment.getExternalStorageDirectory(), "摇摇截图");
		// With the card mounted the activity sets imagePath to the folder 摇摇截图 on external storage
		// and creates that folder.
		assertEquals(folder.getPath(), app.imagePath);
		assertTrue(folder.isDirectory());
		assertTrue(logged("UmengUpdateAgent"));
		assertTrue(logged("MobclickAgent"));
	}

	@Test
	public void launchWithoutSdCardSaysSoAndLeavesNoPath() {
		// No storage state is set here, so the test relies on it not reading as mounted; getSDPath
		// then gives null, a toast is shown and imagePath stays null.
		AppLauncher.launch();

		assertEquals("很抱歉，没有找到你手机的SD卡。无法完成截图保存。", ShadowToast.getTextOfLatestToast());
		assertNull(app.imagePath);
	}

	@Test
	public void menuOpensFeedback() {
		MainActivity activity = AppLauncher.launch();
		// RoboMenu lets the options menu be filled through the panel callback without a real
		// window.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));

		assertEquals("用户反馈", menu.getItem(0).getTitle().toString());
		// Selecting the first item calls the feedback SDK, which is seen only through its log
		// line.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0)));
		assertTrue(logged("UMFeedbackService"));
	}

	/** Taps the switch, hands the service the intent the tap started and returns its flag. */
	private static int tap(Button button, ServiceController<ScreenHotService> controller) {
		button.performClick();
		// Peeking leaves the intent queued, so deliver below still hands it to the service; read
		// after deliver, the queue would already be drained.
		int flag = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getIntExtra("flag", 0);
		AppLauncher.deliver(controller);
		return flag;
	}

	@Test
	public void switchStartsAndStopsTheService() {
		MainActivity activity = AppLauncher.launch();
		Button button = activity.findViewById(R.id.btn_switch);
		ServiceController<ScreenHotService> controller = Robolectric.buildService(ScreenHotService.class).create();
		// Drains the INIT intent queued by the launch, so the first tap's peek sees the tap's own
		// intent rather than INIT.
		AppLauncher.deliver(controller);

		assertEquals(ScreenHotService.START, tap(button, controller));
		assertEquals(R.drawable.btn_switch_p, backgroundOf(button));
		assertTrue(app.isRunning);
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(R.drawable.ic_launcher, notification.icon);
		assertEquals("摇摇截图", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("正在运行中......", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		// FLAG_NO_CLEAR keeps the running notification from being cleared by the user, and its
		// content intent reopens MainActivity.
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// A second tap while running asks for STOP; the service then leaves the foreground and
		// clears isRunning.
		assertEquals(ScreenHotService.STOP, tap(button, controller));
		assertEquals(R.drawable.btn_switch_d, backgroundOf(button));
		assertFalse(app.isRunning);
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}
}
