/*
 * Under the German locale qualifier, starts the full app and checks four things: no alert dialog
 * is shown, the drawer list has six rows, and a shop tab exists. Its button logs BTN_SHOP to the
 * FlurryAgent tag and starts a view intent for the localized shop link.
 */
package com.velletia.app.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.velletia.app.R;
import com.velletia.app.tabs.Start;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class ShopTest {

	@Test
	public void germanStartHasShopOpeningTheLink() {
		FragmentTabsActivity a = Start.app();
		// A fresh start must show no alert dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(6, ((ListView) a.findViewById(R.id.lv)).getAdapter().getCount());
		assertNotNull(Start.spec(a, "TAB_SHOP"));
		Start.tab(a, "TAB_SHOP");
		ShadowLog.clear();
		a.findViewById(R.id.buttonShop).performClick();
		assertEquals("BTN_SHOP", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The link is compared with the string resource, so it follows the German value.
		assertEquals(a.getString(R.string.keyShopLink), browser.getDataString());
	}
}
