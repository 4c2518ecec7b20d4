// Stand-in for the 360 SDK sample's user info (the SDK is not here): the user_me object's id.
package com.qihoo.gamecenter.sdk.demosp.utils;

import android.text.TextUtils;

import org.json.JSONObject;

public class QihooUserInfo {

	private String id;

	public static QihooUserInfo parseUserInfo(JSONObject userMe) {
		QihooUserInfo info = new QihooUserInfo();
		info.id = userMe.optString("id");
		return info;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(id);
	}

	public String getId() {
		return id;
	}
}
