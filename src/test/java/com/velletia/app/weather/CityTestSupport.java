package com.velletia.app.weather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velletia.app.sidebar.TabAction;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.model.CitiesTable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the city tests: saved cities, the app's start with "Manage", waiting, reading the screen. */
final class CityTestSupport {

	static void addCity(String code, String name, int orderNr) {
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		cv.put("name", name);
		cv.put("province", "");
		cv.put("country", "");
		cv.put("latitude", 0d);
		cv.put("longitude", 0d);
		cv.put("orderNr", orderNr);
		RuntimeEnvironment.getApplication().getContentResolver().insert(WeatherContentProvider.CITY_CONTENT_URI, cv);
	}

	/** The current-location row as the service fills it. */
	static void setCurrentLocation(String code, String name) {
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		cv.put("name", name);
		cv.put("showEntry", 1);
		RuntimeEnvironment.getApplication().getContentResolver().update(WeatherContentProvider.CITY_CONTENT_URI, cv,
				CitiesTable.COLUMN_IS_CURRENT_LOCATION + "=?", new String[] { "1" });
	}

	static FragmentTabsActivity startManage() {
		FragmentTabsActivity activity = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
		activity.onTabSelected(TabAction.MANAGE);
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Loaders and tasks run on background threads: idle the main looper until cond holds. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		idle();
		assertTrue(cond.getAsBoolean());
	}

	/** The list of the fragment shown under the tag ("TAB_MANAGE" or the search's tag). */
	static ListView list(FragmentTabsActivity activity, String tag) {
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
	}

	/** The texts of the list's rows as its adapter renders them (inside DragSortListView's wrappers). */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			while (row instanceof ViewGroup) {
				row = ((ViewGroup) row).getChildAt(0);
			}
			texts.add(((TextView) row).getText().toString());
		}
		return texts;
	}

	/** A shown view of the tree that displays the text, or null. */
	static TextView findText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View decor(FragmentTabsActivity activity) {
		return activity.getWindow().getDecorView();
	}
}
