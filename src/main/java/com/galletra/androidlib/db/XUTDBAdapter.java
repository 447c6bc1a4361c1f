package com.galletra.androidlib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Arrays;

import com.velletia.app.shared.LoggingTags;

/**
 * Adapter object to manager SQLiteDatabase via SQLiteOpenHelper.
 * 
 */
public class XUTDBAdapter {

	public static final String KEY_INT_ID = "_id";
	public static final int COL_ID = 0;

	private final SQLiteOpenHelper mOpenHelper;
	/**
	 * Set only by getWritableDatabase() and null before its first call. Methods that use mDb
	 * without opening it first, like insertStatementAsTransaction(), need an earlier open.
	 */
	private SQLiteDatabase mDb;

	public XUTDBAdapter(SQLiteOpenHelper openHelper) {
		mOpenHelper = openHelper;
	}

	/**
	 * Calls the SQLiteOpenHelper.getWritableDatabase() method and returns the
	 * object. Inits the mDb for internal usage.
	 * 
	 * @return - the writable SQLiteDatabase
	 */
	public SQLiteDatabase getWritableDatabase() {
		// If the writable open throws, mDb falls back to a readable database, so later writes
		// through mDb can fail. An exception from the readable open is not caught.
		try {
			mDb = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			Log.e(LoggingTags.TAG_DB, "Cant open db for writing "
					+ ex.getMessage());
			mDb = mOpenHelper.getReadableDatabase();
		}

		return mDb;
	}

	/**
	 * Calls the SQLiteOpenHelper.getReadableDatabase() method and returns the
	 * object.
	 * 
	 * @return - the readable SQLiteDatabase
	 */
	public SQLiteDatabase getReadableDatabase() {
		// Does not assign mDb, so isDbOpen() and the methods that use mDb are not affected by this
		// call.
		return mOpenHelper.getReadableDatabase();
	}

	@Deprecated
	public void openForWriting() throws SQLException {
		getWritableDatabase();
	}

	@Deprecated
	public void openForReading() throws SQLException {
		// Like getReadableDatabase(), this leaves mDb unset.
		getReadableDatabase();
	}

	/**
	 * Executes a raw query and returns the result as cursor. You are
	 * responsible for closing the cursor after using it.
	 * 
	 * @param sql
	 * @return the result cursor object
	 */
	public Cursor getCursorForRawQuery(String sql) {
		// Opens through getWritableDatabase() so that mDb is set before the query uses it.
		getWritableDatabase();
		return mDb.rawQuery(sql, null);
	}

	/**
	 * Executes a raw query and returns the result as cursor. You are
	 * responsible for closing the cursor after using it. In the sql query you
	 * have to exactly put one '?' where the selectionArgument should be.
	 * 
	 * @param sql
	 * @param selectionArgument
	 * @return the result cursor object
	 */
	public Cursor getCursorForRawQuery(String sql, Object selectionArgument) {
		getWritableDatabase();
		// String.valueOf turns a null argument into the text "null", not into an SQL NULL.
		return mDb.rawQuery(sql,
				new String[] { String.valueOf(selectionArgument) });
	}

	/**
	 * Executes a raw query and returns the result as cursor. You are
	 * responsible for closing the cursor after using it. In the sql query you
	 * have to put as much '?' as selectionArgs you use.
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return the result cursor object
	 */
	public Cursor getCursorForRawQuery(String sql, String[] selectionArgs) {
		getWritableDatabase();
		return mDb.rawQuery(sql, selectionArgs);
	}

	public int getResultRowCountForQuery(String sql) {
		// The count is -1 only when no cursor came back; a query with no rows gives 0. The cursor
		// is closed here.
		int count = -1;
		Cursor c = getCursorForRawQuery(sql);
		if (c != null) {
			count = c.getCount();
			c.close();
		}

		return count;
	}

	/**
	 * Executes a raw sql statement.
	 * 
	 * @param sql
	 * @param bindArgs
	 */
	public void execSQL(String sql, String[] bindArgs) {
		getWritableDatabase();
		mDb.execSQL(sql, bindArgs);
	}

	/**
	 * Executes a sql statement without bind args as a transaction.
	 * 
	 * @param sql
	 */
	public void execSQLAsTransaction(String sql) {
		getWritableDatabase();
		// The statement is compiled before beginTransaction(), so an SQL error throws while no
		// transaction is open. If execute() throws, setTransactionSuccessful() is skipped and
		// endTransaction() rolls back.
		SQLiteStatement statement = mDb.compileStatement(sql);
		mDb.beginTransaction();
		try {
			statement.execute();
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			statement.close();
		}
	}

	/**
	 * Executes a sql statement with exactly one bind arg. It is efficient and
	 * prevents you from SQL injections.
	 * 
	 * @param sql
	 */
	public void execSQLAsTransaction(String sql, Object selectionArgument) {
		getWritableDatabase();
		SQLiteStatement statement = mDb.compileStatement(sql);
		// The value is bound as text at index 1, because statement parameter indexes start at 1.
		statement.bindString(1, String.valueOf(selectionArgument));
		mDb.beginTransaction();
		try {
			statement.execute();
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			statement.close();
		}
	}

	/**
	 * Executes a sql statement with several bind args. It is efficient and
	 * prevents you from SQL injections.
	 * 
	 * @param sql, the count of bind args depends on the length of strArgs array
	 * @param strArgs
	 */
	public void execSQLAsTransaction(String sql, String[] strArgs) {
		getWritableDatabase();

		SQLiteStatement statement = compileStatementAndBindAllArgsAsString(sql,
				strArgs);
		mDb.beginTransaction();
		try {
			statement.execute();
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			statement.close();
		}
	}

