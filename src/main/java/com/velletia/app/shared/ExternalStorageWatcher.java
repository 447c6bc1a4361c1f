package com.velletia.app.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * @brief Watches for external memory state changes.
 * 
 */

public class ExternalStorageWatcher {

	/**
	 * Both flags come from the same state read; writeable is true only when available is also
	 * true.
	 */
	public interface ExternalStorageStateChangeListener {

		/*
		 * Callback method informing about changes of the external storage.
		 * 
		 * @param externalStorageAvailable true if external storage is available
		 * 
		 * @param externalStorageWriteable true if external storage is writeable
		 */
		void onExternalStorageStateChange(boolean externalStorageAvailable,
				boolean externalStorageWriteable);
	}

	/**
	 * One shared instance, created lazily; getInstance and configureWatcher both return it.
	 */
	private static ExternalStorageWatcher mInstance = null;

	private Context mContext = null;
	private ExternalStorageStateChangeListener mListener = null;
	private BroadcastReceiver mExternalStorageReceiver = null;

	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;

	/*
	 * @return singleton instance
	 */

	public static ExternalStorageWatcher getInstance() {
		if (mInstance == null) {
			mInstance = new ExternalStorageWatcher();
		}
		return mInstance;
	}

	/*
	 * @brief Configures the watcher. Must be called once before usage.
	 * 
	 * @param context
	 * 
	 * @return the configured object
	 */
	public static ExternalStorageWatcher configureWatcher(Context context) {
		ExternalStorageWatcher hookToInstance = getInstance();
		// Configuring replaces the context and drops any registered listener, so register
		// listeners after this call.
		hookToInstance.mContext = context;

		hookToInstance.mListener = null;
		return hookToInstance;
	}

	/*
	 * @brief Registers a listener which will receive callbacks containing the
	 * current state of the external storage.
	 * 
	 * @param listener
	 */
	public void registerStateChangeListener(ExternalStorageStateChangeListener listener) {
		mListener = listener;
	}

	/*
	 * @brief Unregisters any previously registered callback.
	 */
	public void unregisterStateChangeListener() {
		mListener = null;
	}

	/*
	 * @brief Queries the current external storage state.
	 * 
	 * @return true if external storage is available
	 */

	public boolean isExternalStorageAvailable() {
		// Cached value: false until startWatchingExternalStorage has run, then refreshed only on
		// the broadcasts it listens for.
		return mExternalStorageAvailable;
	}

	/*
	 * @brief Queries the current external storage state.
	 * 
	 * @return true if external storage is writeable
	 */

	public boolean isExternalStorageWriteable() {
		return mExternalStorageWriteable;
	}

	/**
	 * Mounted gives available and writeable; mounted read-only gives available only; any other
	 * state clears both. The listener is told on every call, even when nothing changed.
	 */
	private void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
			mExternalStorageWriteable = false;
		}
		if (mListener != null) {
			mListener.onExternalStorageStateChange(mExternalStorageAvailable,
					mExternalStorageWriteable);
		}
	}

	/*
	 * @brief Start watching for external storage state changes.
	 * 
	 * @note Calling this method will inform any registered listeners!
	 */
	public void startWatchingExternalStorage() {
		// Fails when configureWatcher has not supplied a context.
		if (mContext == null) {

			throw new IllegalArgumentException(
					"ExternalStorageWatcher needs to have a context given via configureWatcher.");
		}
		mExternalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateExternalStorageState();
			}
		};
		// Only mount and removal broadcasts trigger a re-read, and the state is read fresh from
		// Environment rather than from the intent.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// the system sends these broadcasts with the volume's file:// path as data
		filter.addDataScheme("file");
		mContext.registerReceiver(mExternalStorageReceiver, filter);
		// manually update the current state, otherwise we won't get an
		// initialization call
		updateExternalStorageState();
	}

	/*
	 * @brief Stops watching for external storage state changes.
	 */
	public void stopWatchingExternalStorage() {
		if (mContext == null) {
			throw new IllegalArgumentException(
					"ExternalStorageWatcher needs to have a context given via configureWatcher.");
		}
		// Unregisters the receiver created by the latest startWatchingExternalStorage call, so
		// start must have run before this.
		mContext.unregisterReceiver(mExternalStorageReceiver);
	}

}
