package com.velletia.app.photo.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.velletia.app.Velletia;
import com.velletia.app.photo.model.PhotosTable;

public class PhotoContentProvider extends ContentProvider {

    private static final int PATH_TOKEN_PHOTOS = 100;
    private static final int PATH_TOKEN_PHOTO_ID = 110;

    public static final String PHOTO_CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.com.velletia.app.photo.contentprovider.photos";
    public static final String PHOTO_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.com.velletia.app.photo.contentprovider.photos";

    private static final String AUTHORITY = "com.velletia.app.photo.contentprovider";
    private static final String PATH_PHOTOS = "photos";
    private static final String PATH_FOR_PHOTO_ID = PATH_PHOTOS + "/*";
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY)
            .buildUpon()
            .appendPath(PATH_PHOTOS)
            .build();

    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, PATH_PHOTOS, PATH_TOKEN_PHOTOS);
        sURIMatcher.addURI(AUTHORITY, PATH_FOR_PHOTO_ID, PATH_TOKEN_PHOTO_ID);
    }

    public PhotoContentProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {

        switch (sURIMatcher.match(uri)) {
            case PATH_TOKEN_PHOTOS:
                return PHOTO_CONTENT_TYPE_DIR;
            case PATH_TOKEN_PHOTO_ID:
                return PHOTO_CONTENT_TYPE_ITEM;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(PhotosTable.TABLE_NAME);

        switch (sURIMatcher.match(uri)) {
            case PATH_TOKEN_PHOTOS:
                break;
            case PATH_TOKEN_PHOTO_ID:
                queryBuilder.appendWhere(PhotosTable.COLUMN_ID + "= ");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase database = Velletia.mDBAdapter.getWritableDatabase();

        Cursor cursor = queryBuilder.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (sURIMatcher.match(uri) != PATH_TOKEN_PHOTOS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase database = Velletia.mDBAdapter.getWritableDatabase();
        long id = database.insert(PhotosTable.TABLE_NAME, null, values);

        Uri _uri = ContentUris.withAppendedId(uri, id);

        if (id > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // Return a URI to the inserted row.
        return _uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase database = Velletia.mDBAdapter.getWritableDatabase();

        int rowsDeleted = 0;

        switch (uriType) {
            case PATH_TOKEN_PHOTOS:
                rowsDeleted = database.delete(PhotosTable.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;
            case PATH_TOKEN_PHOTO_ID:
                // extract the segment id and delete the matching row.
                String photoId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete(PhotosTable.TABLE_NAME,
                            PhotosTable.COLUMN_ID + "=?",
                            new String[]{photoId});
                } else {
                    rowsDeleted = database.delete(PhotosTable.TABLE_NAME,
                            PhotosTable.COLUMN_ID + "=" + DatabaseUtils.sqlEscapeString(photoId)
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Photo rows are only added and deleted.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Photos are not updated: " + uri);
    }
}
