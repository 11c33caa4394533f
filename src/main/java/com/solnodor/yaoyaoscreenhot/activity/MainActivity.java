/*
 * Main screen that starts and stops the screenshot service with one button, mirroring the
 * home-screen widget. On creation it inflates the layout, wires the click listener, sends the
 * service an INIT request, checks for root and an SD card, and paints the button from the shared
 * isRunning flag. The shared MyApplication holds both isRunning and the image folder path that
 * this screen sets. A menu entry opens the feedback screen, and resume and pause are reported to
 * the analytics agent.
 */
package com.solnodor.yaoyaoscreenhot.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solnodor.yaoyaoscreenhot.MyApplication;
import com.solnodor.yaoyaoscreenhot.R;
import com.solnodor.yaoyaoscreenhot.service.ScreenHotService;
import com.solnodor.yaoyaoscreenhot.util.MyLog;
import com.solnodor.yaoyaoscreenhot.util.MyTools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {
	private static final String tag = "MainActivity";
	private Context ctx;
	private MyApplication app;
	private Button btnSwitch;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.i(tag, "onCreate");
		ctx = this;
		app = (MyApplication) getApplication();
		// initView must run first, because initListener and initData both use btnSwitch, which
		// stays null until the layout is set.
		initView();
		initListener();
		initData();
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);
	}

	private void initView() {
		setContentView(R.layout.mainactivity);
		btnSwitch = findViewById(R.id.btn_switch);
	}

	private void initListener() {
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The background flips to the target state immediately, and the service gets STOP
				// or START, matching the widget.
				if (app.isRunning) {
					btnSwitch.setBackgroundResource(R.drawable.btn_switch_d);
					Intent intentStop = new Intent(ctx,
							ScreenHotService.class);
					intentStop.putExtra("flag", ScreenHotService.STOP);
					ctx.startService(intentStop);
				} else {
					btnSwitch.setBackgroundResource(R.drawable.btn_switch_p);
					Intent intentStart = new Intent(ctx,
							ScreenHotService.class);
					intentStart.putExtra("flag", ScreenHotService.START);
					ctx.startService(intentStart);
				}
			}
		});
	}

	private void initData() {
		Intent intentStartBack = new Intent(this, ScreenHotService.class);
		// INIT is sent on every launch, separate from the START and STOP flags.
		intentStartBack.putExtra("flag", ScreenHotService.INIT);
		ctx.startService(intentStartBack);

		isCanScreenShot();
		// startService is asynchronous, so this reads isRunning before the service has handled
		// INIT.
		if (app.isRunning) {
			btnSwitch.setBackgroundResource(R.drawable.btn_switch_p);
		} else {
			btnSwitch.setBackgroundResource(R.drawable.btn_switch_d);
		}
	}

	/**
	 * Shows a toast when the system is not rooted or no SD card is found, and sets app.imagePath
	 * to the screenshot folder or to null. True is returned on every path.
	 */
	public boolean isCanScreenShot() {
		boolean isRoot = MyTools.isRootSystem();
		if (!isRoot) {
			String str = "很抱歉，你的手机没有ROOT，无法使用本软件。";
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}

		String sdPath = MyTools.getSDPath();
		if (sdPath != null) {
			app.imagePath = sdPath + "/摇摇截图";
			File fileSDPath = new File(app.imagePath);
			// mkdir makes only this one folder level, under the SD path.
			if (!fileSDPath.exists()) {
				fileSDPath.mkdir();
			}
		} else {
			// Cleared so that a path left from an earlier call is not kept.
			app.imagePath = null;
			String str = "很抱歉，没有找到你手机的SD卡。无法完成截图保存。";
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}

		try {
			// Starts a su process; if it cannot start, the IOException is only printed.
			Runtime.getRuntime().exec("su");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onStart() {
		MyLog.i(tag, "onStart");
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one that onOptionsItemSelected handles.
		menu.add(0, 0, 0, "用户反馈");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case 0:
			UMFeedbackService.openUmengFeedbackSDK(this);
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with onPause so the analytics agent can time the session.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
