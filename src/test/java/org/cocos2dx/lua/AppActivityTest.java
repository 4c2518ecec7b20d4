/*
 * Drives AppActivity's static Lua entry points under Robolectric and checks both sides of each
 * exchange. One side is the SDK screen a call opens: a ContainerActivity intent and its
 * function_code. The other is the Lua functions called back, read from log lines tagged
 * Cocos2dxLuaJavaBridge. SDK answers are injected by calling the callback kept in Matrix.callback,
 * and the user lookup's answer through QihooUserInfoTask.listener. Those holders and the log are
 * static, so an answer always goes to the last screen opened. Calls that need a user must follow
 * signIn.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoTask;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.skyisland.BWEMobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	AppActivity activity;

	@Before
	public void start() {
		// setup() runs onCreate, which sets AppActivity's statics and records the SaveService
		// start checked in the first test.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** The Lua global functions called so far, as "name(value)". */
	static List<String> lua() {
		List<String> calls = new ArrayList<>();
		// Only the bridge's tag is read, and in logging order, so the last entry is the latest Lua
		// call.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** The SDK screen that the last call opened, checked for its function code. */
	Intent sdkScreen(int functionCode) {
		// Each call takes the next queued intent off the shadow, so repeated calls check different
		// screens. If nothing was opened, the null intent makes the assertion fail with an
		// exception.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(functionCode, intent.getIntExtra("function_code", 0));
		return intent;
	}

	/** Signs in as Lua does, the SDK user and the sign-in service answering with the given user id. */
	void signIn(String userId) throws Exception {
		AppActivity.doSdkLogin();
		sdkScreen(257);
		// errno 0 with an access_token counts as a signed-in token. The id passed in is then given
		// as the user lookup's answer, and an empty id makes QihooUserInfo.isValid false.
		Matrix.callback.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"token-1\"}}");
		QihooUserInfoTask.listener.onGotUserInfo(
				QihooUserInfo.parseUserInfo(new JSONObject("{\"id\":\"" + userId + "\"}")));
	}

	void pay() {
		AppActivity.doSdkPay("order-1", "product-1", "gems", "600", "user-1", "player", "ext-1", "ext-2");
	}

	String lastLua() {
		List<String> calls = lua();
		// Throws if Lua has not been called yet.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void startsSaveServiceAndSignsInThroughLua() throws Exception {
		assertEquals(SaveService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());

		signIn("42");
		assertTrue(lua().contains("getTokenResult(token-1)"));
	}

	@Test
	public void signInBranches() throws Exception {
		AppActivity.doSdkLogin();
		// A nonzero errno sends the literal "error" to Lua.
		Matrix.callback.onFinished("{\"errno\":-1}");
		assertEquals("globleSigninError(error)", lastLua());

		AppActivity.doSdkLogin();
		// Success without an access_token only shows a toast.
		Matrix.callback.onFinished("{\"errno\":0,\"data\":{}}");
		assertEquals("get access_token failed!", ShadowToast.getTextOfLatestToast());

		// The two login screens opened above are still queued. Clearing them lets signIn's
		// sdkScreen see its own screen and lets the null check below hold.
		shadowOf(activity).clearNextStartedActivities();
		signIn("");
		AppActivity.doSdkBBS();
		assertNull(shadowOf(activity).getNextStartedActivity());

		signIn("42");
		AppActivity.doSdkBBS();
		// A valid user id, here 42, is what lets the forum screen open.
		sdkScreen(2049);
	}

	@Test
	public void quitAnsweredZeroKeepsTheGame() {
		AppActivity.doSdkQuit();
		sdkScreen(2050);
		// With which set to 0 the quit answer leaves the activity running.
		Matrix.callback.onFinished("{\"which\":0}");
		assertFalse(activity.isFinishing());
	}

	@Test
	public void forumNeedsSignInAndNetwork() throws Exception {
		AppActivity.doSdkBBS();
		assertNull(shadowOf(activity).getNextStartedActivity());

		signIn("42");
		// With no active network, Utils.isNetAvailable returns false, so the forum is refused even
		// when signed in.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		AppActivity.doSdkBBS();
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void antiAddictionQueryAnswers() throws Exception {
		signIn("42");
		String[] lua = {"antiAddictionQueryNeed(ok)", "antiAddictionQueryError(ok)", "antiAddictionQuerySuccess(ok)"};
		// Status 0, 1 and 2 map in order to the need, error and success Lua calls in the array.
		for (int status = 0; status < 3; status++) {
			AppActivity.doSdkAntiAddictionQuery();
			Intent intent = sdkScreen(2052);
			assertEquals("token-1", intent.getStringExtra("access_token"));
			assertEquals("42", intent.getStringExtra("qihoo_user_id"));
			Matrix.callback.onFinished("{\"error_code\":0,\"content\":{\"ret\":[{\"status\":" + status + "}]}}");
			assertEquals(lua[status], lastLua());
		}

		// These answers go to the callback of the last query screen. A nonzero error_code shows
		// error_msg, and content without a ret array shows the exception string.
		Matrix.callback.onFinished("{\"error_code\":5,\"error_msg\":\"busy\"}");
		assertEquals("busy", ShadowToast.getTextOfLatestToast());
		Matrix.callback.onFinished("{\"error_code\":0,\"content\":[]}");
		assertEquals(activity.getString(R.string.anti_addiction_query_exception), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void realNameRegistrationOpensWithUserId() throws Exception {
		signIn("42");
		AppActivity.doSdkRealNameRegister();
		assertEquals("42", sdkScreen(260).getStringExtra("qihoo_user_id"));
	}

	@Test
	public void payAnswers() throws Exception {
		pay();
		// With no signed-in user, pay opens nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		signIn("42");
		pay();
		Intent intent = sdkScreen(1025);
		assertEquals("order-1", intent.getStringExtra("app_order_id"));
		assertEquals("product-1", intent.getStringExtra("product_id"));
		assertEquals("600", intent.getStringExtra("amount"));
		assertEquals("http://localhost:8080/oc", intent.getStringExtra("notify_uri"));

		// error_code 0, 1, -1 and -2 each map to one Lua call.
		String[][] answers = {{"0", "paySuccess(ok)"}, {"1", "payFail(ok)"}, {"-1", "payCancel(ok)"}, {"-2", "beingPaid(ok)"}};
		for (String[] answer : answers) {
			Matrix.callback.onFinished("{\"error_code\":" + answer[0] + "}");
			assertEquals(answer[1], lastLua());
		}
		Matrix.callback.onFinished("not json");
		assertEquals(activity.getString(R.string.data_format_error), ShadowToast.getTextOfLatestToast());

		for (String code : new String[] {"4010201", "4009911"}) {
			Matrix.callback.onFinished("{\"error_code\":" + code + "}");
			assertEquals("needResignin(ok)", lastLua());
			// Clears the log so the needResignin checked below comes from the refused pay and not
			// from the answer above.
			ShadowLog.clear();
			pay();
			// Either code drops the sign-in, so the next pay opens nothing until signIn runs
			// again.
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals("needResignin(ok)", lastLua());

			signIn("42");
			pay();
			sdkScreen(1025);
		}
	}

	@Test
	public void saveStoresRc4ThenBase64() throws Exception {
		// Starts SaveService so it is running before the broadcasts are sent.
		Robolectric.buildService(SaveService.class).create().startCommand(0, 1);
		// a sender without the save permission is not heard
		PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		String[] permissions = app.requestedPermissions;
		app.requestedPermissions = new String[0];
		AppActivity.save("Key", "other", "Plaintext");
		// Delivers the queued broadcast now, while the permission is still missing, before the
		// permissions are restored.
		shadowOf(Looper.getMainLooper()).idle();
		app.requestedPermissions = permissions;
		AppActivity.save("Key", "slot", "Plaintext");
		shadowOf(Looper.getMainLooper()).idle();

		// the service writes on its own thread
		String stored = null;
		// The write happens off the test thread, so this polls up to 100 times at 20 ms, about two
		// seconds in all, before giving up.
		for (int tries = 0; stored == null && tries < 100; tries++) {
			Thread.sleep(20);
			stored = activity.getSharedPreferences("SystemSave", Context.MODE_PRIVATE).getString("slot", null);
		}
		// The broadcast sent without the permission stored nothing under its id.
		assertNull(activity.getSharedPreferences("SystemSave", Context.MODE_PRIVATE).getString("other", null));
		String decoded = new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8);
		// The stored text is Base64 of the ciphered bytes. Decoded, it must equal the fixed cipher
		// text expected for "Plaintext" under key "Key".
		assertEquals(new String(new char[] {0xBB, 0xF3, 0x16, 0xE8, 0xD9, 0x40, 0xAF, 0x0A, 0xD3}), decoded);
	}
}
