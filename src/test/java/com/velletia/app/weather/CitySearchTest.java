/*
 * Tests the city search that the Manage tab's add menu item opens. Each test starts a FeedServer,
 * which tearDown stops. Setup saves Munich and Hamburg and waits until Manage lists them.
 * openSearch clicks the menu item and returns the search fragment's list, and view() finds a view
 * inside that fragment on each call. manage() returns null while Manage is hidden, so waiting on
 * it detects the return from the search.
 */
package com.velletia.app.weather;

import static com.velletia.app.weather.CityTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velletia.app.R;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.view.CitySearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import feedstub.FeedServer;

/** "Add" opens the search, which asks the feed stub and saves the tapped city. */
@RunWith(RobolectricTestRunner.class)
public class CitySearchTest {

	private FeedServer feed;
	private FragmentTabsActivity activity;

	@Before
	public void start() throws Exception {
		// Started per test so the search's requests get answers; stop() closes it after each test.
		feed = FeedServer.start();
		// numbered 1..n, as a drag leaves them
		addCity("10865", "Munich", 1);
		addCity("10147", "Hamburg", 2);
		activity = startManage();
		waitFor(() -> manage().equals(asList("Munich", "Hamburg")));
	}

	@After
	public void stop() {
		feed.stop();
	}

	/** The rows of the "Manage" list as shown now; its fragment makes a new list each time it is shown again. */
	private List<String> manage() {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("TAB_MANAGE");
		// Returns null when the Manage fragment is not visible, for example while the search is
		// shown.
		return f.isVisible() ? rows(list(activity, "TAB_MANAGE")) : null;
	}

	private ListView openSearch() {
		// Clicks the activity's options menu item through the Robolectric shadow.
		shadowOf(activity).clickMenuItem(R.id.menu_city_add);
		idle();
		return list(activity, CitySearchFragment.TAG_WEATHER_LOCATION_ADD);
	}

	private View view(int id) {
		return activity.getSupportFragmentManager().findFragmentByTag(CitySearchFragment.TAG_WEATHER_LOCATION_ADD)
				.getView().findViewById(id);
	}

	private EditText field() {
		return (EditText) view(R.id.editSearch);
	}

	private void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void searchListsMatchesAndTheTappedCityIsSavedOnce() throws Exception {
		ListView found = openSearch();
		assertEquals("Clear", ((TextView) view(R.id.imageButtonClear)).getText().toString());
		// The search action on an empty field hides the progress bar and keeps the button box
		// visible.
		field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals(View.GONE, view(R.id.progressbar_searching).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.boxButtons).getVisibility());

		field().setText("Ber");
		view(R.id.textButtonSearch).performClick();
		waitFor(() -> found.isShown());
		// The search for Ber gives three matches, each shown as name, province and country.
		assertEquals(asList("Berlin, Berlin, Germany", "Bern, Bern, Switzerland", "Bergen, Hordaland, Norway"), rows(found));

		// a touch on the field returns to typing; the keyboard's action searches again
		long now = SystemClock.uptimeMillis();
		field().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		field().setText("Xyz");
		field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Xyz matches nothing, so the empty view shows and the result list is hidden.
		waitFor(() -> view(android.R.id.empty).isShown());
		assertFalse(found.isShown());

		field().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		field().setText("Ber");
		field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> found.isShown());
		tap(found, 0);
		// Tapping Berlin saves it and returns to Manage, where it joins the end of the list.
		waitFor(() -> manage().equals(asList("Munich", "Hamburg", "Berlin")));

		ListView again = openSearch();
		field().setText("Ber");
		view(R.id.textButtonSearch).performClick();
		waitFor(() -> again.isShown());
		tap(again, 0);
		waitFor(() -> manage() != null);
		// Tapping Berlin a second time returns to Manage with the list unchanged, so the city is
		// stored only once.
		assertEquals(asList("Munich", "Hamburg", "Berlin"), manage());
	}

	@Test
	public void currentLocationOffersTheNearestCity() throws Exception {
		ListView found = openSearch();
		view(R.id.textButtonAddCurrentLocation).performClick();
		// No last known location is set yet, so the current-location search shows the empty view.
		waitFor(() -> view(android.R.id.empty).isShown());

		Location berlin = new Location(LocationManager.NETWORK_PROVIDER);
		berlin.setLatitude(52.5);
		berlin.setLongitude(13.4);
		// Sets a network location near Berlin for the next current-location request.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, berlin);

		field().setText("Ber");
		view(R.id.textButtonSearch).performClick();
		waitFor(() -> found.isShown());
		view(R.id.textButtonAddCurrentLocation).performClick();
		// After the search shows three matches, the current-location button narrows the list to
		// one row, the match nearest to the location.
		waitFor(() -> rows(found).size() == 1);
		assertEquals(asList("Berlin, Berlin, Germany"), rows(found));
		tap(found, 0);
		waitFor(() -> manage().equals(asList("Munich", "Hamburg", "Berlin")));
	}

	@Test
	public void backDuringTheLocationSearchReturnsToManage() throws Exception {
		openSearch();
		view(R.id.textButtonAddCurrentLocation).performClick();
		activity.onBackPressed();
		// The sleep gives background work started before Back time to finish before the wait.
		Thread.sleep(300);
		waitFor(() -> manage() != null);
		// Back during the location search returns to Manage with no city added.
		assertEquals(asList("Munich", "Hamburg"), manage());
	}

	@Test
	public void feedDownShowsTheEmptyHint() throws Exception {
		feed.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The stopped server's port is set as the HTTP proxy, so search requests fail and the
		// fragment shows its empty view.
		System.setProperty("http.proxyPort", String.valueOf(feed.getPort()));
		openSearch();
		field().setText("Ber");
		view(R.id.textButtonSearch).performClick();
		waitFor(() -> view(android.R.id.empty).isShown());
	}
}
