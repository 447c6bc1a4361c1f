package com.galletra.androidlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velletia.app.shared.LoggingTags;

public class XUTDBOpenHelper extends SQLiteOpenHelper {

	/**
	 * Matched case-insensitively to find each table name; the trailing space is part of the match.
	 */
	private static final String START_CREATE_SQL = "create table ";

	private final String[] mCreateSqlStrings;
	private final String[] mCreateViewStrings;

	/**
	 * Names of the created tables, dropped in the onUpgrade() method.
	 */
	private final String[] mCreatedTableNames;

	/**
	 * Constructor: db can only be created or upgraded in the onCreate() or
	 * onUpgrade() method. Runs a String array with create SQL statements in the
	 * onCreate() method.
	 * 
	 * @param context
	 * @param dbName
	 *            - the name of the db
	 * @param createSqlStrings
	 *            - OPTIONAL: array string containing sql statements like
	 *            "create table table_name (...)"
	 * @param createViewStrings
	 *            - OPTIONAL: array string containing sql statements like
	 *            "create view table_name (...)"
	 * @param dbVersion
	 */
	public XUTDBOpenHelper(final Context context, final String dbName,
			final String[] createSqlStrings, final String[] createViewStrings,
			final SQLiteDatabase.CursorFactory factory, final int dbVersion) {
		super(context, dbName, factory, dbVersion);

		mCreateSqlStrings = createSqlStrings;
		mCreateViewStrings = createViewStrings;

		// There is one slot per create statement. A slot stays null when its statement lacks
		// "create table ".
		mCreatedTableNames = new String[mCreateSqlStrings == null ? 0
				: mCreateSqlStrings.length];
		for (int i = 0; i < mCreatedTableNames.length; i++) {
			String tupleSql = mCreateSqlStrings[i];
			int idx = tupleSql.toLowerCase().indexOf(START_CREATE_SQL);
			if (idx != -1) {
				idx += START_CREATE_SQL.length();
				// The name ends at the next space, so "create table cities (_id ...)" yields
				// "cities". With no space after the name, endIdx is -1 and substring throws.
				int endIdx = tupleSql.indexOf(' ', idx);
				mCreatedTableNames[i] = tupleSql.substring(idx, endIdx);
			}
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Log.i(LoggingTags.TAG_DB, "onCreate database!");

		// All tables are created before any views.
		if (mCreateSqlStrings != null) {
			for (final String sql : mCreateSqlStrings) {
				Log.i(LoggingTags.TAG_DB, sql);
				db.execSQL(sql);
			}
		}

		if (mCreateViewStrings != null) {
			for (final String sql : mCreateViewStrings) {
				Log.i(LoggingTags.TAG_DB, sql);
				db.execSQL(sql);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(LoggingTags.TAG_DB, "onUpgrade database from " + oldVersion
				+ " to " + newVersion);

		// Version 3 migrates in place and keeps existing rows, whatever oldVersion is. Every other
		// target drops the given views and the parsed tables and rebuilds them, which loses their rows.
		if (newVersion == 3) {
			db.execSQL("ALTER TABLE cities ADD COLUMN orderNr INTEGER DEFAULT 1");
			db.execSQL("CREATE TABLE weather ("
					+ "_id integer primary key autoincrement,"
					+ "city_code text not null, "
					+ "updated integer not null, " + "gson text not null)");

		} else {
			// simply deletes old views and tables and create new ones.
			if (mCreateViewStrings != null) {
				for (String sql : mCreateViewStrings) {
					db.execSQL("DROP VIEW IF EXISTS " + sql.trim().split("\\s+")[2]);
				}
			}
			for (String tableName : mCreatedTableNames) {
				if (tableName != null) {
					db.execSQL("DROP TABLE IF EXISTS " + tableName);
				}
			}
			onCreate(db);
		}
	}

}
