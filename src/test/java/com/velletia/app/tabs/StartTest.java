/*
 * Robolectric tests of how FragmentTabsActivity starts. They cover the splash overlay's timing,
 * the first tab shown, which tab specs exist with and without a camera, the first-start info
 * dialog and its preference, and the tab bar placed under the content. Each test builds the
 * activity through Start.app() and moves the main looper forward to reach the state it checks. The
 * third test swaps TabHost for the PlatformTabHost shadows.
 */
package com.velletia.app.tabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;

import com.velletia.app.R;
import com.velletia.app.sidebar.TabAction;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.WeatherDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashFadesOverWeatherTabAndUnity() {
		// The camera feature is declared before the activity is built. With it, TAB_PHOTO has a
		// spec here; the second test leaves it out and finds no TAB_PHOTO spec.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		FragmentTabsActivity a = Start.app();
		View splash = a.findViewById(R.id.boxSplashOverlay);
		// At 2400 ms the overlay is still visible and has no animation. After 1200 ms more, 3600
		// ms in all, it is GONE and the action bar shows.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertNull(splash.getAnimation());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(View.GONE, splash.getVisibility());
		assertTrue(a.getSupportActionBar().isShowing());

		assertEquals(FragmentTabsActivity.TAB_TAG_WEATHER_OVERVIEW,
				((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertTrue(Start.shows(a, FragmentTabsActivity.TAB_TAG_WEATHER_OVERVIEW));
		// the Unity view lies behind the tab's fragment
		ViewGroup content = (ViewGroup) a.findViewById(R.id.realtabcontent);
		// Child 0 of realtabcontent is drawn first, so the TAG_UNITY fragment's view sits under
		// the tab's own fragment.
		assertSame(a.getSupportFragmentManager().findFragmentByTag("TAG_UNITY").getView(), content.getChildAt(0));
		for (String tag : new String[] { "TAB_WEATHER", "TAB_PHOTO", "TAB_PLAYGROUND", "TAB_SETTINGS", "TAB_IMPRINT" }) {
			assertNotNull(tag, Start.spec(a, tag));
		}
		// Tags outside the five above get no spec, so Start.spec returns null for TAB_SHOP.
		assertNull(Start.spec(a, "TAB_SHOP"));
		// The launch queues a start of WeatherDataService. getNextStartedService takes the first
		// queued intent.
		assertEquals(WeatherDataService.class.getName(), shadowOf(a.getApplication()).getNextStartedService()
				.getComponent().getClassName());
	}

	@Test
	public void metricInfoOnlyOnFirstEnglishStart() {
		FragmentTabsActivity a = Start.app();
		assertNull(Start.spec(a, "TAB_PHOTO"));
		// no camera, no Photo in the drawer: Weather, Manage, Play, Settings, Imprint
		assertEquals(5, ((ListView) a.findViewById(R.id.lv)).getCount());
		// On this first start, the latest dialog is the info dialog. Its positive button dismisses
		// it and stores metricInfo as true.
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle();
		assertFalse(info.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("metricInfo", false));

		a = Start.app();
		// A second launch leaves the same dialog as the latest one, so no new dialog opened once
		// metricInfo was stored.
		assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
		// no weather page and so no back listener: Back leaves
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(shadows = { PlatformTabHost.class, PlatformTabHost.Spec.class })
	public void tabBarUnderTheContentFollowsTheDrawer() {
		FragmentTabsActivity a = Start.app();
		TabWidget bar = (TabWidget) a.findViewById(android.R.id.tabs);
		// Manage is in the drawer but not in the bar, so the bar holds 4 tabs.
		assertEquals(4, bar.getTabCount());
		assertTrue(bar.getHeight() > 0);
		// The bar's top equals the content's bottom, so the bar sits right under the tab content.
		assertEquals(a.findViewById(R.id.realtabcontent).getBottom(), bar.getTop());

		a.onTabSelected(TabAction.SETTINGS);
		// Choosing Settings from the drawer selects the bar's third tab, index 2.
		assertTrue(bar.getChildTabViewAt(2).isSelected());
		Start.tab(a, "TAB_WEATHER");
		assertTrue(Start.shows(a, "TAB_WEATHER"));
		// Manage is not in the bar, which still highlights Weather: a tap on Weather shows it
		a.onTabSelected(TabAction.MANAGE);
		// The bar still marks Weather while Manage is shown. Clicking tab 0 must still switch back
		// to Weather, even though it is already the selected tab.
		bar.getChildTabViewAt(0).performClick();
		Start.idle();
		assertTrue(Start.shows(a, "TAB_WEATHER"));
	}
}
