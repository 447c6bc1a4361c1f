package com.velletia.app.weather;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.velletia.app.R;
import com.velletia.app.shared.LoggingTags;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.controller.CitySearchDataProvider;
import com.velletia.app.weather.model.CitiesTable;
import com.velletia.app.weather.model.CityModel;
import com.velletia.app.weather.model.WeatherInfoModel;
import com.galletra.androidlib.db.XUTDBUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches the weather of the feed and stores it per city code. Started with operation
 * "request_weather" and "citycode" it refreshes one city; started plainly it resolves the last
 * known network location into the current-location row first and then refreshes every shown
 * city. Each start is handled on the worker thread of the IntentService.
 */
public class WeatherDataService extends IntentService {

	public static final String BROADCAST_ACTION = "com.velletia.app.weather.WeatherDataService.BROADCAST";

	private static final String WEATHER_URL = "http://cityfeed.example/service/WeatherFeed.php?id=%s";
	private static final String XML_TAG_DAY = "day";

	public WeatherDataService() {
		super("WeatherDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if ("request_weather".equals(intent.getStringExtra("operation"))) {
				requestWeather(intent.getStringExtra("citycode"));
			} else {
				updateCurrentLocation();
				for (String code : getShownCityCodes()) {
					requestWeather(code);
				}
			}
		} catch (Exception e) {
			// one toast per start: the first failure ends this start
			Log.e(LoggingTags.TAG_WEATHER, "WeatherDataService: update failed", e);
			Intent broadcast = new Intent(BROADCAST_ACTION);
			broadcast.putExtra("toast_message", getString(R.string.keyWeatherUpdateFailed));
			sendBroadcast(broadcast);
		}
	}

	/**
	 * Without a last known network fix the current-location row stays as it is.
	 */
	private void updateCurrentLocation() throws Exception {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			return;
		}

		CityModel city = CitySearchDataProvider.getInstance().searchWithLocation(location.getLatitude(), location.getLongitude(),
				Locale.getDefault().getLanguage());
		if (city == null) {
			throw new Exception("no city for location " + location.getLatitude() + "," + location.getLongitude());
		}

		city.setCurrentLocation(true);
		ContentValues cv = city.getContentValuesForInsert();
		cv.put(CitiesTable.COLUMN_SHOW_ENTRY, XUTDBUtils.convertBooleanToInteger(true));
		getContentResolver().update(WeatherContentProvider.CITY_CONTENT_URI, cv, CitiesTable.COLUMN_IS_CURRENT_LOCATION + "=?",
				new String[] { String.valueOf(XUTDBUtils.convertBooleanToInteger(true)) });
	}

	private List<String> getShownCityCodes() {
		List<String> codes = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(WeatherContentProvider.CITY_CONTENT_URI, new String[] { CitiesTable.COLUMN_CODE },
				CitiesTable.COLUMN_SHOW_ENTRY + "=?", new String[] { String.valueOf(XUTDBUtils.convertBooleanToInteger(true)) },
				"orderNr ASC, _id ASC");
		while (cursor.moveToNext()) {
			codes.add(cursor.getString(0));
		}
		cursor.close();
		return codes;
	}

	/**
	 * The first row of the code in page order gives the city; null when the code is not stored.
	 */
	private CityModel getCity(String code) {
		CityModel city = null;
		Cursor cursor = getContentResolver().query(WeatherContentProvider.CITY_CONTENT_URI, CitiesTable.PROJECTION_ALL,
				CitiesTable.COLUMN_CODE + "=?", new String[] { code }, "orderNr ASC, _id ASC");
		if (cursor.moveToFirst()) {
			city = new CityModel();
			city.setCode(cursor.getString(cursor.getColumnIndex(CitiesTable.COLUMN_CODE)));
			city.setName(cursor.getString(cursor.getColumnIndex(CitiesTable.COLUMN_NAME)));
			city.setProvince(cursor.getString(cursor.getColumnIndex(CitiesTable.COLUMN_PROVINCE)));
			city.setCountry(cursor.getString(cursor.getColumnIndex(CitiesTable.COLUMN_COUNTRY)));
			city.setCityLocation(new LatLng(cursor.getDouble(cursor.getColumnIndex(CitiesTable.COLUMN_LATITUDE)),
					cursor.getDouble(cursor.getColumnIndex(CitiesTable.COLUMN_LONGITUDE))));
			city.setCurrentLocation(XUTDBUtils.convertIntegerToBoolean(cursor.getInt(cursor.getColumnIndex(CitiesTable.COLUMN_IS_CURRENT_LOCATION))));
		}
		cursor.close();
		return city;
	}

	/**
	 * Reads the feed's days for the code (offset 0 is today) and stores today's model, which
	 * carries the following days. An unknown code (HTTP 404) or an unreachable feed throws.
	 */
	private void requestWeather(String code) throws Exception {
		Map<String, String> requestParameters = new HashMap<String, String>();
		requestParameters.put("CityCode", code);
		FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_WEATHER_REQUEST, requestParameters);

		URL weatherUrl = new URL(String.format(WEATHER_URL, code));
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		documentFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		InputStream in = weatherUrl.openStream();
		Document doc;
		try {
			doc = documentBuilder.parse(new InputSource(in));
		} finally {
			in.close();
		}

		CityModel city = getCity(code);
		WeatherInfoModel today = null;
		List<WeatherInfoModel> followingDays = new ArrayList<WeatherInfoModel>();

		NodeList days = doc.getDocumentElement().getElementsByTagName(XML_TAG_DAY);
		for (int entry = 0; entry < days.getLength(); entry++) {
			Element dayElement = (Element) days.item(entry);
			int offset = Integer.parseInt(dayElement.getAttribute("offset"));
			WeatherInfoModel day = parseDay(code, city, dayElement, offset);
			if (offset == 0) {
				today = day;
			} else {
				followingDays.add(day);
			}
		}
		for (WeatherInfoModel day : followingDays) {
			today.addFollowingDay(day);
		}
		today.setUpdateDate(Calendar.getInstance());
		today.setLastSuccessfulWeatherTime(System.currentTimeMillis());

		getContentResolver().insert(WeatherContentProvider.WEATHER_CONTENT_URI, today.toContentValues());
	}

	private WeatherInfoModel parseDay(String code, CityModel city, Element dayElement, int offset) {
		WeatherInfoModel day = new WeatherInfoModel(this, code, city);
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, offset);
		day.setWeatherDate(date);
		day.setWeatherCode(Integer.parseInt(dayElement.getAttribute("code")));
		day.setWeatherSymbol(dayElement.getAttribute("symbol"));
		day.setCloudAmount(Integer.parseInt(dayElement.getAttribute("cloud")));
		day.setCurrentTemperature(Double.parseDouble(dayElement.getAttribute("temp")));
		day.setMaxTemperature(Double.parseDouble(dayElement.getAttribute("max")));
		day.setMinTemperature(Double.parseDouble(dayElement.getAttribute("min")));
		day.setRainFall(Double.parseDouble(dayElement.getAttribute("rainfall")));
		day.setRainChance(Double.parseDouble(dayElement.getAttribute("rainchance")));
		day.setWindSpeed(Double.parseDouble(dayElement.getAttribute("windspeed")));
		day.setWindDirection(Double.parseDouble(dayElement.getAttribute("winddir")));
		day.setWeatherDescription(dayElement.getAttribute("description"));
		return day;
	}
}
