package com.solnodor.yaoyaoscreenhot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solnodor.yaoyaoscreenhot.service.ScreenHotService;
import com.solnodor.yaoyaoscreenhot.util.MyLog;

/**
 * Home-screen widget with a single toggle button. The button image follows
 * MyApplication.isRunning, and each click sends ScreenHotService a flag.
 */
public class MyAppWidgetSmall extends AppWidgetProvider {
	private static final String TAG = "MyAppWidgetSmall";
	private static final String broadCastAction = "com.solnodor.yaoyaoscreenhot.MyAppWidgetSmall";

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.i(TAG, "onReceive");
		// Every broadcast, including this widget's own click, first redraws the button from the
		// current isRunning value.
		updateAppWidget(context);
		// Only this action counts as a click. It comes from the PendingIntent attached in
		// onUpdate and with each redraw.
		if (intent.getAction().equals(broadCastAction)) {
			clickAppWidget(context);
			MyLog.i(TAG, "intent.getAction().equals(broadCastAction)");
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		MyLog.i(TAG, "onUpdate");
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_small);
		updateViews.setOnClickPendingIntent(R.id.btn_switch, clickIntent(context));
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
	}

	/**
	 * Sends STOP while running and START otherwise. The image is switched to the new state at
	 * once, without waiting for isRunning to change.
	 */
	public void clickAppWidget(Context ctx) {
		boolean isRuning = ((MyApplication) ctx.getApplicationContext()).isRunning;
		RemoteViews updateViews = new RemoteViews(ctx.getPackageName(),
				R.layout.widget_small);
		if (isRuning) {
			Intent intentStop = new Intent(ctx, ScreenHotService.class);
			intentStop.putExtra("flag", ScreenHotService.STOP);
			ctx.startService(intentStop);
			updateViews.setImageViewResource(R.id.btn_switch,
					R.drawable.btn_switch_d);
		} else {
			Intent intentStart = new Intent(ctx, ScreenHotService.class);
			intentStart.putExtra("flag", ScreenHotService.START);
			ctx.startService(intentStart);
			updateViews.setImageViewResource(R.id.btn_switch,
					R.drawable.btn_switch_p);
		}
		updateViews.setOnClickPendingIntent(R.id.btn_switch, clickIntent(ctx));
		ComponentName thisWidget = new ComponentName(ctx,
				MyAppWidgetSmall.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		// Updating by ComponentName applies these views to every instance of this widget.
		manager.updateAppWidget(thisWidget, updateViews);
	}

	/**
	 * The broadcast that a click on the button sends. onUpdate and each redraw attach it, as an
	 * update by ComponentName replaces the widget's views. Request code 0 and no flags, so all
	 * instances of the widget share one broadcast PendingIntent.
	 */
	public static PendingIntent clickIntent(Context ctx) {
		return PendingIntent.getBroadcast(ctx, 0, new Intent(broadCastAction), 0);
	}

	public void updateAppWidget(Context ctx) {
		boolean isRuning = ((MyApplication) ctx.getApplicationContext()).isRunning;
		RemoteViews updateViews = new RemoteViews(ctx.getPackageName(),
				R.layout.widget_small);
		// btn_switch_p means running and btn_switch_d means stopped, the same mapping MainActivity
		// uses.
		if (isRuning) {
			updateViews.setImageViewResource(R.id.btn_switch,
					R.drawable.btn_switch_p);
		} else {
			updateViews.setImageViewResource(R.id.btn_switch,
					R.drawable.btn_switch_d);
		}
		updateViews.setOnClickPendingIntent(R.id.btn_switch, clickIntent(ctx));
		ComponentName thisWidget = new ComponentName(ctx,
				MyAppWidgetSmall.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		manager.updateAppWidget(thisWidget, updateViews);
	}
}
