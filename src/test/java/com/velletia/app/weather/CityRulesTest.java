/*
 * Tests WeatherContentProvider through the app's ContentResolver. It checks the MIME types of the
 * city and weather directory and item URIs, and that query, update and delete on an item URI apply
 * to that row and are ANDed with any selection. It also checks that an unknown path is rejected. A
 * second test checks that a city row is unique per code and isCurrentLocation flag. count() runs a
 * query and reports its row count.
 */
package com.velletia.app.weather;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.model.CityModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** City rules: the weather provider's URIs and the cities table's unique (code, isCurrentLocation). */
@RunWith(RobolectricTestRunner.class)
public class CityRulesTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private int count(Uri uri, String selection, String... args) {
		// try-with-resources closes the cursor once the count is read.
		try (Cursor c = resolver.query(uri, null, selection, args, null)) {
			return c.getCount();
		}
	}

	@Test
	public void dirAndItemUrisOfCitiesAndWeather() {
		for (Uri dir : new Uri[] { WeatherContentProvider.CITY_CONTENT_URI, WeatherContentProvider.WEATHER_CONTENT_URI }) {
			// Comparing by identity works because dir is read from the same static field.
			boolean city = dir == WeatherContentProvider.CITY_CONTENT_URI;
			String name = city ? "city" : "weather";
			assertEquals("vnd.android.cursor.dir/vnd.com.velletia.app.weather.contentprovider." + name, resolver.getType(dir));
			assertEquals("vnd.android.cursor.item/vnd.com.velletia.app.weather.contentprovider." + name,
					resolver.getType(Uri.withAppendedPath(dir, "3")));

			ContentValues cv = new ContentValues();
			if (city) {
				cv.put("code", "10382");
				cv.put("name", "Berlin");
				cv.put("province", "");
				cv.put("country", "");
				cv.put("latitude", 0d);
				cv.put("longitude", 0d);
			} else {
				cv.put("city_code", "10382");
				cv.put("gson", "{}");
				cv.put("updated", "17.12.2026 10:00");
			}
			Uri a = resolver.insert(dir, cv);
			// Only the code (or city_code) changes, so the second insert is a separate row. For
			// cities, a repeated code with the same flag would not be stored again.
			cv.put(city ? "code" : "city_code", "06631");
			Uri b = resolver.insert(dir, cv);
			// all includes rows already in the table, so the later counts are checked relative to
			// it: all - 1 after one delete, all - 2 after two.
			int all = count(dir, null);
			assertEquals(1, count(a, null));
			assertEquals(1, count(dir, "_id=?", String.valueOf(ContentUris.parseId(b))));

			ContentValues change = new ContentValues();
			change.put(city ? "name" : "gson", "x");
			assertEquals(1, resolver.update(a, change, null, null));
			// The item URI combined with _id=-1 updates 0 rows, so the selection narrows the id
			// rather than replacing it.
			assertEquals(0, resolver.update(a, change, "_id=?", new String[] { "-1" }));
			// On the directory URI only the selection applies. Here it matches both ids, so 2 rows
			// change.
			assertEquals(2, resolver.update(dir, change, "_id IN (?,?)",
					new String[] { a.getLastPathSegment(), b.getLastPathSegment() }));

			// Delete follows the same rule as update: the item URI plus a selection that fails
			// removes nothing.
			assertEquals(0, resolver.delete(b, "_id=?", new String[] { "-1" }));
			assertEquals(1, resolver.delete(b, null, null));
			assertEquals(all - 1, count(dir, null));
			assertEquals(1, resolver.delete(dir, "_id=?", new String[] { a.getLastPathSegment() }));
			assertEquals(all - 2, count(dir, null));
		}
		// The photos path matches no URI of the provider, so query must throw
		// IllegalArgumentException.
		Uri unknown = Uri.parse("content://com.velletia.app.weather.contentprovider/photos");
		try {
			resolver.query(unknown, null, null, null, null);
			fail("unknown URI accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aCityIsStoredOncePerCodeAndCurrentLocationFlag() {
		CityModel berlin = new CityModel();
		berlin.setCode("10382");
		berlin.setName("Berlin");
		berlin.setProvince("Berlin");
		berlin.setCountry("Germany");
		berlin.setCityLocation(new LatLng(52.52, 13.405));
		resolver.insert(WeatherContentProvider.CITY_CONTENT_URI, berlin.getContentValuesForInsert());
		resolver.insert(WeatherContentProvider.CITY_CONTENT_URI, berlin.getContentValuesForInsert());
		// The same model inserted twice gives one row for code 10382.
		assertEquals(1, count(WeatherContentProvider.CITY_CONTENT_URI, "code=?", "10382"));

		berlin.setCurrentLocation(true);
		// With the current-location flag set, the same code is a new row. Exactly one of the two
		// rows has isCurrentLocation=1 and showEntry=1.
		resolver.insert(WeatherContentProvider.CITY_CONTENT_URI, berlin.getContentValuesForInsert());
		assertEquals(2, count(WeatherContentProvider.CITY_CONTENT_URI, "code=?", "10382"));
		assertEquals(1, count(WeatherContentProvider.CITY_CONTENT_URI, "code=? AND isCurrentLocation=1 AND showEntry=1", "10382"));
	}
}
