// Stand-in for the 360 SDK sample's user-info request to the sign-in service (not rebuilt):
// it keeps the listener for the service's answer, which only a test gives.
package com.qihoo.gamecenter.sdk.demosp.utils;

import android.content.Context;

public class QihooUserInfoTask {

	/** The listener of the last request, waiting for the sign-in service's answer. */
	public static QihooUserInfoListener listener = null;

	public static QihooUserInfoTask newInstance() {
		return new QihooUserInfoTask();
	}

	public void doRequest(Context context, String accessToken, String appKey, QihooUserInfoListener listener) {
		QihooUserInfoTask.listener = listener;
	}
}
