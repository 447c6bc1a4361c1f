/*
 * Runs the whole app once and saves a picture of its window. After launching the tab activity, it
 * repeatedly runs any service starts the app has requested and advances the main looper, so
 * weather data can arrive before the decor view is drawn to a bitmap. The feed server is stopped
 * whatever happens.
 */
package com.velletia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.velletia.app.tabs.PlatformTabHost;
import com.velletia.app.tabs.view.FragmentTabsActivity;
import com.velletia.app.weather.WeatherDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import feedstub.FeedServer;

/**
 * Starts the app: the launcher activity under Robolectric, its host here, with the feed stand-in
 * running, a last known network location on the device, and the host's part of running the
 * services the app starts. Writes what it shows to target/screenshot.png (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { PlatformTabHost.class, PlatformTabHost.Spec.class })
public class AppLauncher {

	@Test
	public void start() throws Exception {
		FeedServer feed = FeedServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Location here = new Location(LocationManager.NETWORK_PROVIDER);
			// Both coordinates come from the latitude and longitude system properties, with the
			// given defaults when unset.
			here.setLatitude(Double.parseDouble(System.getProperty("latitude", "52.51")));
			here.setLongitude(Double.parseDouble(System.getProperty("longitude", "13.39")));
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

			FragmentTabsActivity activity = Robolectric.buildActivity(FragmentTabsActivity.class).setup().get();
			for (int i = 0; i < 50; i++) {
				Intent started;
				// Robolectric does not run started services by itself. Each queued start intent is
				// turned into a WeatherDataService that is created and given one start command
				// with flags 0 and start id 1.
				while ((started = shadowOf(app).getNextStartedService()) != null) {
					Robolectric.buildService(WeatherDataService.class, started).create().startCommand(0, 1);
				}
				// Each of the 50 rounds gives 100 ms of looper time plus 20 ms of real time for
				// background threads, about 5 s of looper time in all.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the laid-out size of the decor view; native graphics mode makes
			// draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File(System.getProperty("screenshot", "target/screenshot.png"));
			// Creates the output folder when it is missing, for example target on a clean
			// checkout.
			out.getParentFile().mkdirs();
			FileOutputStream stream = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
			System.out.println("screenshot written to " + out.getAbsolutePath());
		} finally {
			feed.stop();
		}
	}
}
