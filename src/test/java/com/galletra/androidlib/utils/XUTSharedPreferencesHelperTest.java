/*
 * Checks XUTSharedPreferencesHelper's singleton. The first package name given wins, and resetting
 * the temp preferences leaves the app preferences untouched. The static mInstance is cleared by
 * reflection before the test and put back afterwards, so other tests keep whatever helper they
 * had.
 */
package com.galletra.androidlib.utils;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class XUTSharedPreferencesHelperTest {

	private Field instance;
	private Object before;

	@Before
	public void noHelperYet() throws Exception {
		instance = XUTSharedPreferencesHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		before = instance.get(null);
		// With no stored helper, getInstanceIfExisting must return null and the first init decides
		// the package.
		instance.set(null, null);
	}

	@After
	public void restore() throws Exception {
		instance.set(null, before);
	}

	@Test
	public void firstPackageStaysAndTempResetKeepsAppPrefs() {
		Context c = RuntimeEnvironment.getApplication();
		assertNull(XUTSharedPreferencesHelper.getInstanceIfExisting());
		XUTSharedPreferencesHelper first = XUTSharedPreferencesHelper.getInstanceAndInitWhenNeeded("com.first");
		// Calling the constructor directly does not replace the stored instance; later calls still
		// return first with its package.
		new XUTSharedPreferencesHelper("com.second");
		assertSame(first, XUTSharedPreferencesHelper.getInstanceAndInitWhenNeeded("com.third"));
		assertSame(first, XUTSharedPreferencesHelper.getInstanceIfExisting());

		first.getAppPreferencesEditor(c).putString("k", "app").commit();
		first.getAppTempPreferencesEditor(c).putString("k", "temp").commit();
		// The app preferences file is the first package name plus _preferences.
		assertEquals("app", c.getSharedPreferences("com.first_preferences", Context.MODE_PRIVATE).getString("k", null));

		// Both editors wrote key k; only the temp one must lose it.
		first.resetAppTempPreferences(c);
		assertFalse(first.getAppTempPreferences(c).contains("k"));
		assertEquals("app", first.getAppPreferences(c).getString("k", null));
	}
}
