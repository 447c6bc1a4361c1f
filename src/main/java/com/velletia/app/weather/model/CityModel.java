/*
 * Holds one city's code, name, province, country, map position and current-location flag, and
 * turns them into the ContentValues used to insert a new row into the cities table. The plain
 * setters fill it, and getContentValuesForInsert reads every field, so all of them should be set
 * before that call.
 */
package com.velletia.app.weather.model;

import android.content.ContentValues;

import com.google.android.gms.maps.model.LatLng;
import com.galletra.androidlib.db.XUTDBUtils;

/**
 * A city as the feed delivers it. Gson stores it inside WeatherInfoModel.
 */
public class CityModel {

	private String mCode;
	private String mName;
	private String mProvince;
	private String mCountry;
	private LatLng mCityLocation;
	/**
	 * Starts false, so a city counts as the current location only after setCurrentLocation(true).
	 */
	private boolean mIsCurrentLocation = false;

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getProvince() {
		return mProvince;
	}

	public void setProvince(String province) {
		mProvince = province;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public LatLng getCityLocation() {
		return mCityLocation;
	}

	public void setCityLocation(LatLng cityLocation) {
		mCityLocation = cityLocation;
	}

	public boolean isCurrentLocation() {
		return mIsCurrentLocation;
	}

	public void setCurrentLocation(boolean isCurrentLocation) {
		mIsCurrentLocation = isCurrentLocation;
	}

	/**
	 * Values for a new row of the cities table. showEntry and orderNr keep their column defaults.
	 */
	public ContentValues getContentValuesForInsert() {
		ContentValues cv = new ContentValues();
		cv.put(CitiesTable.COLUMN_CODE, mCode);
		cv.put(CitiesTable.COLUMN_NAME, mName);
		cv.put(CitiesTable.COLUMN_PROVINCE, mProvince);
		cv.put(CitiesTable.COLUMN_COUNTRY, mCountry);
		// The latitude and longitude are read straight from mCityLocation, so a city without a
		// location makes this call throw a NullPointerException.
		cv.put(CitiesTable.COLUMN_LATITUDE, mCityLocation.latitude);
		cv.put(CitiesTable.COLUMN_LONGITUDE, mCityLocation.longitude);
		// The flag is stored as an integer through XUTDBUtils. WeatherOverviewFragment reads it
		// back with convertIntegerToBoolean to decide whether its first page is the current
		// location.
		cv.put(CitiesTable.COLUMN_IS_CURRENT_LOCATION, XUTDBUtils.convertBooleanToInteger(mIsCurrentLocation));
		return cv;
	}
}
