/*
 * Runs one table through XUTDBAdapter's insert, update, delete and raw-query helpers under
 * Robolectric. It checks the row ids and affected-row counts they return, and then checks that
 * close leaves the database shut.
 */
package com.galletra.androidlib.db;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XUTDBAdapterTest {

	@Test
	public void statementsRunInTransactionsWithArguments() {
		// Version 1 with a single create statement and no views builds table t fresh.
		XUTDBAdapter db = new XUTDBAdapter(new XUTDBOpenHelper(RuntimeEnvironment.getApplication(), "t.db",
				new String[] { "create table t (_id integer primary key autoincrement, name text)" }, null, null, 1));
		ContentValues v = new ContentValues();
		v.put("name", "a");
		// Each insert form returns the new row id, so the autoincrement table hands out 1, 2 and
		// 3: from ContentValues, from a single argument and from an argument array.
		assertEquals(1, db.insertSQLAsTransaction("t", v));
		assertEquals(2, db.insertSQLAsTransaction("insert into t (name) values (?)", "b"));
		assertEquals(3, db.insertSQLAsTransaction("insert into t (name) values (?)", new String[] { "c" }));
		db.execSQLAsTransaction("update t set name = ? where _id = ?", new String[] { "A", "1" });
		db.execSQLAsTransaction("delete from t where name = ?", "c");
		v.put("name", "B");
		// The where argument goes in as the integer 2, and update returns the changed-row count,
		// which is 1.
		assertEquals(1, db.updateSQLAsTransaction("t", v, "_id = ?", 2));
		// a where clause without arguments
		assertEquals(1, db.updateSQLAsTransaction("t", v, "_id = 2", (String[]) null));
		// Row 3 was deleted, so _id > 0 leaves rows 1 and 2, renamed to A and B.
		Cursor c = db.getCursorForRawQuery("select name from t where _id > ? order by _id", 0);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("A", c.getString(0));
		c.moveToNext();
		assertEquals("B", c.getString(0));
		c.close();
		assertEquals(1, db.deleteSQLAsTransaction("t", "name = ?", "A"));
		// A second delete of the same name matches nothing and returns 0.
		assertEquals(0, db.deleteSQLAsTransaction("t", "name = ?", "A"));
		assertEquals(1, db.getResultRowCountForQuery("select * from t"));
		assertTrue(db.isDbOpen());
		db.close();
		assertFalse(db.isDbOpen());
	}
}
