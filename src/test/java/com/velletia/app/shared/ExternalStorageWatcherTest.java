/*
 * Checks that ExternalStorageWatcher reports the external storage state to a registered listener
 * as availability and writability. It does so while watching and after media broadcasts, and stops
 * reporting once watching ends. Each state is set through ShadowEnvironment before the matching
 * broadcast, and the main looper is idled so it is delivered.
 */
package com.velletia.app.shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalStorageWatcherTest {

	@Test
	public void listenerToldOfMountedReadOnlyAndRemoved() {
		Context c = RuntimeEnvironment.getApplication();
		final List<String> told = new ArrayList<String>();
		// The first entry, true/true, comes from this mounted state, before any broadcast is sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExternalStorageWatcher w = ExternalStorageWatcher.configureWatcher(c);
		w.registerStateChangeListener(new ExternalStorageWatcher.ExternalStorageStateChangeListener() {
			public void onExternalStorageStateChange(boolean available, boolean writeable) {
				told.add(available + "/" + writeable);
			}
		});
		w.startWatchingExternalStorage();
		Uri card = Uri.parse("file:///storage/sdcard");
		// The state is changed before the broadcast, since the intent itself only names the card;
		// here the watcher must report available but not writable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(w.isExternalStorageAvailable() && !w.isExternalStorageWriteable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, card));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[true/true, true/false, false/false]", told.toString());

		// After stopping, a further broadcast reaches no listener, so the three entries stay.
		w.stopWatchingExternalStorage();
		c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, told.size());
	}
}
