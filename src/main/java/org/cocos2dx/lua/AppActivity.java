/*
 * Starts the save service when created and gives the Lua side static entry points to the 360
 * game-centre SDK and to saving. Each SDK entry posts its call onto the UI thread and forwards it,
 * unchanged, to the one QiHuSocial instance held in a static field. The save entry sends a key, id
 * and value to SaveService as a broadcast. The statics sActivity and sQiHuSocial are first set in
 * onCreate, so every static method needs the activity to have been created before Lua calls it.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.skyisland.BWEMobile.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Read from the basic_url string resource in onCreate, and null before that.
	 */
	public static String basicUrl = null;

	private static AppActivity sActivity = null;
	private static QiHuSocial sQiHuSocial = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		basicUrl = getString(R.string.basic_url);
		sActivity = this;
		// A re-created activity replaces both sActivity and sQiHuSocial, so later Lua calls reach
		// the newest instance.
		sQiHuSocial = new QiHuSocial(this);

		startService(new Intent(this, SaveService.class));
	}

	// 以下静态方法由 Lua 在 GL 线程调用，360 SDK 的调用转到 UI 线程

	public static void doSdkLogin() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sQiHuSocial.doSdkLogin();
			}
		});
	}

	public static void doSdkQuit() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sQiHuSocial.doSdkQuit();
			}
		});
	}

	public static void doSdkBBS() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sQiHuSocial.doSdkBBS();
			}
		});
	}

	public static void doSdkAntiAddictionQuery() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sQiHuSocial.doSdkAntiAddictionQuery();
			}
		});
	}

	public static void doSdkRealNameRegister() {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sQiHuSocial.doSdkRealNameRegister();
			}
		});
	}

	/**
	 * All eight values are final so the Runnable can capture them, and they are handed on as
	 * strings, the price included.
	 */
	public static void doSdkPay(final String orderNumber, final String productId, final String productName,
			final String productPrice, final String userId, final String userName, final String expandInfo1,
			final String expandInfo2) {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sQiHuSocial.doSdkPay(orderNumber, productId, productName, productPrice, userId, userName,
						expandInfo1, expandInfo2);
			}
		});
	}

	// 加密存档：重新启动 SaveService（重置 15 分钟倒计时），再广播给它
	public static void save(String key, String id, String value) {
		sActivity.startService(new Intent(sActivity, SaveService.class));

		// The key, id and value travel as extras t1, t2 and t3. The test shows the value stored
		// under the id, so the id names the slot.
		Intent intent = new Intent("com.skyisland.BWEMobile.SaveService");
		intent.putExtra("t1", key);
		intent.putExtra("t2", id);
		intent.putExtra("t3", value);
		sActivity.sendBroadcast(intent);
	}
}
