/*
 * Shows a settings screen with four toggle buttons, each bound to a boolean app preference: one
 * for sound and one each for metric temperature, speed and length units. onCreateView inflates the
 * layout and caches the toggles. onResume sets the action bar title and up arrow, loads each
 * toggle's state from the app preferences and attaches this fragment as the click listener.
 * onClick writes all four states back together. The public sound key is also read by
 * UnityPlayerController to mute or unmute the Unity3D player.
 */
package com.velletia.app.settings.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.velletia.app.R;
import com.galletra.androidlib.utils.XUTSharedPreferencesHelper;

/**
 * @brief Simple SherlockFragment that manages the settings of the application.
 */
public class SettingsFragment extends SherlockFragment implements View.OnClickListener {

	// ****** Sound
	// Setting
	public static final String PREF_BOOL_SOUND_ACTIVE = "PREF_BOOL_SOUND_ACTIVE";

	// ****** Metric and SI units
	public static final String PREF_BOOL_TEMPERATURE_METRIC = "PREF_BOOL_TEMPERATURE_METRIC";
	/**
	 * Unit keys are read with a default of true, like the sound key, so a fresh install shows
	 * every toggle checked.
	 */
	public static final String PREF_BOOL_SPEED_METRIC = "PREF_BOOL_SPEED_METRIC";
	public static final String PREF_BOOL_LENGTH_METRIC = "PREF_BOOL_LENGTH_METRIC";

	/**
	 * These stay null until onCreateView runs; onResume and onClick dereference them without
	 * checks, so they depend on the view having been created first.
	 */
	private ToggleButton mEnableSoundOption = null;
	private ToggleButton mTempertureMetric = null;
	private ToggleButton mSpeedMetric = null;
	private ToggleButton mLengthMetric = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle
	 * )
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.layout_settings, container, false);

		mEnableSoundOption = (ToggleButton) inflatedView.findViewById(R.id.toggleSound);
		mTempertureMetric = (ToggleButton) inflatedView.findViewById(R.id.toggleTemperature);
		mSpeedMetric = (ToggleButton) inflatedView.findViewById(R.id.toggleSpeed);
		mLengthMetric = (ToggleButton) inflatedView.findViewById(R.id.toggleLength);

		return inflatedView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// initialize the actionBar
		getSherlockActivity().getSupportActionBar().setTitle(R.string.keySettingsLongTitle);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences prefs = XUTSharedPreferencesHelper.getInstanceIfExisting()
				.getAppPreferences(getSherlockActivity());

		// A missing key reads as true, the same default
		// UnityPlayerController.updateSoundConfiguration uses, so the screen and the player agree
		// before the user first saves.
		mEnableSoundOption.setChecked(prefs.getBoolean(PREF_BOOL_SOUND_ACTIVE, true));

		mTempertureMetric.setChecked(prefs.getBoolean(PREF_BOOL_TEMPERATURE_METRIC, true));
		mSpeedMetric.setChecked(prefs.getBoolean(PREF_BOOL_SPEED_METRIC, true));
		mLengthMetric.setChecked(prefs.getBoolean(PREF_BOOL_LENGTH_METRIC, true));

		// Listeners are set again on each resume, which just replaces the previous one with this
		// same fragment.
		mEnableSoundOption.setOnClickListener(this);
		mTempertureMetric.setOnClickListener(this);
		mSpeedMetric.setOnClickListener(this);
		mLengthMetric.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View button) {

		// Any click, whichever toggle it came from, rewrites all four keys from the current toggle
		// states, so the button argument is not needed and the stored values match the screen.
		SharedPreferences.Editor editor = XUTSharedPreferencesHelper.getInstanceIfExisting()
				.getAppPreferencesEditor(getSherlockActivity());
		editor.putBoolean(PREF_BOOL_SOUND_ACTIVE, mEnableSoundOption.isChecked());
		editor.putBoolean(PREF_BOOL_TEMPERATURE_METRIC,
				mTempertureMetric.isChecked());
		editor.putBoolean(PREF_BOOL_SPEED_METRIC, mSpeedMetric.isChecked());
		editor.putBoolean(PREF_BOOL_LENGTH_METRIC, mLengthMetric.isChecked());
		// commit writes synchronously, so a later read of the sound key sees the new value.
		editor.commit();
	}
}
