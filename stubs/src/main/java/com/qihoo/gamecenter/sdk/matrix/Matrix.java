// Stand-in for the 360 game-centre SDK's entry (sign-in and billing are not rebuilt): opens the
// SDK screen it is given and keeps the callback for the SDK user's answer, which only a test gives.
package com.qihoo.gamecenter.sdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {

	/** The callback of the last screen opened, waiting for the SDK user's answer. */
	public static IDispatcherCallback callback = null;

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		invokeActivity(context, intent, callback);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		Matrix.callback = callback;
		context.startActivity(intent);
	}

	/** The app key, from the manifest's meta-data "qihoo_app_key". */
	public static String getAppKey(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString("qihoo_app_key");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
