/*
 * Robolectric tests of WeatherInfoModel's rules and Velletia's text formatting. state() builds a
 * model without a city from a weather code, cloud amount, temperature and rain chance, and passes
 * it to the static getWeatherStateForWeatherInfo. The tests check the state boundaries, seasons by
 * hemisphere, day and night symbols, the content-values round trip, and units in metric and
 * imperial settings. seasonType is also used by WeatherTabTest to build the logged strings it
 * expects.
 */
package com.velletia.app.weather;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentValues;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.velletia.app.Velletia;
import com.velletia.app.settings.view.SettingsFragment;
import com.velletia.app.weather.model.CityModel;
import com.velletia.app.weather.model.WeatherInfoModel;
import com.velletia.app.weather.model.WeatherInfoModel.EWeatherSeason;
import com.velletia.app.weather.model.WeatherInfoModel.EWeatherState;
import com.galletra.androidlib.utils.XUTSharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Weather rules: weather states, seasons, day/night symbols, JSON round trip, unit formatting. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The ESeasonType ordinal UnityWeatherStateController sends for a season (spring counts as summer). */
	static int seasonType(EWeatherSeason season) {
		// Winter maps to 1 and Autumn to 3; Summer and Spring both map to 0.
		return season == EWeatherSeason.Winter ? 1 : season == EWeatherSeason.Autumn ? 3 : 0;
	}

	private static CityModel city(String name, double lat, double lon) {
		CityModel city = new CityModel();
		// The code is fixed at "1" because these tests only need the name and coordinates.
		city.setCode("1");
		city.setName(name);
		city.setCityLocation(new LatLng(lat, lon));
		return city;
	}

	private EWeatherState state(int code, int cloud, double temperature, double rainChance) {
		// The null city leaves the state to depend only on the four values set below.
		WeatherInfoModel model = new WeatherInfoModel(app, "1", null);
		model.setWeatherCode(code);
		model.setCloudAmount(cloud);
		model.setCurrentTemperature(temperature);
		model.setRainChance(rainChance);
		return WeatherInfoModel.getWeatherStateForWeatherInfo(model);
	}

	@Test
	public void weatherStateRanges() {
		// With code 0 at 5°, 4 clouds gives Sun and 5 gives Cloudy. With 4 clouds at -0.5° the
		// result is Frost, yet 6 clouds at -2° stays Cloudy.
		assertEquals(EWeatherState.Sun, state(0, 4, 5, 0));
		assertEquals(EWeatherState.Cloudy, state(0, 5, 5, 0));
		assertEquals(EWeatherState.Cloudy, state(0, 6, -2, 0));
		assertEquals(EWeatherState.Frost, state(0, 4, -0.5, 0));
		assertEquals(EWeatherState.Fog, state(49, 4, -2, 0));
		assertEquals(EWeatherState.Rain, state(20, 8, 5, 80));
		assertEquals(EWeatherState.Snow, state(22, 8, 5, 80));
		assertEquals(EWeatherState.Sun, state(26, 4, 5, 80));
		assertEquals(EWeatherState.Rain, state(63, 8, 5, 80));
		assertEquals(EWeatherState.HeavyRain, state(65, 8, 5, 80));
		assertEquals(EWeatherState.Rain, state(69, 8, 5, 80));
		assertEquals(EWeatherState.Snow, state(36, 8, -5, 80));
		assertEquals(EWeatherState.Snow, state(78, 8, -5, 80));
		assertEquals(EWeatherState.Cloudy, state(79, 8, -5, 80));
		// Code 91 with rain chance 30 gives Thunder, while code 99 with 29 gives
		// ThunderWithoutRain.
		assertEquals(EWeatherState.Thunder, state(91, 8, 5, 30));
		assertEquals(EWeatherState.ThunderWithoutRain, state(99, 8, 5, 29));
		assertEquals(EWeatherState.Cloudy, state(100, 8, 5, 80));
		// With a negative code, -7 and 2 clouds gives StormWithClouds. -6 and 1 cloud gives
		// StormWithSun at rain chance 49 and StormWithRain at 50.
		assertEquals(EWeatherState.StormWithClouds, state(-7, 2, 5, 49));
		assertEquals(EWeatherState.StormWithSun, state(-6, 1, 5, 49));
		assertEquals(EWeatherState.StormWithRain, state(-6, 1, 5, 50));
	}

	@Test
	public void southernHemisphereHasTheOppositeSeason() {
		EWeatherSeason north = new WeatherInfoModel(app, "1", city("Berlin", 52.52, 13.405)).getSeasonForLocation();
		EWeatherSeason south = new WeatherInfoModel(app, "1", city("Sydney", -33.87, 151.21)).getSeasonForLocation();
		// opposite is indexed by the northern season's ordinal, so its order must follow the
		// declaration order of EWeatherSeason.
		EWeatherSeason[] opposite = { EWeatherSeason.Summer, EWeatherSeason.Autumn, EWeatherSeason.Winter, EWeatherSeason.Spring };
		assertEquals(opposite[north.ordinal()], south);
		// Latitude 0 counts as northern.
		assertEquals(north, new WeatherInfoModel(app, "1", city("Equator", 0, 0)).getSeasonForLocation());
	}

	@Test
	public void symbolSwapsToTheTimeOfDayAndEveryFeedSymbolHasBothIcons() throws Exception {
		WeatherInfoModel model = new WeatherInfoModel(app, "1", city("Berlin", 52.52, 13.405));
		// day is read once and sets which of the paired symbols the expected value is.
		boolean day = model.isDayTime(app);
		model.setWeatherSymbol("103");
		// With true, 103 and 203 resolve to 103 by day and 203 by night. With false, the stored
		// symbol comes back unchanged. 303 is not swapped.
		assertEquals(day ? "103" : "203", model.getWeatherSymbol(app, true));
		assertEquals("103", model.getWeatherSymbol(app, false));
		model.setWeatherSymbol("203");
		assertEquals(day ? "103" : "203", model.getWeatherSymbol(app, true));
		model.setWeatherSymbol("303");
		assertEquals("303", model.getWeatherSymbol(app, true));
		// a model without a city counts as night
		WeatherInfoModel noCity = new WeatherInfoModel(app, "1", null);
		noCity.setWeatherSymbol("100");
		assertEquals("200", noCity.getWeatherSymbol(app, true));

		// Reads weather.csv from the feed.data property, or stubs/feed by default, skipping empty
		// and # lines.
		for (String line : Files.readAllLines(new File(System.getProperty("feed.data", "stubs/feed"), "weather.csv").toPath())) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				// The fourth semicolon-separated field, without its first character, is the
				// symbol. A drawable named wpw_1 plus it and one named wpw_2 plus it must both
				// exist.
				String symbol = line.split(";")[3].substring(1);
				for (String form : new String[] { "1", "2" }) {
					assertNotEquals("wpw_" + form + symbol, 0,
							app.getResources().getIdentifier("wpw_" + form + symbol, "drawable", app.getPackageName()));
				}
			}
		}
	}

	@Test
	public void jsonRoundTripKeepsCityAndFollowingDays() {
		WeatherInfoModel today = new WeatherInfoModel(app, "10382", city("Berlin", 52.52, 13.405));
		today.setCurrentTemperature(4.5);
		today.setUpdateDate(Calendar.getInstance());
		for (int i = 1; i <= 2; i++) {
			WeatherInfoModel day = new WeatherInfoModel(app, "10382", city("Berlin", 52.52, 13.405));
			day.setMaxTemperature(10 + i);
			day.setWeatherSymbol("10" + i);
			today.addFollowingDay(day);
		}

		ContentValues cv = today.toContentValues();
		assertEquals("10382", cv.getAsString("city_code"));
		// updated holds the update date formatted as dd-MM-yyyy.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(today.getUpdateDate().getTime()), cv.getAsString("updated"));
		// fromContentValues is called on an instance and returns a new model, which is checked
		// field by field.
		WeatherInfoModel back = today.fromContentValues(cv);
		assertEquals("10382", back.getCityCode());
		assertEquals("Berlin", back.getCity().getName());
		assertEquals(13.405, back.getCity().getCityLocation().longitude, 0);
		assertEquals(4.5, back.getCurrentTemperature(), 0);
		assertEquals(2, back.getFollowingDays().size());
		// Following day index 1 is the second one added: max temperature 10 + 2 = 12, symbol
		// "102".
		assertEquals(12, back.getFollowingDays().get(1).getMaxTemperature(), 0);
		assertEquals("102", back.getFollowingDays().get(1).getWeatherSymbol(app, false));
		assertEquals(today.isDayTime(app), back.isDayTime(app));
	}

	@Test
	public void unitsFollowTheSettingsAndDirectionsAreCompassPoints() {
		XUTSharedPreferencesHelper prefs = XUTSharedPreferencesHelper.getInstanceAndInitWhenNeeded("com.velletia.app.tabs.view");
		TextView view = new TextView(app);
		// -3.4 is shown as -3°C.
		Velletia.setTemperatureTextView(app, view, -3.4);
		assertEquals("-3°C", view.getText().toString());
		Velletia.setRainTextView(app, view, 80, 2.7);
		assertEquals("80% 2.7 mm", view.getText().toString());
		String[] expected = { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N", "W" };
		double[] directions = { 0, 44, 90, 135, 180, 225, 270, 315, 350, -90 };
		// 44° gives NE and 350° gives N. -90° gives W, so negative angles map like their value
		// plus 360.
		for (int i = 0; i < directions.length; i++) {
			Velletia.setWindTextView(app, view, 10, directions[i]);
			assertEquals("10 km/h " + expected[i], view.getText().toString());
		}

		// All three metric preferences are turned off before the imperial checks below.
		prefs.getAppPreferencesEditor(app).putBoolean(SettingsFragment.PREF_BOOL_TEMPERATURE_METRIC, false)
				.putBoolean(SettingsFragment.PREF_BOOL_SPEED_METRIC, false).putBoolean(SettingsFragment.PREF_BOOL_LENGTH_METRIC, false).commit();
		Velletia.setTemperatureTextView(app, view, 10, -40);
		// 10°C is 50°F and -40°C is -40°F, joined by " / ".
		assertEquals("50°F / -40°F", view.getText().toString());
		Velletia.setRainTextView(app, view, 80, 25.4);
		// 25.4 mm is 1.00 in, and 16.09344 km/h is 10 mph.
		assertEquals("80% 1.00 in", view.getText().toString());
		Velletia.setWindTextView(app, view, 16.09344, 180);
		assertEquals("10 mph S", view.getText().toString());
	}
}
