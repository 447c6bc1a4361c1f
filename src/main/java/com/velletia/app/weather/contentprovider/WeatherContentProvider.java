package com.velletia.app.weather.contentprovider;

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

public class WeatherContentProvider extends ContentProvider {

    /**
     * Tokens returned by sURIMatcher: 100 and 200 stand for whole tables and 110 and 210 for
     * single rows; they only need to be distinct case labels.
     */
    private static final int PATH_TOKEN_CITY = 100;
    private static final int PATH_TOKEN_CITY_ID = 110;
    private static final int PATH_TOKEN_WEATHER = 200;
    private static final int PATH_TOKEN_WEATHER_ID = 210;

    /**
     * MIME types returned by getType: the "dir" form for a collection URI and the "item" form for
     * a single-row URI.
     */
    public static final String CITY_CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.com.velletia.app.weather.contentprovider.city";
    public static final String CITY_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.com.velletia.app.weather.contentprovider.city";

    public static final String WEATHER_CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.com.velletia.app.weather.contentprovider.weather";
    public static final String WEATHER_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.com.velletia.app.weather.contentprovider.weather";

    private static final String AUTHORITY = "com.velletia.app.weather.contentprovider";
    private static final String PATH_CITY = "city";
    private static final String PATH_FOR_CITY_ID = PATH_CITY + "/*";
    public static final Uri CITY_CONTENT_URI = Uri
            .parse("content://" + AUTHORITY)
            .buildUpon()
            .appendPath(PATH_CITY)
            .build();

    private static final String PATH_WEATHER = "weather";
    private static final String PATH_FOR_WEATHER_ID = PATH_WEATHER + "/*";
    public static final Uri WEATHER_CONTENT_URI = Uri
            .parse("content://" + AUTHORITY)
            .buildUpon()
            .appendPath(PATH_WEATHER)
            .build();

