package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	AppActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** The Lua global functions called so far, as "name(value)". */
	static List<String> lua() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** The SDK screen that the last call opened, checked for its function code. */
	Intent sdkScreen(int functionCode) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(functionCode, intent.getIntExtra("function_code", 0));
		return intent;
	}

	@Test
	public void startsSaveServiceAndSignsInThroughLua() {
		assertEquals(SaveService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		AppActivity.doSdkLogin();
		sdkScreen(257);
		Matrix.callback.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"token-1\"}}");

		assertTrue(lua().contains("getTokenResult(token-1)"));
	}
}
