/*
 * Checks two rules under Robolectric with native graphics. First, a picture confirmed in the
 * camera screen is written to the temp file with its longer side at most 1024 and turned upright
 * by its EXIF orientation. Second, the photo content provider answers its list and item URIs with
 * the expected MIME types, ids, change notifications and errors. The camera helpers come from
 * PhotoJobsTest and read its static app field, and the camera runs under that class's
 * FocusingCamera shadow.
 */
package com.velletia.app.photo;

import static com.velletia.app.photo.PhotoJobsTest.jpeg;
import static com.velletia.app.photo.PhotoJobsTest.openCamera;
import static com.velletia.app.photo.PhotoJobsTest.pressOk;
import static com.velletia.app.photo.PhotoJobsTest.showSurface;
import static com.velletia.app.photo.PhotoJobsTest.tempPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import com.velletia.app.photo.contentprovider.PhotoContentProvider;
import com.velletia.app.photo.view.PhotoCameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Photo rules: the taken picture's scaling and EXIF rotation; PhotoContentProvider's URIs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoJobsTest.FocusingCamera.class)
public class PhotoRulesTest {

	@Before
	public void setUp() {
		// PhotoJobsTest's helpers read the application from this static field, so it is reset to
		// each test's fresh Robolectric application before any helper runs.
		PhotoJobsTest.app = RuntimeEnvironment.getApplication();
	}

	/** Whether the red half of the picture is at the given side of the temp picture. */
	private static boolean redAt(Bitmap bitmap, char side) {
		// Samples one pixel an eighth of the way in from the named side, centred on the other
		// axis; any side other than 'L', 'R' or 'T' means bottom. For a 768x1024 bitmap, 'T'
		// samples (384, 128) and 'B' samples (384, 896).
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int pixel = side == 'L' ? bitmap.getPixel(w / 8, h / 2) : side == 'R' ? bitmap.getPixel(w * 7 / 8, h / 2)
				: side == 'T' ? bitmap.getPixel(w / 2, h / 8) : bitmap.getPixel(w / 2, h * 7 / 8);
		// The thresholds accept a pixel near red without needing exact values after JPEG decoding.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	public void pictureIsScaledToAtMost1024AndRotatedByExif() throws Exception {
		// The camera screen is opened with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		PhotoCameraActivity camera = openCamera(new Intent(RuntimeEnvironment.getApplication(), PhotoCameraActivity.class));
		// width, height, EXIF orientation -> width, height, side where the left half went
		Object[][] cases = {
				{ 2592, 1944, 0, 1024, 768, 'L' },
				{ 800, 600, 0, 800, 600, 'L' },
				{ 1280, 960, ExifInterface.ORIENTATION_ROTATE_90, 768, 1024, 'T' },
				{ 1280, 960, ExifInterface.ORIENTATION_ROTATE_180, 1024, 768, 'R' },
				{ 1280, 960, ExifInterface.ORIENTATION_ROTATE_270, 768, 1024, 'B' } };
		// The limits are traced as follows. 2592x1944 is scaled by 1024/2592 to 1024x768. 800x600
		// is already under the limit and stays as is. 1280x960 rotated by 90 becomes 960x1280,
		// scaled to 768x1024, and the red left half ends up on top; at 180 it lands on the right,
		// and at 270 on the bottom.
		for (Object[] c : cases) {
			pressOk(camera, jpeg((Integer) c[0], (Integer) c[1], (Integer) c[2]));
			// The result is read back from the temp file rather than from the activity, so each
			// case checks what was actually stored.
			Bitmap taken = BitmapFactory.decodeFile(tempPicture().getAbsolutePath());
			String name = c[0] + "x" + c[1] + " exif " + c[2];
			assertEquals(name, c[3], taken.getWidth());
			assertEquals(name, c[4], taken.getHeight());
			assertTrue(name, redAt(taken, (Character) c[5]));
			// Going back and showing the surface again returns the same activity to its preview,
			// so the next case can press OK again.
			camera.onBackPressed();
			showSurface(camera);
		}
	}

	@Test
	public void providerUris() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri photos = Uri.parse("content://com.velletia.app.photo.contentprovider/photos");
		assertEquals(photos, PhotoContentProvider.CONTENT_URI);
		// A bare collection URI gets the dir MIME type; a URI with one id segment, such as 7, gets
		// the item type even when no such row exists.
		assertEquals("vnd.android.cursor.dir/vnd.com.velletia.app.photo.contentprovider.photos", resolver.getType(photos));
		assertEquals("vnd.android.cursor.item/vnd.com.velletia.app.photo.contentprovider.photos",
				resolver.getType(Uri.withAppendedPath(photos, "7")));

		ContentValues values = new ContentValues();
		values.put("filename", "/sdcard/a.jpg");
		values.put("thumb", "/sdcard/a_thumb.jpg");
		// Ids start at 1 and grow by one per insert within the test's fresh database, so the
		// second row is 2 even though only its filename changed.
		Uri first = resolver.insert(photos, values);
		assertEquals(Uri.withAppendedPath(photos, "1"), first);
		values.put("filename", "/sdcard/b.jpg");
		Uri second = resolver.insert(photos, values);
		assertEquals(Uri.withAppendedPath(photos, "2"), second);
		// Inserting notifies observers of the collection URI.
		assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(photos)));

		// Querying an item URI returns only that row, and the cursor watches that item's URI
		// rather than the collection.
		try (Cursor one = resolver.query(second, null, null, null, null)) {
			assertEquals(1, one.getCount());
			one.moveToFirst();
			assertEquals("/sdcard/b.jpg", one.getString(one.getColumnIndex("filename")));
			assertEquals(second, one.getNotificationUri());
		}
		// Deleting by item URI returns the number of rows removed and notifies that item's URI; a
		// second delete of the same id finds nothing and returns 0.
		assertEquals(1, resolver.delete(first, null, null));
		assertTrue(shadowOf(resolver).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(first)));
		try (Cursor all = resolver.query(photos, null, null, null, null)) {
			assertEquals(1, all.getCount());
		}
		assertEquals(0, resolver.delete(first, null, null));
		try {
			// A path with an extra segment after the id matches neither URI pattern, so the query
			// throws IllegalArgumentException.
			resolver.query(Uri.withAppendedPath(photos, "7/x"), null, null, null, null);
			fail("unknown URI accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