	/**
	 * Execute a string as transaction and returns the id of the inserted row.
	 * 
	 * @param sql
	 * @return - the id of the inserted row, sql operation failure returns -1.
	 */
	public long insertSQLAsTransaction(String sql, String strArg) {
		getWritableDatabase();
		SQLiteStatement statement = mDb.compileStatement(sql);
		statement.bindString(1, strArg);
		mDb.beginTransaction();
		try {
			// executeInsert() returns -1 when no row was inserted.
			long insertId = statement.executeInsert();
			mDb.setTransactionSuccessful();
			return insertId;
		} finally {
			mDb.endTransaction();
			statement.close();
		}
	}

	/**
	 * Inserts the values into the table as a transaction. Returns id of the
	 * inserted row.
	 * 
	 * @param table
	 * @param values
	 * @return - the id of the inserted row
	 */
	public int insertSQLAsTransaction(String table, ContentValues values) {
		getWritableDatabase();
		mDb.beginTransaction();
		try {
			// The nullColumnHack is an empty string. A failed insert returns -1, which stays -1
			// after the int cast.
			int id = (int) mDb.insert(table, "", values);
			mDb.setTransactionSuccessful();
			return id;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Execute a string as transaction and returns the id of the inserted row.
	 * 
	 * @param sql
	 * @return - the id of the inserted row, sql operation failure returns -1.
	 */
	public int insertSQLAsTransaction(String sql, String[] strArgs) {
		getWritableDatabase();

		SQLiteStatement statement = compileStatementAndBindAllArgsAsString(sql,
				strArgs);
		mDb.beginTransaction();
		try {
			long insertId = statement.executeInsert();
			mDb.setTransactionSuccessful();
			// A failure result of -1 stays -1 after the int cast.
			return (int) insertId;
		} finally {
			mDb.endTransaction();
			statement.close();
		}
	}

	/**
	 * Insert the content values into db as transaction
	 * 
	 * @param db
	 * @param tableName
	 * @param values
	 * @return - id of inserted row
	 */
	public static int insertSQLAsTransactionWithDB(SQLiteDatabase db,
			String tableName, ContentValues values) {
		// Works on the given db and never touches mDb, so it needs no adapter instance.
		db.beginTransaction();
		try {
			int id = (int) db.insert(tableName, "", values);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Inserts a sql statement into the database.
	 * 
	 * @param statement
	 * @return - the id of the inserted row
	 */
	public long insertStatementAsTransaction(SQLiteStatement statement) {
		// Precondition: mDb was set by an earlier getWritableDatabase() and the statement was
		// compiled against that same database. This method opens nothing.
		mDb.beginTransaction();
		try {
			long id = statement.executeInsert();
			mDb.setTransactionSuccessful();
			return id;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Deletes a row from a table as transaction.
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArg
	 * @return
	 */
	public int deleteSQLAsTransaction(String table, String whereClause,
			Object whereArg) {
		getWritableDatabase();
		mDb.beginTransaction();
		try {
			// Returns the number of rows deleted, or 0 if no row matches.
			int count = mDb.delete(table, whereClause,
					new String[] { String.valueOf(whereArg) });
			mDb.setTransactionSuccessful();
			return count;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Deletes a row from a table as transaction.
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public int deleteSQLAsTransaction(String table, String whereClause,
			String[] whereArgs) {
		getWritableDatabase();
		mDb.beginTransaction();
		try {
			int count = mDb.delete(table, whereClause, whereArgs);
			mDb.setTransactionSuccessful();
			return count;
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Updates the table for one parameter in a transaction.
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArg
	 * @return
	 */
	public int updateSQLAsTransaction(String table, ContentValues values,
			String whereClause, Object whereArg) {
		// Wraps the single argument in a one-element array.
		return updateSQLAsTransaction(table, values, whereClause,
				new String[] { String.valueOf(whereArg) });
	}

	/**
	 * Updates a table in a transaction.
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public int updateSQLAsTransaction(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		Log.d(LoggingTags.TAG_DB, "updateSQLAsTransaction() table: " + table
				+ " where: " + whereClause + ", whereArgs: " + Arrays.toString(whereArgs));
		getWritableDatabase();
		mDb.beginTransaction();
		try {
			int count = mDb.update(table, values, whereClause, whereArgs);
			mDb.setTransactionSuccessful();
			return count;
		} finally {
			mDb.endTransaction();
		}
	}

	public boolean isDbOpen() {
		// Returns false until getWritableDatabase() has run, and after close().
		return mDb != null && mDb.isOpen();
	}

	/**
	 * Closes the SQLiteOpenHelper object.
	 */
	public void close() {
		// Closes the database the helper opened. mDb then refers to a closed database until
		// getWritableDatabase() runs again.
		mOpenHelper.close();
	}

	/**
	 * Helper method to compiles a sql statement and binds all strings to the
	 * sql statement.
	 * 
	 * @param sql
	 * @param args
	 * @return
	 */
	private SQLiteStatement compileStatementAndBindAllArgsAsString(String sql,
			String[] args) {
		SQLiteStatement statement = mDb.compileStatement(sql);
		// Binds args[i] to parameter i + 1, so {"a", "b"} fills ?1 and ?2. Any further '?' stay
		// unbound and act as NULL.
		for (int i = 0; i < args.length; i++) {
			statement.bindString(i + 1, args[i]);
		}
		return statement;
	}
}
