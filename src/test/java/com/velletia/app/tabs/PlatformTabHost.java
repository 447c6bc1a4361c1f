package com.velletia.app.tabs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Runs the platform's TabHost code, which puts the tab buttons into the TabWidget. */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
