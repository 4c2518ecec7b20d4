// Stand-in for the 360 game-centre SDK (not here): the answer of an SDK screen, as JSON text.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
