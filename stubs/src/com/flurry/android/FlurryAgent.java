/*
 * Stand-in for the Flurry analytics service: it sends nothing. Sessions and events are written to
 * the Android log under the tag "FlurryAgent" in place of being sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	public static final String TAG = "FlurryAgent";

	private static int sSessions = 0;
	private static boolean sLogEnabled = true;
	private static boolean sLogEvents = true;
	private static int sLogLevel = Log.INFO;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void setLogEvents(boolean logEvents) {
		sLogEvents = logEvents;
	}

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void onStartSession(Context context, String apiKey) {
		sSessions++;
		Log.i(TAG, "session start " + context.getClass().getSimpleName() + " (" + sSessions + " open, log "
				+ sLogEnabled + ", events " + sLogEvents + ", level " + sLogLevel + ")");
	}

	public static void onEndSession(Context context) {
		sSessions--;
		Log.i(TAG, "session end " + context.getClass().getSimpleName() + " (" + sSessions + " open)");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, eventId + " " + parameters);
	}
}
