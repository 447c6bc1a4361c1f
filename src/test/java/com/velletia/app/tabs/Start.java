package com.velletia.app.tabs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TabHost;

import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The app's start and a user's taps, shared by the tests of the tabs, the drawer and the dialogs. */
public final class Start {

	public static FragmentTabsActivity app() {
		FragmentTabsActivity a = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
		idle();
		return a;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** taps the tab with the given tag */
	public static void tab(FragmentTabsActivity a, String tag) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle();
	}

	public static TabHost.TabSpec spec(FragmentTabsActivity a, String tag) {
		return shadowOf((TabHost) a.findViewById(android.R.id.tabhost)).getSpecByTag(tag);
	}

	/** true when the fragment with this tag is attached in the tab content */
	public static boolean shows(FragmentTabsActivity a, String tag) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		return f != null && f.isAdded() && !f.isDetached() && f.getView() != null;
	}

	/** the messages the Unity stand-in received, as "object.method(arg)" */
	public static List<String> unity() {
		List<String> l = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			l.add(item.msg);
		}
		return l;
	}
}
