/*
 * Holds the SQL schema, column names and queries for a table of photos where each row stores a
 * photo path and a thumbnail path, and runs the photo select through the shared database adapter
 * on Velletia.
 */
package com.velletia.app.photo.model;

import android.database.Cursor;

import com.velletia.app.Velletia;

public class PhotosTable
{
    /**
     * PhotosTable.TABLE_NAME is a compile-time constant, so this statement gets the table name
     * even though TABLE_NAME is declared below.
     */
    public static final String SQL_CREATE = "CREATE TABLE " + PhotosTable.TABLE_NAME +
            " (_id integer primary key autoincrement," +
            "filename text not null, " +
            "thumb text not null " +
            ")";
    public static final String SQL_DROP = "DROP TABLE IF EXISTS " + PhotosTable.TABLE_NAME;

    // Table Column names
    public static final String TABLE_NAME = "photos";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_THUMB = "thumb";

    // Array of columns
    public static final String[] PROJECTION_ALL = { COLUMN_ID, COLUMN_FILENAME, COLUMN_THUMB };
    public static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_FILENAME, COLUMN_THUMB };

    /**
     * The table and column names are written out here, so renaming any column constant means
     * editing this string as well.
     */
    public static final String SQL_SELECT_PHOTOS = "SELECT _id, filename, thumb FROM photos";
    public static final String SQL_SELECT_ALL = "SELECT * FROM photos";

    public static Cursor getPhotos()
    {
        return Velletia.mDBAdapter.getCursorForRawQuery(SQL_SELECT_PHOTOS);
    }
}
