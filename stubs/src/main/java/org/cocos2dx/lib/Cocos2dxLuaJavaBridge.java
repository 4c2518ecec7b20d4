// Stand-in for the cocos2d-x Lua-Java bridge (there is no Lua here): each call of a Lua global
// function is written to android.util.Log under the tag "Cocos2dxLuaJavaBridge" as "name(value)".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + "(" + value + ")");
	}
}
