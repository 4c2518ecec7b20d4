// Stand-in for the 360 SDK sample's listener (the SDK is not here): the answer of the user-info request.
package com.qihoo.gamecenter.sdk.demosp.utils;

public interface QihooUserInfoListener {

	void onGotUserInfo(QihooUserInfo userInfo);
}
