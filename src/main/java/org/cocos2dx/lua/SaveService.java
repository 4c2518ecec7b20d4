/*
 * Runs as a background Service that receives a protected broadcast, encrypts its text with a key
 * sent in the same broadcast, Base64-encodes it and stores it in the private "SystemSave"
 * preferences under a given id. Each start of the service resets a 15-minute timer; when it fires,
 * a message to the main-thread Handler stops the service, and onDestroy cancels the timer and
 * unregisters the receiver.
 */
package org.cocos2dx.lua;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;

import java.util.Timer;
import java.util.TimerTask;

public class SaveService extends Service {

	private BroadcastReceiver mReceiver = null;
	private final String actionName = "com.skyisland.BWEMobile.SaveService";
	private final String permissionName = "com.skyisland.BWEMobile.permission.SAVE";

	private Timer mTimer = null;
	private TimerTask mTimerTask = null;

	private Handler handler = null;
	/**
	 * 15 × 60 × 1000 = 900,000 ms, that is 15 minutes.
	 */
	private final long time = 15 * 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerListener();

		exitHandler();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		countdown();
	}

	@Override
	public void onDestroy() {
		if (null != mTimer) {
			mTimer.cancel();
		}
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void registerListener() {
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter only admits this one action, so the check matches every broadcast
				// that reaches the receiver.
				if (action.equals(actionName)) {
					// The encryption and the preference commit run on a new thread so the
					// receiver's callback returns at once; extras t1, t2 and t3 are the key, the
					// storage id and the plain text.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Bundle bd = intent.getExtras();
							String key = bd.getString("t1");
							String id = bd.getString("t2");
							String value = bd.getString("t3");
							xmlWrite(key, id, value);
						}
					}).start();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(actionName);
		// Only senders holding permissionName can deliver to this receiver.
		registerReceiver(mReceiver, filter, permissionName, null);
	}

	private void exitHandler() {
		// Created in onCreate, so it is bound to the main looper; the timer thread sends it a
		// message with what = 1, and stopSelf then runs on the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (1 == msg.what) {
					stopSelf();
				}
			}
		};
	}
	
	/**
	 * Cancels any earlier timer and task before scheduling a new one, so each onStart moves the
	 * stop point to 15 minutes from now.
	 */
	private void countdown() {
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
		
		mTimer = new Timer();

		if (null != mTimerTask) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);

			}
		};

		mTimer.schedule(mTimerTask, time);
	}

	/**
	 * Returns the result of commit, which is true when the value was written. The id is the key in
	 * the preferences, so writing the same id again replaces the old value.
	 */
	public boolean xmlWrite(String key, String id, String xml) {

		// RC4 加密
		xml = RC4(key, xml);

		// Base64 编码
		byte[] buf = Base64.encode(xml.getBytes(), Base64.DEFAULT);
		xml = new String(buf);

		SharedPreferences userInfo = getApplicationContext()
				.getSharedPreferences("SystemSave", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userInfo.edit();
		editor.putString(id, xml);
		return editor.commit();
	}

	/**
	 * Works on chars: each key char and each state value is masked to 0–255, and every input char
	 * is XORed with one keystream value, so chars above 255 keep their upper bits.
	 */
	private String RC4(String keys, String encrypt) {
		char t, i = 0, j = 0;
		char keyBytes[] = new char[256];
		char sbox[] = new char[256];
		for (i = 0; i < 256; i++) {
			keyBytes[i] = keys.charAt(i % keys.length());
			sbox[i] = i;
		}
		// Using the key data, initialize the Sbox
		for (i = 0, j = 0; i < 256; i++) {
			// Key scheduling: j moves by key char plus state value, and entries i and j are
			// swapped; the 256 key slots repeat the key cyclically.
			j = (char) ((keyBytes[i] + j + sbox[i]) & 0xFF);
			t = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = t;
		}
		// Encrypting the data
		i = j = 0;
		String result = "";
		for (int x = 0; x < encrypt.length(); x++) {
			i = (char) ((i + 1) & 0xFF);
			t = sbox[i];
			j = (char) ((j + t) & 0xFF);
			// The output byte is read after the swap, from the state entry at (S[i] + S[j]) mod
			// 256.
			char z = (char) ((sbox[i] + sbox[j]) & 0xFF);
			sbox[i] = sbox[j];
			sbox[j] = t;
			try {
				result = result
						+ new String(new char[]{ (char) (encrypt.charAt(x) ^ sbox[z])});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
