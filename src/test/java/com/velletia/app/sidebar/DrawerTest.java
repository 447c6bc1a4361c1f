/*
 * Drives the side drawer of the full app. The home menu item opens and closes it, and each list
 * row switches to its tab, moves the tab bar where possible and shows that row's indicator. The
 * last row opens the imprint page in a browser. settle() advances the main looper while drawing
 * frames, so the drawer's slide finishes before each assertion.
 */
package com.velletia.app.sidebar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.velletia.app.R;
import com.velletia.app.tabs.Start;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/**
	 * Set once the app starts, so that settle() can draw the window into an off-screen bitmap.
	 */
	private View decor;
	private Canvas frame;

	/** the drawer slides while frames are drawn: draw 1 s of them */
	private void settle() {
		// Sixty frames of 16 ms make about 0.96 s, treated as long enough for a full slide.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(frame);
		}
	}

	@Test
	public void homeTogglesDrawerAndItemsSwitchTabs() {
		// The device is given a camera before the app starts; the six rows checked below include
		// Photo.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		FragmentTabsActivity a = Start.app();
		decor = a.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size.
		frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		View left = a.findViewById(R.id.left_drawer);
		shadowOf(a).clickMenuItem(android.R.id.home);
		settle();
		assertTrue(drawer.isDrawerOpen(left));
		shadowOf(a).clickMenuItem(android.R.id.home);
		settle();
		assertFalse(drawer.isDrawerOpen(left));

		// English: Weather, Manage, Play, Photo, Settings, Imprint
		ListView lv = (ListView) a.findViewById(R.id.lv);
		assertEquals(6, lv.getAdapter().getCount());
		String[] tags = { "TAB_WEATHER", "TAB_MANAGE", "TAB_PLAYGROUND", "TAB_PHOTO", "TAB_SETTINGS" };
		// The order starts away from the weather tab and ends on it, so each click changes the
		// shown tab.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			shadowOf(a).clickMenuItem(android.R.id.home);
			settle();
			lv.performItemClick(null, i, 0);
			settle();
			assertTrue(tags[i], Start.shows(a, tags[i]));
			// the bar follows where the tab is in it (Manage is not)
			assertEquals(i == 1 ? tags[0] : tags[i], ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTabTag());
			assertFalse(drawer.isDrawerOpen(left));
			// Each row is rebuilt from the adapter, and only the chosen row's indicator is
			// visible.
			for (int j = 0; j < 6; j++) {
				View row = lv.getAdapter().getView(j, null, lv);
				assertEquals(tags[i] + j, j == i ? View.VISIBLE : View.INVISIBLE,
						row.findViewById(R.id.indicator).getVisibility());
			}
		}

		// Row 5, Imprint, switches no tab and starts a view intent at once, so no settle is
		// needed.
		lv.performItemClick(null, 5, 0);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.velletia.com/impressum", browser.getDataString());
	}
}
