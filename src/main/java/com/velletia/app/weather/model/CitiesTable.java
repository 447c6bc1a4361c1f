/*
 * Holds the SQL names and statements for the cities table: column names, a projection, the CREATE
 * statement, a seeding insert, two selects and a drop. All of them are built by concatenating the
 * same constants, so renaming a column constant changes every statement that uses it. Boolean
 * columns are stored as integers produced by XUTDBUtils.convertBooleanToInteger.
 */
package com.velletia.app.weather.model;

import com.galletra.androidlib.db.XUTDBUtils;

public class CitiesTable {
    public static final String 		TABLE_NAME = "cities";

    public static final String 		COLUMN_ID = "_id";
    public static final String 		COLUMN_CODE = "code";
    public static final String 		COLUMN_NAME = "name";
    public static final String 		COLUMN_PROVINCE = "province";
    public static final String 		COLUMN_COUNTRY = "country";
    public static final String 		COLUMN_LATITUDE = "latitude";
    public static final String 		COLUMN_LONGITUDE = "longitude";
    public static final String 		COLUMN_IS_CURRENT_LOCATION = "isCurrentLocation";
    public static final String 		COLUMN_SHOW_ENTRY = "showEntry";

    public static final String 		COLUMN_ORDER_NR = "orderNr";

    /**
     * Lists eight columns and leaves out showEntry and orderNr. SQL_SELECT_CITIES selects the same
     * eight, while SQL_SELECT_ALL returns all ten.
     */
    public static final String[] 	PROJECTION_ALL = {COLUMN_ID, COLUMN_CODE, COLUMN_NAME,
            COLUMN_PROVINCE, COLUMN_COUNTRY, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_IS_CURRENT_LOCATION};

    /**
     * The unique constraint on (code, isCurrentLocation) with on conflict ignore turns a duplicate
     * insert into a silent no-op. A city code can therefore exist once as a saved city and once as
     * the current location, but a second saved row with the same code is dropped without an error.
     */
    public static final String 		SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " integer primary key autoincrement," +
            COLUMN_CODE + " text not null, " +			//1
            COLUMN_NAME + " text not null, " +			//2
            COLUMN_PROVINCE + " text not null, " +		//3
            COLUMN_COUNTRY + " text not null, " +		//4
            COLUMN_LATITUDE + " double not null, " +		//5
            COLUMN_LONGITUDE + " double not null, " +		//6
            COLUMN_IS_CURRENT_LOCATION + " integer default (" + String.valueOf(XUTDBUtils.convertBooleanToInteger(false)) + "), " +
            COLUMN_SHOW_ENTRY + " integer default (" + String.valueOf(XUTDBUtils.convertBooleanToInteger(true)) + ")," +
            COLUMN_ORDER_NR + " integer default 1, " +
            "unique (" + COLUMN_CODE + ", " + COLUMN_IS_CURRENT_LOCATION	+ ") on conflict ignore)";

    /**
     * Seeds one row with zero coordinates, flagged as current location, with showEntry false and
     * orderNr 0 instead of the column default 1. Because of the unique constraint, running it
     * again inserts nothing once a current-location row with the same code exists.
     */
    public static final String      SQL_CREATE_DEFAULT_ENTRY =
            "INSERT INTO " + TABLE_NAME + "(" + COLUMN_CODE + ", " + COLUMN_NAME + ", " +
                    COLUMN_PROVINCE + ", " + COLUMN_COUNTRY + ", " + COLUMN_LATITUDE + ", " + COLUMN_LONGITUDE +
                    ", " + COLUMN_IS_CURRENT_LOCATION + ", " + COLUMN_SHOW_ENTRY + ", " + COLUMN_ORDER_NR + ") " +
                    "VALUES ('', '', '', '', 0.00, 0.00, " + String.valueOf(XUTDBUtils.convertBooleanToInteger(true)) + ", " + String.valueOf(XUTDBUtils.convertBooleanToInteger(false)) + ", 0)";

    public static final String 		SQL_SELECT_ALL = "SELECT * FROM " + TABLE_NAME;
    public static final String 		SQL_SELECT_CITIES = "SELECT " + COLUMN_ID + ", " + COLUMN_CODE + ", " + COLUMN_NAME +
            ", " + COLUMN_PROVINCE + ", " + COLUMN_COUNTRY + ", " + COLUMN_LATITUDE + ", " + COLUMN_LONGITUDE + ", " + COLUMN_IS_CURRENT_LOCATION + " FROM " + TABLE_NAME;
    public static final String 		SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
