/*
 * Tests the Manage list of saved cities. Setup stores three cities with orderNr 3, 1 and 2, fills
 * the current-location row, opens Manage through CityTestSupport.startManage and waits for three
 * rows. The click and longPress helpers call the list's listeners with a row's view, position and
 * id, then idle the main looper so posted work runs. The tests check the sort order, a tap that
 * opens the weather pager on that city, drag reordering and the long-press delete mode. The
 * current-location row is not a Manage row, but its page shifts the pager indices.
 */
package com.velletia.app.weather;

import static com.velletia.app.weather.CityTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velletia.app.R;
import com.velletia.app.Velletia;
import com.velletia.app.shared.view.CheckableTextView;
import com.velletia.app.sidebar.TabAction;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.view.CustomViewPager;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "Manage" list of saved cities. */
@RunWith(RobolectricTestRunner.class)
public class CityManageTest {

	/**
	 * The fragment tag of the Manage tab, used both to find the list and in shownTab.
	 */
	private static final String MANAGE = "TAB_MANAGE";

	private FragmentTabsActivity activity;
	private ListView list;

	@Before
	public void start() throws Exception {
		// The cities are inserted out of order, so the list's sort shows: by orderNr it reads
		// Berlin (1), Hamburg (2), Munich (3).
		addCity("10865", "Munich", 3);
		addCity("10382", "Berlin", 1);
		addCity("10147", "Hamburg", 2);
		// This updates the existing isCurrentLocation=1 row to Bern. The Manage list still shows
		// only the three saved cities.
		setCurrentLocation("06631", "Bern");
		activity = startManage();
		list = list(activity, MANAGE);
		waitFor(() -> list.getChildCount() == 3);
	}

	private void click(int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	private void longPress(int position) {
		// The long-click listener is called directly, with the same arguments performItemClick
		// passes in click.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void listsSavedCitiesInOrderAndTapShowsThatCitysPage() throws Exception {
		assertEquals(asList("Berlin", "Hamburg", "Munich"), rows(list));
		// The first row's text is bold.
		assertEquals(Typeface.BOLD, ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getTypeface().getStyle());

		// Position 1 is Hamburg. The current location's page comes first (Bern 0, Berlin 1,
		// Hamburg 2), so the pager must land on item 2.
		click(1);

		assertEquals("TAB_WEATHER", shownTab());
		CustomViewPager pager = (CustomViewPager) decor(activity).findViewById(R.id.pagerWeather);
		waitFor(() -> pager.getCurrentItem() == 2);
		assertEquals("Hamburg", String.valueOf(activity.getSupportActionBar().getTitle()));
	}

	@Test
	public void tapFindsThePageWithoutCurrentLocationAndForANewCity() throws Exception {
		ContentValues hidden = new ContentValues();
		hidden.put("showEntry", 0);
		// With showEntry 0 the current location drops out of the pager, which then has 3 pages, so
		// Berlin becomes page 0.
		activity.getContentResolver().update(WeatherContentProvider.CITY_CONTENT_URI, hidden, "isCurrentLocation=1", null);
		activity.onTabSelected(TabAction.WEATHER);
		waitFor(() -> pager().getAdapter().getCount() == 3);
		activity.onTabSelected(TabAction.MANAGE);
		list = list(activity, MANAGE);
		waitFor(() -> list.getChildCount() == 3);
		click(0);
		waitFor(() -> "Berlin".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
		assertEquals(0, pager().getCurrentItem());

		activity.onTabSelected(TabAction.MANAGE);
		// Cologne has orderNr 4, so it becomes row 3 and, with no current-location page, pager
		// item 3.
		addCity("10513", "Cologne", 4);
		list = list(activity, MANAGE);
		waitFor(() -> list.getChildCount() == 4);
		// holds the weather tab's loader back, so the switch meets the pages from before the city was added
		SQLiteDatabase db = Velletia.mDBAdapter.getWritableDatabase();
		db.beginTransaction();
		click(3);
		db.endTransaction();
		waitFor(() -> "Cologne".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
		assertEquals(3, pager().getCurrentItem());
	}

	private CustomViewPager pager() {
		// The fragment and its pager are looked up again on each call rather than kept in a field.
		return (CustomViewPager) activity.getSupportFragmentManager().findFragmentByTag("TAB_WEATHER").getView().findViewById(R.id.pagerWeather);
	}

	@Test
	public void dragRewritesTheOrder() throws Exception {
		// Moving row 0 (Berlin) to 2 gives Hamburg, Munich, Berlin. Moving row 2 back to 1 gives
		// Hamburg, Berlin, Munich. The new order is polled because it appears only after posted
		// work runs.
		drag(0, 2);
		waitFor(() -> rows(list).equals(asList("Hamburg", "Munich", "Berlin")));
		drag(2, 1);
		waitFor(() -> rows(list).equals(asList("Hamburg", "Berlin", "Munich")));
	}

	@Test
	public void longPressDeletesAndTapOnlyClosesTheMode() throws Exception {
		// A long press on Hamburg opens a mode titled keyWeatherRemoveTitle. The row becomes
		// checked and takes the highlight_default background.
		longPress(1);
		assertNotNull(findText(decor(activity), activity.getString(R.string.keyWeatherRemoveTitle)));
		CheckableTextView row = (CheckableTextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
		assertTrue(row.isChecked());
		assertEquals(activity.getResources().getColor(R.color.highlight_default), ((ColorDrawable) row.getBackground()).getColor());

		// The delete action removes the checked Hamburg row and closes the mode.
		findText(decor(activity), activity.getString(R.string.keyWeatherDelete)).performClick();
		waitFor(() -> rows(list).equals(asList("Berlin", "Munich")));
		assertNull(findText(decor(activity), activity.getString(R.string.keyWeatherRemoveTitle)));

		longPress(0);
		// While the mode is open, a tap only closes it: the Manage tab stays shown and no weather
		// page opens.
		click(1);
		assertNull(findText(decor(activity), activity.getString(R.string.keyWeatherRemoveTitle)));
		assertEquals(MANAGE, shownTab());
	}

	private String shownTab() {
		// Manage is checked before Weather. The first visible fragment wins, and null means
		// neither is visible.
		for (String tag : asList(MANAGE, "TAB_WEATHER")) {
			android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.isVisible()) {
				return tag;
			}
		}
		return null;
	}

	/** A row dragged from one place and dropped at another, as the list reports the drop. */
	private void drag(int from, int to) {
		((DragSortListView) list).moveItem(from, to);
		// moveItem is what the list calls when a drop happens. Idling lets the resulting work run.
		idle();
	}
}
