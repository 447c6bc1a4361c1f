/*
 * Checks the settings tab in the full app. The four toggles start checked and each click is stored
 * in the shared preferences. The sound toggle decides whether a Unity tab sends Root.MuteOn() or
 * Root.MuteOff(). A second app start shows the stored states.
 */
package com.velletia.app.settings;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.ToggleButton;

import com.velletia.app.R;
import com.velletia.app.settings.view.SettingsFragment;
import com.velletia.app.tabs.Start;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.galletra.androidlib.utils.XUTSharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Returns the latest message starting with Root.Mute, or null when none was sent.
	 */
	private static String lastMute() {
		String last = null;
		for (String m : Start.unity()) {
			if (m.startsWith("Root.Mute")) {
				last = m;
			}
		}
		return last;
	}

	@Test
	public void togglesStoreAllFourAndSoundReachesUnity() {
		FragmentTabsActivity a = Start.app();
		Start.tab(a, "TAB_SETTINGS");
		// a tab without Unity mutes it whatever the setting
		assertEquals("Root.MuteOn()", lastMute());
		int[] ids = { R.id.toggleSound, R.id.toggleTemperature, R.id.toggleSpeed, R.id.toggleLength };
		String[] keys = { SettingsFragment.PREF_BOOL_SOUND_ACTIVE, SettingsFragment.PREF_BOOL_TEMPERATURE_METRIC,
				SettingsFragment.PREF_BOOL_SPEED_METRIC, SettingsFragment.PREF_BOOL_LENGTH_METRIC };
		// Every toggle is checked on a fresh start.
		for (int id : ids) {
			assertTrue(((ToggleButton) a.findViewById(id)).isChecked());
		}
		a.findViewById(R.id.toggleSpeed).performClick();
		SharedPreferences prefs = XUTSharedPreferencesHelper.getInstanceIfExisting().getAppPreferences(a);
		for (String key : keys) {
			// Only the speed key becomes false. The default passed here is false, so a key that
			// was never stored also fails the other three checks.
			assertEquals(key, !key.equals(SettingsFragment.PREF_BOOL_SPEED_METRIC), prefs.getBoolean(key, false));
		}
		Start.tab(a, "TAB_WEATHER");
		// With sound on, switching to the weather tab unmutes Unity.
		assertEquals("Root.MuteOff()", lastMute());
		Start.tab(a, "TAB_SETTINGS");
		a.findViewById(R.id.toggleSound).performClick();
		assertFalse(prefs.getBoolean(SettingsFragment.PREF_BOOL_SOUND_ACTIVE, true));

		Start.tab(a, "TAB_WEATHER");
		assertEquals("Root.MuteOn()", lastMute());

		// a new start shows the stored toggles
		FragmentTabsActivity b = Start.app();
		Start.tab(b, "TAB_SETTINGS");
		// The second activity reads the same preferences, so sound and speed stay off while length
		// stays on.
		assertFalse(((ToggleButton) b.findViewById(R.id.toggleSound)).isChecked());
		assertFalse(((ToggleButton) b.findViewById(R.id.toggleSpeed)).isChecked());
		assertTrue(((ToggleButton) b.findViewById(R.id.toggleLength)).isChecked());
	}
}