    /**
     * match() returns NO_MATCH for any URI not registered below, and every switch sends that value
     * to its default branch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, PATH_CITY, PATH_TOKEN_CITY);
        sURIMatcher.addURI(AUTHORITY, PATH_FOR_CITY_ID, PATH_TOKEN_CITY_ID);
        sURIMatcher.addURI(AUTHORITY, PATH_WEATHER, PATH_TOKEN_WEATHER);
        sURIMatcher.addURI(AUTHORITY, PATH_FOR_WEATHER_ID, PATH_TOKEN_WEATHER_ID);
    }

    public WeatherContentProvider() {
    }

    /**
     * No setup happens here; each operation reads Velletia.mDBAdapter when it runs, so that
     * adapter has to exist before the first query or write arrives.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public String getType(Uri uri) {

        switch (sURIMatcher.match(uri)) {
            case PATH_TOKEN_CITY:
                return CITY_CONTENT_TYPE_DIR;
            case PATH_TOKEN_CITY_ID:
                return CITY_CONTENT_TYPE_ITEM;
            case PATH_TOKEN_WEATHER:
                return WEATHER_CONTENT_TYPE_DIR;
            case PATH_TOKEN_WEATHER_ID:
                return WEATHER_CONTENT_TYPE_ITEM;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (sURIMatcher.match(uri)) {
            case PATH_TOKEN_CITY:
                queryBuilder.setTables("cities");
                break;
            // For a single-row URI the builder gets "_id= " plus the quoted last segment, for
            // example .../city/42 gives _id= '42', and SQLiteQueryBuilder ANDs this with any
            // caller selection.
            case PATH_TOKEN_CITY_ID:
                queryBuilder.setTables("cities");
                queryBuilder.appendWhere("_id= ");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case PATH_TOKEN_WEATHER:
                queryBuilder.setTables("weather");
                break;
            case PATH_TOKEN_WEATHER_ID:
                queryBuilder.setTables("weather");
                queryBuilder.appendWhere("_id= ");
                queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Queries use the same writable handle as the write methods.
        SQLiteDatabase database = Velletia.mDBAdapter.getWritableDatabase();

        Cursor cursor = queryBuilder.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registering the request URI lets notifyChange calls made by insert, delete and update on
        // that URI mark this cursor's content as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Only the two collection URIs are accepted for insert; a single-row URI falls through to
        // the default branch and throws.
        int uriType = sURIMatcher.match(uri);

        long id = 0;
        SQLiteDatabase database = Velletia.mDBAdapter.getWritableDatabase();

        switch (uriType) {
            case PATH_TOKEN_CITY:
                // With CONFLICT_IGNORE, a row that violates a constraint is skipped rather than
                // replaced, and insertWithOnConflict then returns -1.
                id = database.insertWithOnConflict("cities", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case PATH_TOKEN_WEATHER:
                id = database.insertWithOnConflict("weather", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The URI is built even when nothing was inserted, so a skipped row yields, for example,
        // .../city/-1; only a positive id triggers the change notification.
        Uri _uri = ContentUris.withAppendedId(uri, id);

        if (id > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // Return a URI to the inserted row.
        return _uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Collection URIs pass the caller's selection straight through, and a null selection
        // deletes every row of the table.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase database = Velletia.mDBAdapter.getWritableDatabase();

        int rowsDeleted = 0;

        switch (uriType) {
            case PATH_TOKEN_CITY:
                rowsDeleted = database.delete("cities",
                        selection,
                        selectionArgs);
                break;
            case PATH_TOKEN_CITY_ID:
                // extract the segment id and delete the matching row.
                String cityId = uri.getLastPathSegment();
                // Without a selection, the id is bound as a "?" argument. With a selection, the id
                // is quoted inline so that selectionArgs line up only with the caller's own
                // placeholders, for example id 42 and "name=?" give "_id='42' and name=?".
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete("cities",
                            "_id=?",
                            new String[]{cityId});
                } else {
                    rowsDeleted = database.delete("cities",
                            "_id=" + DatabaseUtils.sqlEscapeString(cityId)
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case PATH_TOKEN_WEATHER:
                rowsDeleted = database.delete("weather",
                        selection,
                        selectionArgs);
                break;
            case PATH_TOKEN_WEATHER_ID:
                // extract the segment id and delete the matching row.
                String weatherID = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete("weather",
                            "_id=?",
                            new String[]{weatherID});
                } else {
                    rowsDeleted = database.delete("weather",
                            "_id=" + DatabaseUtils.sqlEscapeString(weatherID)
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Observers are notified only when at least one row was actually removed.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        // Single-row updates build "_id='7'" when there is no selection, or "_id='7' and
        // <selection>" when there is one, with the id always quoted inline. Collection updates
        // with a null selection change every row.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase database = Velletia.mDBAdapter.getWritableDatabase();
        int rowsUpdated = 0;
        String id;

        switch (uriType) {
            case PATH_TOKEN_CITY:
                rowsUpdated = database.update("cities",
                        values,
                        selection,
                        selectionArgs);
                break;
            case PATH_TOKEN_CITY_ID:
                id = uri.getLastPathSegment();
                // where is declared in this case and reassigned in the weather single-row case,
                // because both cases share the switch block's scope.
                String where = !TextUtils.isEmpty(selection) ? " and " + selection : "";
                rowsUpdated = database.update("cities",
                        values,
                        "_id=" + DatabaseUtils.sqlEscapeString(id) + where ,
                        selectionArgs);
                break;
            case PATH_TOKEN_WEATHER:
                rowsUpdated = database.update("weather",
                        values,
                        selection,
                        selectionArgs);
                break;
            case PATH_TOKEN_WEATHER_ID:
                id = uri.getLastPathSegment();
                where = !TextUtils.isEmpty(selection) ? " and " + selection : "";
                rowsUpdated = database.update("weather",
                        values,
                        "_id=" + DatabaseUtils.sqlEscapeString(id) + where,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // As in delete, an update that matched no rows sends no notification.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
