/*
 * Stand-in for the cocos2d-x engine's Java-to-Lua bridge. The engine and the game's Lua scripts
 * are not part of this project; this class only records each call (and logs it) so that a run or
 * a test can read what the Java side handed to the game.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
	/** Each call as "function(value)", oldest first. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		calls.add(luaFunctionName + "(" + value + ")");
		Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + "(" + value + ")");
		return 0;
	}
}
