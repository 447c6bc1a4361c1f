/*
 * Opens the imprint tab with the shared Start helpers and checks what its WebView was given.
 */
package com.velletia.app.imprint;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.velletia.app.R;
import com.velletia.app.tabs.Start;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ImprintTest {

	@Test
	public void imprintTabShowsRawPage() {
		FragmentTabsActivity a = Start.app();
		Start.tab(a, FragmentTabsActivity.TAB_TAG_IMPRINT);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) a.findViewById(R.id.webviewImprint))
				.getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("<h2>Imprint</h2>"));
		// The page went in through loadDataWithBaseURL as HTML text, not as a loaded URL.
		assertEquals("text/html", page.mimeType);
	}
}
