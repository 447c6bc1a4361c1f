package com.galletra.androidlib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base Activity for a static splash screen. Show some background image
 * immediately and does some operations in the background. Then calls the
 * getFollowingIntent()-method via a abstract method to define the following
 * screen. You can stop the call of the following screen by setting the flag
 * mStillLaunchIntent to false.
 * 
 * Precondition for this class to work: getFollowingIntent needs to be
 * implemented in your inheriting class.
 * 
 */
public abstract class XUTStaticSplashActivity extends Activity {

	/** Minimum splash screen display duration: 3 seconds (in milliseconds) **/
	public static long MIN_SPLASH_TIME = 3000;

	/** Skips the minimum splash display duration when set to true. */
	public static boolean DISABLE_SPLASH = false;

	protected boolean mStillLaunchIntent = true;

	protected Handler mHandler;
	private DoInBackgroundTask mBackgroundTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the background task starts, so customDoInBackground() can rely on it.
		customInit();

		// Start DoInBackgroundTask task
		mBackgroundTask = new DoInBackgroundTask();
		mBackgroundTask.execute(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing ends the splash only when launching is already off, for example after
		// getFollowingIntent() returned null.
		if (!mStillLaunchIntent) {
			stopIntentLauch();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		stopIntentLauch();
	}

	/**
	 * Stops the call of the following screen.
	 */
	private void stopIntentLauch() {
		// The flag is cleared first so that a Runnable already posted returns without launching.
		// cancel(true) also keeps onPostExecute() from running.
		mStillLaunchIntent = false;
		if (mBackgroundTask != null) {
			mBackgroundTask.cancel(true);
		}
		finish();
	}

	/**
	 * Initialize custom stuff.
	 */
	public abstract void customInit();

	/**
	 * Implement custom background operations.
	 */
	public abstract void customDoInBackground();

	/**
	 * @return the following intent you want to call after this static splash screen.
	 */
	public abstract Intent getFollowingIntent();

	public void onBeforeFollowingIntent() {
	}

	public void onLoadingFinished() {
	}

	/**
	 * Calls customDoInBackground() method and calculates how much time the
	 * operations took to enforce a MIN_SPLASH_TIME.
	 */
	protected class DoInBackgroundTask extends AsyncTask<Context, Void, Long> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(final Context... params) {
			long start = System.currentTimeMillis();

			// Runs off the main thread.
			customDoInBackground();

			return System.currentTimeMillis() - start;
		}

		@Override
		protected void onPostExecute(final Long elapsed) {

			long delay = 0;

			// An elapsed time of 1200 ms means waiting 1800 ms more. An elapsed time over 3000 ms,
			// or DISABLE_SPLASH, gives a delay of 0.
			long remainingTime = MIN_SPLASH_TIME - elapsed;
			if (remainingTime >= 0 && !DISABLE_SPLASH) {
				delay = remainingTime;
			}

			mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// check first if still should launch intent
					if (!mStillLaunchIntent) {
						return;
					}

					Intent intent = getFollowingIntent();
					if (intent == null) {
						// A null intent keeps the splash visible; with the flag off, the next
						// onPause() finishes it.
						mStillLaunchIntent = false;
						onLoadingFinished();
						return;
					}

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

					// Runs after startActivity() and finish().
					onBeforeFollowingIntent();
				}
			}, delay);
		}
	}
}
