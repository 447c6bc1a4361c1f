/*
 * Integration tests of the weather tab from the activity's launch, with a FeedServer answering
 * weather requests. setUp resets static fields of WeatherOverviewFragment and CustomViewPager,
 * because they outlive a test. The private waitFor takes each queued WeatherDataService start and
 * runs the intent through onHandleIntent on the test thread, then idles the main looper and sleeps
 * so loaders can finish. page() picks the pager's child fragment that has the user-visible hint,
 * and the tests read its views. The tests check the page per city, unit changes, failure toasts,
 * the current location, the city detail, swipe locking and the pro dialog.
 */
package com.velletia.app.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velletia.app.R;
import com.velletia.app.sidebar.TabAction;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.contentprovider.WeatherContentProvider;
import com.velletia.app.weather.model.WeatherInfoModel;
import com.velletia.app.weather.view.CustomViewPager;
import com.velletia.app.weather.view.WeatherOverviewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import feedstub.FeedServer;

/** The weather tab from the app's start, the feed stub serving the weather. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTabTest {

	private FeedServer feed;
	private Application app;
	private ActivityController<FragmentTabsActivity> controller;
	private FragmentTabsActivity activity;

	@Before
	public void setUp() throws Exception {
		feed = FeedServer.start();
		app = RuntimeEnvironment.getApplication();
		// Static state is reset so a detail left open or a locked pager in one test cannot affect
		// the next.
		WeatherOverviewFragment.cityDetailShowing = false;
		WeatherOverviewFragment.overrideCurrentItem = -1;
		CustomViewPager.isSwipeEnabled = true;
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Takes the activity down after a test that started it.
			controller.pause().stop().destroy();
		}
		if (feed != null) {
			// feed is null when a test has already stopped the server.
			feed.stop();
		}
	}

	/**
	 * Like CityTestSupport.addCity, but with real coordinates so seasons and daytime can be worked
	 * out.
	 */
	static void saveCity(String code, String name, double lat, double lon, int orderNr) {
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		cv.put("name", name);
		cv.put("province", "");
		cv.put("country", "");
		cv.put("latitude", lat);
		cv.put("longitude", lon);
		cv.put("orderNr", orderNr);
		RuntimeEnvironment.getApplication().getContentResolver().insert(WeatherContentProvider.CITY_CONTENT_URI, cv);
	}

	/** The latest stored weather of the code. */
	static WeatherInfoModel stored(String code) {
		// Sorting by _id DESC puts the newest stored weather first; its gson column is parsed back
		// into a model.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(WeatherContentProvider.WEATHER_CONTENT_URI,
				null, "city_code=?", new String[] { code }, "_id DESC");
		c.moveToFirst();
		WeatherInfoModel model = new Gson().fromJson(c.getString(c.getColumnIndex("gson")), WeatherInfoModel.class);
		c.close();
		return model;
	}

	private void start() throws Exception {
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(FragmentTabsActivity.class).setup();
		activity = controller.get();
	}

	/** The host's part (running the started services) and the loaders' threads, until cond holds. */
	private void waitFor(BooleanSupplier cond) throws Exception {
		// Up to 200 rounds of about 20 ms each, then the condition must hold.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Intent started;
			// Started services are only recorded. Running each queued intent here is what requests
			// and stores the weather.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Robolectric.buildService(WeatherDataService.class, started).create().get().onHandleIntent(started);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(cond.getAsBoolean());
	}

	private WeatherOverviewFragment overview() {
		return (WeatherOverviewFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_WEATHER");
	}

	private CustomViewPager pager() {
		return (CustomViewPager) overview().getView().findViewById(R.id.pagerWeather);
	}

	/** The view of the shown page. */
	private View page() {
		// getFragments may return null, so an empty list is iterated instead.
		for (Fragment f : overview().getChildFragmentManager().getFragments() == null ? new ArrayList<Fragment>()
				: overview().getChildFragmentManager().getFragments()) {
			if (f != null && f.isAdded() && f.getUserVisibleHint() && f.getView() != null) {
				return f.getView();
			}
		}
		return null;
	}

	private static String text(View parent, int id) {
		// Returns null when there is no page yet, so wait conditions can be checked before it
		// exists.
		return parent == null ? null : ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String title() {
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	@Test
	public void pagePerCityShowsItsWeatherAndTellsUnity() throws Exception {
		// The orderNr values put Berlin on page 0, Munich on 1 and Nowhere on 2.
		saveCity("10865", "Munich", 48.1351, 11.582, 2);
		saveCity("10382", "Berlin", 52.52, 13.405, 1);
		saveCity("99999", "Nowhere", 0, 0, 3);
		start();
		waitFor(() -> "5°C".equals(text(page(), R.id.textTemperature)));

		assertEquals(3, pager().getAdapter().getCount());
		assertEquals("Berlin", title());
		assertEquals("Rain", text(page(), R.id.textWeatherState));
		WeatherInfoModel berlin = stored("10382");
		int daytime = berlin.isDayTime(app) ? 1 : 0;
		// The temperature text is black by day and white by night.
		assertEquals(daytime == 1 ? Color.BLACK : Color.WHITE, ((TextView) page().findViewById(R.id.textTemperature)).getCurrentTextColor());
		assertEquals(View.GONE, page().findViewById(R.id.boxBadWeatherSign).getVisibility());
		String unity = ShadowLog.getLogsForTag("UnityPlayer").toString();
		assertTrue(unity, unity.contains("Root.SetMode(1)"));
		int season = WeatherRulesTest.seasonType(berlin.getSeasonForLocation());
		// The expected state string starts with the season from seasonType and ends with the day
		// flag.
		assertTrue(unity, unity.contains("Root.SetWeatherState(" + season + ";0;4;80;" + daytime + ")"));

		pager().setCurrentItem(1);
		waitFor(() -> "Munich".equals(title()) && "12°C".equals(text(page(), R.id.textTemperature)));
		assertEquals("Thunderstorm", text(page(), R.id.textWeatherState));
		// Munich's Thunderstorm shows the bad-weather sign that Berlin's Rain keeps GONE.
		assertEquals(View.VISIBLE, page().findViewById(R.id.boxBadWeatherSign).getVisibility());

		// no weather stored for this page: its own name is the title
		pager().setCurrentItem(2);
		waitFor(() -> "Nowhere".equals(title()));
	}

	@Test
	public void imperialTemperatureShowsBackOnTheWeatherTab() throws Exception {
		saveCity("10382", "Berlin", 52.52, 13.405, 1);
		start();
		waitFor(() -> "5°C".equals(text(page(), R.id.textTemperature)));

		activity.onTabSelected(TabAction.SETTINGS);
		waitFor(() -> activity.findViewById(R.id.toggleTemperature) != null);
		// Toggles the temperature unit in Settings; the weather tab then shows the same reading in
		// Fahrenheit.
		activity.findViewById(R.id.toggleTemperature).performClick();
		activity.onTabSelected(TabAction.WEATHER);

		waitFor(() -> "40°F".equals(text(page(), R.id.textTemperature)));
	}

	@Test
	public void requestStoresTheShownRowAndFailuresToast() throws Exception {
		start();
		// The city is saved after the launch, and the tab still picks it up and shows its weather.
		saveCity("06631", "Bern", 46.948, 7.4474, 1);
		waitFor(() -> "-3°C".equals(text(page(), R.id.textTemperature)));
		assertEquals("Frost", text(page(), R.id.textWeatherState));

		String message = app.getString(R.string.keyWeatherUpdateFailed);
		// A request for code 99999 fails and shows the keyWeatherUpdateFailed toast.
		app.startService(new Intent(app, WeatherDataService.class).putExtra("operation", "request_weather").putExtra("citycode", "99999"));
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(message, ShadowToast.getTextOfLatestToast());

		feed.stop();
		// Set to null so tearDown does not stop the server a second time.
		feed = null;
		// With the server stopped, a request for a known code fails with the same toast.
		app.startService(new Intent(app, WeatherDataService.class).putExtra("operation", "request_weather").putExtra("citycode", "06631"));
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void currentLocationBecomesTheFirstPage() throws Exception {
		saveCity("10382", "Berlin", 52.52, 13.405, 1);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(53.6);
		here.setLongitude(10.0);
		// The location is near Hamburg, so the current-location row becomes 10147 with showEntry
		// 1, on page 0 ahead of Berlin.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		start();
		waitFor(() -> "Hamburg".equals(title()) && "-1°C".equals(text(page(), R.id.textTemperature)));

		assertEquals(0, pager().getCurrentItem());
		assertEquals(2, pager().getAdapter().getCount());
		Cursor c = app.getContentResolver().query(WeatherContentProvider.CITY_CONTENT_URI, null, "isCurrentLocation=1", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("10147", c.getString(c.getColumnIndex("code")));
		assertEquals(1, c.getInt(c.getColumnIndex("showEntry")));
		c.close();

		page().findViewById(R.id.rl_forecast_holder).performClick();
		// The detail of a current-location page shows the info text that Berlin's detail keeps
		// INVISIBLE.
		assertEquals(View.VISIBLE, page().findViewById(R.id.textCurrentLocationInfo).getVisibility());
	}

	@Test
	public void forecastOpensTheCityDetailAndBackClosesIt() throws Exception {
		saveCity("10382", "Berlin", 52.52, 13.405, 1);
		start();
		waitFor(() -> "5°C".equals(text(page(), R.id.textTemperature)));
		// The forecast box belongs to the overview, not the page, and is hidden while the detail
		// shows.
		View forecast = overview().getView().findViewById(R.id.boxForecast);

		page().findViewById(R.id.rl_forecast_holder).performClick();
		View detail = page().findViewById(R.id.fl_detail_city_holder);
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(View.GONE, forecast.getVisibility());
		assertEquals("Berlin", text(detail, R.id.textCity));
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.textCurrentLocationInfo).getVisibility());
		assertEquals("5°C", text(detail, R.id.textTemperature));
		assertEquals("80% 2.7 mm", text(detail, R.id.textRainFall));
		assertEquals("10 km/h N", text(detail, R.id.textWindSpeed));
		assertTrue(text(detail, R.id.textUpdateInformation).startsWith("Last update: "));
		GridView grid = (GridView) detail.findViewById(R.id.gridItems);
		// The detail's grid has 5 entries.
		assertEquals(5, grid.getAdapter().getCount());

		// the day after tomorrow: code 0 with 6 clouds, 7.5/0.5 °C, wind 14 from 180°
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals("8°C / 1°C", text(detail, R.id.textTemperature));
		assertEquals("Cloudy", text(detail, R.id.textWeather));
		assertEquals("14 km/h S", text(detail, R.id.textWindSpeed));
		// The tapped grid entry takes the highlight_default background.
		assertEquals(activity.getResources().getColor(R.color.highlight_default),
				((ColorDrawable) grid.getAdapter().getView(1, null, grid).getBackground()).getColor());
		int season = WeatherRulesTest.seasonType(stored("10382").getSeasonForLocation());
		// Only the last UnityPlayer message is compared, so it must come from the tap on the grid.
		String unity = ShadowLog.getLogsForTag("UnityPlayer").get(ShadowLog.getLogsForTag("UnityPlayer").size() - 1).msg;
		assertEquals("Root.SetWeatherState(" + season + ";6;4;15;1)", unity);

		// The current-day box brings back today's values.
		detail.findViewById(R.id.boxCurrentDay).performClick();
		assertEquals("5°C", text(detail, R.id.textTemperature));
		assertEquals("Rain", text(detail, R.id.textWeather));

		// the first loaded model was empty: closing shows the latest one and tells Unity today's state
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		// Back closes the detail and shows the forecast again, instead of leaving the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, detail.getVisibility());
		assertEquals(View.VISIBLE, forecast.getVisibility());
		unity = ShadowLog.getLogsForTag("UnityPlayer").get(ShadowLog.getLogsForTag("UnityPlayer").size() - 1).msg;
		assertTrue(unity, unity.startsWith("Root.SetWeatherState(" + season + ";0;4;80;"));
	}

	@Test
	public void frostStopsSwipingOtherStatesAllowIt() throws Exception {
		saveCity("06631", "Bern", 46.948, 7.4474, 1);
		saveCity("10382", "Berlin", 52.52, 13.405, 2);
		start();
		waitFor(() -> "-3°C".equals(text(page(), R.id.textTemperature)));
		// Bern's Frost clears the static swipe flag, so the pager rejects a touch. Berlin's page
		// sets the flag again.
		assertFalse(CustomViewPager.isSwipeEnabled);
		assertFalse(pager().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

		pager().setCurrentItem(1);
		waitFor(() -> "5°C".equals(text(page(), R.id.textTemperature)));
		assertTrue(CustomViewPager.isSwipeEnabled);
		assertTrue(pager().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void weatherProAsksThenOpensTheMarket() throws Exception {
		saveCity("10382", "Berlin", 52.52, 13.405, 1);
		start();
		waitFor(() -> page() != null);

		// a word over the art
		assertTrue(((LayerDrawable) ((ImageView) page().findViewById(R.id.imageWeatherPro)).getDrawable()).getDrawable(1) instanceof BitmapDrawable);
		page().findViewById(R.id.imageWeatherPro).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.keyOpenWeatherProWebsite), shadowOf(dialog).getMessage().toString());
		// The click only opens the dialog; no activity starts until the positive button is
		// pressed.
		assertNull(shadowOf(activity).getNextStartedActivity());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Confirming starts a VIEW intent for the store details URI.
		assertEquals("market://details?id=com.mg.android", market.getDataString());
	}
}
