package com.velletia.app.shared.controller;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

import com.velletia.app.settings.view.SettingsFragment;
import com.unity3d.player.UnityPlayer;
import com.galletra.androidlib.utils.XUTSharedPreferencesHelper;

import java.io.IOException;

/**
 * @brief This class manages the communication between the Android App and the Unity3D
 *        application. Hence it is the only class which has to be changed if necessary.
 */

public class UnityPlayerController {

	public enum EUnityMode {
		Play, Weather, None,
	}

	/**
	 * Static, so it is shared by all controllers; setMode, setSoundState and the mic loop send
	 * messages only while it is true.
	 */
	private static boolean mIsUnityPlayerCurrentlyRunning = false;

	private UnityPlayer mPlayer = null;

	// Blowing related stuff....
	private static MediaRecorder mMediaRecorder = null;
	private static Thread mUpdateMicThread = null;
	private static boolean mUpdateMicThreadRunning = false;
	private static double mLowPassResults = 0;
	private static int mPeakCount = 0;

	/**
	 * Constructs a new UnityPlayerController, which manages communication with the
	 * Unity3D application.
	 * 
	 * @param wrapper
	 *            context wrapper for the intended Android Context
	 */
	public UnityPlayerController(final ContextWrapper wrapper) {

		mPlayer = new UnityPlayer(wrapper);
		// Falls back to gles mode 1 when the player settings have no "gles_mode" entry.
		int glesMode = mPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mPlayer.init(glesMode, trueColor8888);
	}

	/**
	 * Called by the activity.
	 */
	public void onStart() {
		mIsUnityPlayerCurrentlyRunning = true;
	}

	/**
	 * Called by the activity.
	 */
	public void onPause() {
		mIsUnityPlayerCurrentlyRunning = false;

		if (mPlayer != null) {
			mPlayer.pause();
		}
	}

	/**
	 * Sets the intended {@link EUnityMode} to the actually running Unity3D application.
	 * 
	 * @param mode
	 *            the {@link EUnityMode} which specifies the intended mode.
	 */
	public static void setMode(final Context ctx, final EUnityMode mode) {
		String modeOutput = "";

		// Play sends "0", Weather "1", None "2". Play and Weather push the stored sound setting
		// before SetMode is sent.
		if (mIsUnityPlayerCurrentlyRunning) {
			switch (mode) {
			case Play:
				modeOutput = "0";

				updateSoundConfiguration(ctx);
				break;
			case Weather:
				modeOutput = "1";

				updateSoundConfiguration(ctx);
				break;
			case None:
				modeOutput = "2";
				break;
			default:
				break;
			}
			UnityPlayer.UnitySendMessage("Root", "SetMode", modeOutput);
		}
	}

	/**
	 * Configures the sound for the Unity3D application according to the current settings.
	 */
	public static void updateSoundConfiguration(Context context) {
		SharedPreferences prefs = XUTSharedPreferencesHelper.getInstanceIfExisting()
				.getAppPreferences(context);
		// Same default as SettingsFragment: an unset key means sound on.
		boolean activateSound = prefs.getBoolean(SettingsFragment.PREF_BOOL_SOUND_ACTIVE,
				true);
		UnityPlayerController.setSoundState(activateSound);
	}

	/**
	 * Sets the sound state of the Unity3D application.
	 * 
	 * @param activateSound
	 *            true to unmute and false to mute the Unity3D application.
	 */
	public static void setSoundState(boolean activateSound) {

		if (mIsUnityPlayerCurrentlyRunning) {
			if (activateSound) {
				UnityPlayer.UnitySendMessage("Root", "MuteOff", "");
			} else {
				UnityPlayer.UnitySendMessage("Root", "MuteOn", "");
			}
		}
	}

	/**
	 * Sets the microphone state of the application.
	 * 
	 * @param activateMic
	 *            true to set the mic, false to turn it off.
	 */
	public static void setMicState(boolean activateMic) {
		// A second activation while a recorder exists does nothing. Deactivation only clears the
		// loop flag; the mic thread stops and releases the recorder on its next pass, and until
		// then another activation is also ignored.
		if (activateMic && mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// Output is discarded; the recorder exists only so max amplitude can be polled.
			mMediaRecorder.setOutputFile("/dev/null");
			mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
				}
			});

			try {
				mMediaRecorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mMediaRecorder.release();
				mMediaRecorder = null;
				return;
			} catch (IOException e) {
				e.printStackTrace();
				mMediaRecorder.release();
				mMediaRecorder = null;
				return;
			}

			mUpdateMicThreadRunning = true;
			mMediaRecorder.start();

			mUpdateMicThread = new Thread(new Runnable() {

				@Override
				public void run() {

					while (mUpdateMicThreadRunning) {

						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (mIsUnityPlayerCurrentlyRunning) {
							// Low-pass filter over the normalized mic amplitude
							int amp = UnityPlayerController.getMaxMicAmplitude();
							// Scales amplitude to 0..1 against 10000 and clips: 5000 gives 0.5,
							// 15000 gives 1.0.
							double newAmp = Math.min(amp / 10000.0f, 1.0);
							// Exponential smoothing with weight 0.7 on the new sample: previous
							// 0.5 and new 1.0 give 0.85.
							mLowPassResults = .7 * newAmp + (1 - .7) * mLowPassResults;

							// Check for "blow"
							if (mLowPassResults > 0.8) {
								++mPeakCount;

								if (mPeakCount > 12) {
									UnityPlayer.UnitySendMessage("Root",
											"UpdateBlowIntensitiy",
											String.valueOf(mLowPassResults));
								}
							} else {
								mPeakCount = 0;
							}
						}
					}

					// Teardown runs on this thread after the loop ends, and the field is cleared
					// so the next activation builds a fresh recorder.
					mMediaRecorder.stop();
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
			});

			mUpdateMicThread.start();
		} else if (mMediaRecorder != null) {
			mUpdateMicThreadRunning = false;
		}
	}

	/*
	 * @return the player
	 */
	public UnityPlayer getPlayer() {
		return mPlayer;
	}

	/*
	 * @return max amplitude of the mic
	 */
	public static int getMaxMicAmplitude() {
		return mMediaRecorder.getMaxAmplitude();
	}

	/**
	 * Indicates whether the player is paused.
	 * 
	 * @return true if paused, otherwise false.
	 */
	public boolean isPaused() {
		// Reflects the static flag, so every controller reports the same value.
		return !mIsUnityPlayerCurrentlyRunning;
	}
}
