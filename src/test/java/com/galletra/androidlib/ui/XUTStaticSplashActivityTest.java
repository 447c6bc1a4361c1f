/*
 * Drives a minimal XUTStaticSplashActivity subclass through three launches. With a following
 * intent, it starts that intent only after MIN_SPLASH_TIME and finishes. Without one, it stays
 * until paused. A Back press cancels the pending start. The subclass only records that the
 * background work and the loading-finished hook ran.
 */
package com.galletra.androidlib.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XUTStaticSplashActivityTest {

	public static class Splash extends XUTStaticSplashActivity {
		/**
		 * Static because Robolectric builds the activity itself; each launch sets the intent
		 * before building.
		 */
		static Intent next;
		boolean worked, finished;

		public void customInit() {}
		public void customDoInBackground() { worked = true; }
		public Intent getFollowingIntent() { return next; }
		public void onLoadingFinished() { finished = true; }
	}

	/** waits for the background work to post its end to the main thread */
	private static Splash start(ActivityController<Splash> c) throws Exception {
		Splash s = c.setup().get();
		// A set mHandler is taken as the sign that the background work has finished. The loop
		// polls up to 200 times at 10 ms, running the main looper each time.
		for (int i = 0; i < 200 && s.mHandler == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(s.worked);
		return s;
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void followingIntentAfterMinSplashTime() throws Exception {
		Splash.next = new Intent("next");
		Splash s = start(Robolectric.buildActivity(Splash.class));
		// 300 ms short of the minimum nothing has started yet; 400 ms more passes it by 100 ms.
		idleFor(XUTStaticSplashActivity.MIN_SPLASH_TIME - 300);
		assertNull(shadowOf(s).getNextStartedActivity());
		idleFor(400);
		Intent started = shadowOf(s).getNextStartedActivity();
		assertEquals("next", started.getAction());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(s.isFinishing());

		// no following intent: the splash stays until it is left
		Splash.next = null;
		ActivityController<Splash> c = Robolectric.buildActivity(Splash.class);
		s = start(c);
		idleFor(XUTStaticSplashActivity.MIN_SPLASH_TIME + 100);
		assertTrue(s.finished);
		// With no intent to start, the finished hook runs but the activity keeps running; only the
		// pause finishes it.
		assertFalse(s.isFinishing());
		c.pause();
		assertTrue(s.isFinishing());

		// back cancels the launch
		Splash.next = new Intent("next");
		s = start(Robolectric.buildActivity(Splash.class));
		// Back is pressed before the minimum time passes, so the later timer starts nothing, yet
		// the activity still finishes.
		s.onBackPressed();
		idleFor(XUTStaticSplashActivity.MIN_SPLASH_TIME + 100);
		assertNull(shadowOf(s).getNextStartedActivity());
		assertTrue(s.isFinishing());
	}
}
