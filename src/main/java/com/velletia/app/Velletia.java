package com.velletia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.TextView;

import com.velletia.app.photo.model.PhotosTable;
import com.velletia.app.settings.view.SettingsFragment;
import com.velletia.app.weather.model.CitiesTable;
import com.velletia.app.weather.model.WeatherTable;
import com.galletra.androidlib.db.XUTDBAdapter;
import com.galletra.androidlib.db.XUTDBOpenHelper;
import com.galletra.androidlib.utils.XUTSharedPreferencesHelper;

import java.util.Locale;

/**
 * The application: owns the database adapter and the formatting of the feed's metric values.
 */
public class Velletia extends Application {

	private static final String DB_NAME = "velletia.db";
	private static final int DB_VERSION = 3;

	/** Columns of the photo gallery's grid (numColumns of layout_photo_gallery). */
	public static final int GALLERY_COLUMNS = 3;

	private static final String[] COMPASS_POINTS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	public static XUTDBAdapter mDBAdapter;

	/** Edge of a gallery thumbnail in pixels. */
	public static int mGalleryThumbSize = 160;

	@Override
	public void onCreate() {
		super.onCreate();

		String[] createSql = { CitiesTable.SQL_CREATE, CitiesTable.SQL_CREATE_DEFAULT_ENTRY,
				WeatherTable.SQL_CREATE, PhotosTable.SQL_CREATE };
		mDBAdapter = new XUTDBAdapter(new XUTDBOpenHelper(this, DB_NAME, createSql, null, null, DB_VERSION));
	}

	/**
	 * A thumbnail fills one column of the gallery across the screen width.
	 */
	public static void calculateThumbSize(Resources res) {
		mGalleryThumbSize = res.getDisplayMetrics().widthPixels / GALLERY_COLUMNS;
	}

	private static boolean isMetric(Context ctx, String prefKey) {
		SharedPreferences prefs = XUTSharedPreferencesHelper.getInstanceIfExisting().getAppPreferences(ctx);
		return prefs.getBoolean(prefKey, true);
	}

	private static String formatTemperature(Context ctx, double celsius) {
		if (isMetric(ctx, SettingsFragment.PREF_BOOL_TEMPERATURE_METRIC)) {
			return Math.round(celsius) + "°C";
		}
		return Math.round(celsius * 9.0 / 5.0 + 32.0) + "°F";
	}

	public static void setTemperatureTextView(Context ctx, TextView view, double temperature) {
		view.setText(formatTemperature(ctx, temperature));
	}

	public static void setTemperatureTextView(Context ctx, TextView view, double max, double min) {
		view.setText(formatTemperature(ctx, max) + " / " + formatTemperature(ctx, min));
	}

	/**
	 * Rain chance in percent and rain fall in millimetres, or in inches when imperial.
	 */
	public static void setRainTextView(Context ctx, TextView view, double chance, double fall) {
		String amount;
		if (isMetric(ctx, SettingsFragment.PREF_BOOL_LENGTH_METRIC)) {
			amount = String.format(Locale.US, "%.1f mm", fall);
		} else {
			amount = String.format(Locale.US, "%.2f in", fall / 25.4);
		}
		view.setText(Math.round(chance) + "% " + amount);
	}

	/**
	 * Wind speed in km/h, or mph when imperial, and the direction as a compass point.
	 */
	public static void setWindTextView(Context ctx, TextView view, double speed, double direction) {
		String amount;
		if (isMetric(ctx, SettingsFragment.PREF_BOOL_SPEED_METRIC)) {
			amount = Math.round(speed) + " km/h";
		} else {
			amount = Math.round(speed / 1.609344) + " mph";
		}
		view.setText(amount + " " + getCompassPoint(direction));
	}

	/** 0° is north, 90° east; each point covers 45°. */
	private static String getCompassPoint(double direction) {
		int index = (int) Math.round((((direction % 360) + 360) % 360) / 45.0) % COMPASS_POINTS.length;
		return COMPASS_POINTS[index];
	}
}
