/*
 * Checks XUTDBOpenHelper's create and upgrade paths on a single database file. A first open at
 * version 2 runs the table statements before the view statements. Moving to 3 keeps existing rows
 * and adds orderNr and a weather table. Moving to 4 rebuilds everything from the given statements.
 * The statement order is read from the log entries under the DB tag, which the test expects to
 * hold each executed statement.
 */
package com.galletra.androidlib.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velletia.app.shared.LoggingTags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XUTDBOpenHelperTest {

	/**
	 * The second statement gives every freshly built cities table exactly one row with default
	 * values.
	 */
	private static final String[] CITIES = { "create table cities (_id integer primary key autoincrement, name text)", "insert into cities default values" };
	private static final String[] VIEWS = { "create view names as select name from cities" };

	private static SQLiteDatabase open(int version, String[] views) {
		Context c = RuntimeEnvironment.getApplication();
		return new XUTDBOpenHelper(c, "u.db", CITIES, views, null, version).getWritableDatabase();
	}

	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void createsTablesThenViewsAndUpgrades() {
		SQLiteDatabase db = open(2, VIEWS);
		db.execSQL("insert into cities (name) values (?)", new Object[] { "Berlin" });
		// The view shows the default row plus Berlin: 2 rows.
		assertEquals(2, count(db, "select * from names"));
		List<String> sql = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LoggingTags.TAG_DB)) {
			sql.add(item.msg);
		}
		// The create table must be logged before the create view, since the view selects from
		// cities.
		assertTrue(sql.indexOf(CITIES[0]) >= 0 && sql.indexOf(CITIES[0]) < sql.indexOf(VIEWS[0]));
		db.close();

		// to 3: rows stay, orderNr and the weather table are added
		db = open(3, VIEWS);
		Cursor c = db.rawQuery("select name, orderNr from cities", null);
		assertTrue(c.moveToLast());
		assertEquals("Berlin", c.getString(0));
		// The last row is still Berlin and now carries orderNr 1.
		assertEquals(1, c.getInt(1));
		c.close();
		// The insert only succeeds if the version 3 upgrade created the weather table with these
		// three columns.
		db.execSQL("insert into weather (city_code, updated, gson) values (?, ?, ?)", new Object[] { "10382", 1, "{}" });
		db.close();

		// any other upgrade rebuilds the views and tables, default row again
		db = open(4, VIEWS);
		// After the rebuild only the default row is left, and orderNr is gone, because the table
		// now comes from CITIES alone.
		assertEquals(1, count(db, "select * from names"));
		Cursor rebuilt = db.rawQuery("select * from cities", null);
		assertEquals(-1, rebuilt.getColumnIndex("orderNr"));
		rebuilt.close();
	}
}
