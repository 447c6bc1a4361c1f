/*
 * Checks that AlertDialogFragment sends button clicks to the fragment of the current tab, when
 * that fragment implements AlertDialogCallbackListener. A listening tab is added at run time to
 * both the tab controller and the TabHost. Dialogs are then shown and clicked on the weather tab
 * and on the new tab, and the callbacks are recorded in a shared list.
 */
package com.velletia.app.shared;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.SherlockFragment;
import com.velletia.app.R;
import com.velletia.app.shared.view.AlertDialogFragment;
import com.velletia.app.tabs.Start;
import com.velletia.app.tabs.model.StumpTabFactory;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

	/**
	 * Static, so the nested fragment created by the tab machinery can write to it; it is cleared
	 * at the start of the test.
	 */
	static final List<String> heard = new ArrayList<String>();

	/** a tab fragment that listens to dialog clicks */
	public static class Listening extends SherlockFragment implements AlertDialogCallbackListener {
		public void onPositiveClick(String tag, Map<String, Integer> info) { heard.add("positive " + tag); }
		public void onNeutralClick(String tag) { heard.add("neutral " + tag); }
		public void onNegativeClick(String tag) { heard.add("negative " + tag); }
	}

	/**
	 * Idling after show lets the fragment create its dialog before the button is looked up; idling
	 * after the click lets the callback run before the caller asserts.
	 */
	private static void click(FragmentTabsActivity a, AlertDialogFragment d, String tag, int which) {
		d.show(a.getSupportFragmentManager(), tag);
		Start.idle();
		((AlertDialog) d.getDialog()).getButton(which).performClick();
		Start.idle();
	}

	@Test
	public void buttonClicksReachTheListeningTab() {
		FragmentTabsActivity a = Start.app();
		heard.clear();
		// the weather tab does not listen: nothing happens
		click(a, AlertDialogFragment.newInstance(R.string.keyNotice, R.string.keyOpenWeatherProWebsite,
				R.string.keyOpenBrowser, R.string.keyCancel), "D0", DialogInterface.BUTTON_POSITIVE);

		// The controller learns the fragment class for the tag, and the TabHost gets a matching
		// spec whose content comes from StumpTabFactory; Start.tab needs the spec to exist in the
		// host.
		a.mTabController.addTab("TAB_LISTENING", (TabWidget) a.findViewById(android.R.id.tabs),
				R.string.keyNotice, R.drawable.selector_tabicon_more, Listening.class, null, false, false);
		TabHost host = (TabHost) a.findViewById(android.R.id.tabhost);
		host.addTab(host.newTabSpec("TAB_LISTENING").setIndicator("").setContent(new StumpTabFactory(a)));
		Start.tab(a, "TAB_LISTENING");
		click(a, AlertDialogFragment.newInstance(R.string.keyNotice, R.string.keyOpenWeatherProWebsite,
				R.string.keyOpenBrowser, R.string.keyCancel), "D1", DialogInterface.BUTTON_POSITIVE);
		click(a, AlertDialogFragment.newInstance(R.string.keyNotice, R.string.keyOpenWeatherProWebsite,
				R.string.keyOpenBrowser, R.string.keyCancel), "D2", DialogInterface.BUTTON_NEGATIVE);
		// This three-argument form has only one button, clicked here as the neutral one.
		click(a, AlertDialogFragment.newInstance(R.string.keyNotice, R.string.keyPhotosInfoText,
				R.string.keyCancel), "D3", DialogInterface.BUTTON_NEUTRAL);
		// Nothing from D0 appears, and the order matches the clicks.
		assertEquals("[positive D1, negative D2, neutral D3]", heard.toString());
	}
}
