/*
 * Checks that the small home-screen widget's switch starts and stops ScreenHotService and that its
 * icon follows MyApplication.isRunning. A shadowed AppWidgetManager holds one widget made from
 * widget_small. Clicks go through that widget's view, and the main looper is idled so that
 * whatever the click sent is processed. AppLauncher.deliver then hands the queued intents to a
 * service built with each test instance.
 */
package com.solnodor.yaoyaoscreenhot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;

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
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAppWidgetSmallTest.HomeScreen.class)
public class MyAppWidgetSmallTest {
	/** The home screen's part: an update for the provider reaches each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Routes a provider-wide update into the per-id overload for every widget id of that
			// provider, so an update sent by component name reaches the widget made in the
			// widgetId field.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Fields are set up anew for each test, in order: the manager's shadow needs app, and the
	 * widget needs that shadow.
	 */
	private final int widgetId = widgets.createWidget(MyAppWidgetSmall.class, R.layout.widget_small);
	/**
	 * Built at construction, so both tests have an already created service to deliver queued
	 * intents to.
	 */
	private final ServiceController<ScreenHotService> service = Robolectric.buildService(ScreenHotService.class).create();

	private ImageView widgetSwitch() {
		// Looked up on every call, because a recreating update replaces the widget's view and
		// leaves any held reference stale.
		return widgets.getViewFor(widgetId).findViewById(R.id.btn_switch);
	}

	private int shown() {
		return shadowOf(widgetSwitch().getDrawable()).getCreatedFromResId();
	}

	private int clickWidget() {
		widgetSwitch().performClick();
		// Idling runs what the click posted to the main thread before the redrawn view is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
		// Each redraw must set the click action again, or the next click would do nothing.
		assertTrue(widgetSwitch().hasOnClickListeners());
		// The intent is peeked, not taken, so it stays queued for a later deliver.
		return shadowOf(app).peekNextStartedService().getIntExtra("flag", 0);
	}

	@Test
	public void widgetClickSwitchesTheServiceAndRedrawsFromState() {
		// As a home screen that builds each widget anew from its latest views.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		assertEquals(ScreenHotService.START, clickWidget());
		// The icon shows running before the service has handled START, so the click redraws
		// without waiting for the service.
		assertEquals(R.drawable.btn_switch_p, shown());
		AppLauncher.deliver(service);
		assertTrue(app.isRunning);

		// This STOP intent is never delivered, so isRunning stays true while the icon shows
		// stopped.
		assertEquals(ScreenHotService.STOP, clickWidget());
		assertEquals(R.drawable.btn_switch_d, shown());

		// An options-changed broadcast makes the provider redraw from isRunning, which is still
		// true, so the icon returns to btn_switch_p and keeps its click action.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.setClass(app, MyAppWidgetSmall.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.btn_switch_p, shown());
		assertTrue(widgetSwitch().hasOnClickListeners());
	}

	@Test
	public void widgetFollowsTheMainScreenSwitch() {
		Button mainSwitch = AppLauncher.launch().findViewById(R.id.btn_switch);
		// Consumes the INIT intent queued by the launch.
		AppLauncher.deliver(service);

		// Once the tap's intent is delivered, the widget shows the service's new state without
		// being clicked itself.
		mainSwitch.performClick();
		AppLauncher.deliver(service);
		assertEquals(R.drawable.btn_switch_p, shown());

		mainSwitch.performClick();
		AppLauncher.deliver(service);
		assertEquals(R.drawable.btn_switch_d, shown());
	}
}
