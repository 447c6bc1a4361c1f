package com.velletia.app.weather;

import static com.velletia.app.weather.CityTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velletia.app.R;
import com.velletia.app.shared.view.CheckableTextView;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Issue 4, jobs 1-3: the "Manage" list of saved cities. */
@RunWith(RobolectricTestRunner.class)
public class CityManageTest {

	private static final String MANAGE = "TAB_MANAGE";

	private FragmentTabsActivity activity;
	private ListView list;

	@Before
	public void start() throws Exception {
		addCity("10865", "Munich", 3);
		addCity("10382", "Berlin", 1);
		addCity("10147", "Hamburg", 2);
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
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void listsSavedCitiesInOrderAndTapShowsThatCitysPage() throws Exception {
		assertEquals(asList("Berlin", "Hamburg", "Munich"), rows(list));

		click(1);

		assertEquals("TAB_WEATHER", shownTab());
		// TODO weather page check
	}

	@Test
	public void dragRewritesTheOrder() throws Exception {
		drag(0, 2);
		waitFor(() -> rows(list).equals(asList("Hamburg", "Munich", "Berlin")));
		drag(2, 1);
		waitFor(() -> rows(list).equals(asList("Hamburg", "Berlin", "Munich")));
	}

	@Test
	public void longPressDeletesAndTapOnlyClosesTheMode() throws Exception {
		longPress(1);
		assertNotNull(findText(decor(activity), activity.getString(R.string.keyWeatherRemoveTitle)));
		CheckableTextView row = (CheckableTextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0);
		assertTrue(row.isChecked());
		assertEquals(activity.getResources().getColor(R.color.highlight_default), ((ColorDrawable) row.getBackground()).getColor());

		findText(decor(activity), activity.getString(R.string.keyWeatherDelete)).performClick();
		waitFor(() -> rows(list).equals(asList("Berlin", "Munich")));
		assertNull(findText(decor(activity), activity.getString(R.string.keyWeatherRemoveTitle)));

		longPress(0);
		click(1);
		assertNull(findText(decor(activity), activity.getString(R.string.keyWeatherRemoveTitle)));
		assertEquals(MANAGE, shownTab());
	}

	private String shownTab() {
		for (String tag : asList(MANAGE, "TAB_WEATHER")) {
			android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.isVisible()) {
				return tag;
			}
		}
		return null;
	}

	/** A finger on row "from", moved over row "to" and lifted, through the list's own touch handling. */
	private void drag(int from, int to) {
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		View a = list.getChildAt(from), b = list.getChildAt(to);
		float x = a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f, y1 = b.getTop() + b.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 12; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float y = y0 + (y1 - y0) * Math.min(i, 10) / 10f;
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
			ev.offsetLocation(-at[0], -at[1]);
			list.dispatchTouchEvent(ev);
			ev.recycle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
