package com.solnodor.yaoyaoscreenhot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.solnodor.yaoyaoscreenhot.activity.MainActivity;
import com.solnodor.yaoyaoscreenhot.service.ScreenHotService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: Robolectric is the phone that hosts it. It mounts the SD card, starts
 * MainActivity as the home screen's icon would, hands ScreenHotService the intents the app starts
 * it with and prints the app's log. Run it with: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		deliver(Robolectric.buildService(ScreenHotService.class).create());
	}

	/** Starts MainActivity from the launcher's intent. */
	public static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Hands the service each intent the app has started it with, as Android would. */
	public static void deliver(ServiceController<ScreenHotService> service) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service.withIntent(intent).startCommand(0, 1);
		}
	}
}
