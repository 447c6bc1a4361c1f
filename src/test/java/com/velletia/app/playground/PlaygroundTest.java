/*
 * Drives the playground tab of the full app while a shadowed MediaRecorder plays a microphone
 * whose loudness the test sets. It checks three things: the tab still opens and gives the recorder
 * back when the microphone is busy; blow messages reach Unity only while recording and loud; and
 * leaving the tab releases the recorder and stops the messages. The about menu item is also
 * checked to log its event and show its dialog. Unity messages are read back through
 * Start.unity().
 */
package com.velletia.app.playground;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.support.v4.app.DialogFragment;

import com.velletia.app.R;
import com.velletia.app.tabs.Start;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaygroundTest.Microphone.class)
public class PlaygroundTest {

	/** the device's microphone: the test sets the amplitude it hears */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * These fields are volatile because the test thread writes them while the recorder is
		 * polled from another thread, which is why the test waits with Thread.sleep.
		 */
		static volatile int amplitude;
		static volatile Microphone last;
		static volatile boolean busy;

		@Implementation
		protected void prepare() {
			// Recorded before the busy check, so the test can still inspect a recorder whose
			// prepare threw.
			last = this;
			if (busy) {
				throw new IllegalStateException("microphone busy");
			}
			super.prepare();
		}

		/** as on a device, only a prepared recorder starts */
		@Implementation
		protected void start() {
			// Starting an unprepared recorder fails here, so a start that follows a failed prepare
			// cannot pass unnoticed.
			if (getState() != STATE_PREPARED) {
				throw new IllegalStateException();
			}
			super.start();
		}

		@Implementation
		protected int getMaxAmplitude() {
			last = this;
			return amplitude;
		}
	}

	/**
	 * Counts the messages with this prefix, spelled exactly as the app sends it.
	 */
	private static int blows() {
		int n = 0;
		for (String m : Start.unity()) {
			n += m.startsWith("Root.UpdateBlowIntensitiy(") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void blowReachesUnityWhileTabShown() throws Exception {
		FragmentTabsActivity a = Start.app();
		// a busy microphone: the tab shows, the recorder is given back
		Microphone.busy = true;
		Start.tab(a, "TAB_PLAYGROUND");
		// After a failed prepare, the recorder still ends up released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
		Start.tab(a, "TAB_SETTINGS");
		Microphone.busy = false;

		Microphone.amplitude = 3000;
		Start.tab(a, "TAB_PLAYGROUND");
		assertTrue(Start.unity().contains("Root.SetMode(0)"));
		// The wait gives polling time to run; at amplitude 3000 it must produce no blow message.
		Thread.sleep(600);
		assertEquals(MediaRecorder.AudioSource.MIC, Microphone.last.getAudioSource());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, Microphone.last.getState());
		assertEquals(0, blows());

		Microphone.amplitude = 12000;
		// Waits up to 100 x 50 ms, 5 s, for the louder amplitude to produce a first blow.
		for (int i = 0; i < 100 && blows() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(blows() > 0);

		Start.tab(a, "TAB_SETTINGS");
		for (int i = 0; i < 100 && Microphone.last.getState() != ShadowMediaRecorder.STATE_RELEASED; i++) {
			Thread.sleep(20);
		}
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
		// The count taken after release must stay fixed over a further 200 ms, showing that
		// polling stopped with the recorder.
		int count = blows();
		Thread.sleep(200);
		assertEquals(count, blows());

		Start.tab(a, "TAB_PLAYGROUND");
		ShadowLog.clear();
		shadowOf(a).clickMenuItem(R.id.menu_playground_about);
		Start.idle();
		assertEquals("MENU_PLAYGROUND_ABOUT", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
		DialogFragment about = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TAG_PLAYGROUND_DIALOG");
		assertTrue(about.getDialog().isShowing());
		Start.tab(a, "TAB_SETTINGS");
	}
}
