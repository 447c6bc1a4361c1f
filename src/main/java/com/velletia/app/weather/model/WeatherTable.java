/*
 * Names the weather table, its columns and its create and drop statements. Each row pairs a city
 * code and an update value with the Gson JSON written by WeatherInfoModel.toContentValues.
 */
package com.velletia.app.weather.model;

public class WeatherTable {
    public static final String 		TABLE_NAME = "weather";

    public static final String 		COLUMN_ID = "_id";
    public static final String 		COLUMN_CITY_CODE = "city_code";
    public static final String 		COLUMN_UPDATED = "updated";
    public static final String 		COLUMN_GSON = "gson";
    public static final String[] 	PROJECTION_ALL = {COLUMN_ID, COLUMN_CITY_CODE, COLUMN_UPDATED, COLUMN_GSON};

    public static final String 		SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Every column except the id is declared not null, so an insert that lacks any of the three
     * values fails.
     */
    public static final String 		SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " integer primary key autoincrement," +
            COLUMN_CITY_CODE + " text not null, " +			//1
            COLUMN_UPDATED + " integer not null, " +		//2
            COLUMN_GSON + " text not null)";				//3

}
