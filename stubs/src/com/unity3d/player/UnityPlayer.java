/*
 * Stand-in for the Unity engine's player (not rebuilt here). It is a plain coloured view in place
 * of the 3D scene and logs every message the app sends to the scene, so a run can read them.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public static final String TAG = "UnityPlayer";

	private final Bundle mSettings = new Bundle();

	public UnityPlayer(ContextWrapper wrapper) {
		super(wrapper);
		setBackgroundColor(Color.rgb(0x87, 0xCE, 0xEB));
	}

	/** Logs the message as "object.method(arg)". */
	public static void UnitySendMessage(String object, String method, String arg) {
		Log.i(TAG, object + "." + method + "(" + arg + ")");
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init " + glesMode);
	}

	public View getView() {
		return this;
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void configurationChanged(Configuration newConfig) {
	}
}
