/*
 * Tests the photo feature from the tab activity under Robolectric with native graphics. It covers
 * the photo tab's summary and thumbnail grid, taking a picture on the camera screen with a bear
 * overlay, sharing, deleting and action-bar toggling in the big gallery, and the about dialog. A
 * Camera shadow makes focusing immediate and hands a prepared JPEG to the app when OK is pressed.
 * The helpers add rows through PhotoContentProvider, switch external storage with the matching
 * broadcast, and run the main looper until a condition holds, since loaders and decoding finish
 * off the main thread.
 */
package com.velletia.app.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.velletia.app.R;
import com.velletia.app.Velletia;
import com.velletia.app.photo.contentprovider.PhotoContentProvider;
import com.velletia.app.photo.view.PhotoCameraActivity;
import com.velletia.app.photo.view.PhotoGalleryBigActivity;
import com.velletia.app.sidebar.TabAction;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The photo tab, camera and big gallery, each from the app's start on a device with a camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoJobsTest.FocusingCamera.class)
public class PhotoJobsTest {

	/** The device's camera: focuses at once and takes {@link #picture}. */
	@Implements(Camera.class)
	public static class FocusingCamera extends ShadowCamera {
		/**
		 * pressOk sets these bytes before each click; the JPEG callback receives them as the taken
		 * picture.
		 */
		static byte[] picture;
		/**
		 * The shadow that last took a picture, kept so the test can check afterwards that its
		 * camera was released.
		 */
		static FocusingCamera taking;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Reports a successful focus at once, inside the same call, with no delay.
			callback.onAutoFocus(true, null);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			taking = this;
			// The shutter callback runs first, then the JPEG callback; the raw callback is never
			// called.
			shutter.onShutter();
			jpeg.onPictureTaken(picture, null);
		}
	}

	static Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Only the big gallery test sets this property, so clearing it after each test keeps the
		// others on the default spinner shadow.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times. Each step gives 50 ms of looper time and 20 ms of real time for
		// loader threads. It never fails by itself, so the assertions after it report a condition
		// that never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		// One more idle after the condition holds runs whatever the change posted, such as view
		// updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void setStorage(boolean mounted) {
		// The app reads both the storage state and the media broadcast, so the two are kept in
		// agreement.
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		app.sendBroadcast(new Intent(mounted ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
		// Delivers the broadcast to registered receivers before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app on a device with a camera and opens the photo tab from the side bar. */
	static ActivityController<FragmentTabsActivity> openPhotoTab(boolean storage) throws Exception {
		setStorage(storage);
		// Declared before the activity is built, so the app sees a device with a camera from its
		// first start.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<FragmentTabsActivity> tabs = Robolectric.buildActivity(FragmentTabsActivity.class).setup();
		tabs.get().onTabSelected(TabAction.PHOTO);
		GridView grid = (GridView) tabs.get().findViewById(R.id.gridGalleryThumbs);
		// The grid's CursorAdapter gets its cursor from a loader; waiting for it means the tab has
		// finished its first load.
		idleUntil(() -> grid.getAdapter() != null && ((android.support.v4.widget.CursorAdapter) grid.getAdapter()).getCursor() != null);
		return tabs;
	}

	/** A picture as the camera delivers it: red left half, blue right half, and an EXIF orientation. */
	static byte[] jpeg(int width, int height, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawRect(0, 0, width / 2, height, red);
		File file = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Orientation 0 leaves the EXIF tag unwritten.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.saveAttributes();
		}
		// The bytes read back include the EXIF that was saved in place, which is what the app must
		// rotate by.
		return Files.readAllBytes(file.toPath());
	}

	/** Opens the camera screen; the device's preview surface then appears. */
	static PhotoCameraActivity openCamera(Intent intent) {
		PhotoCameraActivity camera = Robolectric.buildActivity(PhotoCameraActivity.class, intent).setup().get();
		showSurface(camera);
		return camera;
	}

	/** The device gives the shown preview surface to its callbacks. */
	static void showSurface(Activity camera) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surfaceCameraPreview)).getFakeSurfaceHolder();
		// Works on a copy so a callback that registers or removes callbacks does not disturb the
		// loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Reports a 320 by 426 RGBA surface, then runs what the change posted.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 426);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static void pressOk(Activity camera, byte[] picture) {
		FocusingCamera.picture = picture;
		// A click on OK focuses and, with this shadow, takes the picture inside the same click.
		camera.findViewById(R.id.buttonOK).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** the OK button's art carries a word over its shape */
	static void assertWord(Activity camera) {
		// Layer 1 of the OK button's LayerDrawable must be a bitmap, the word drawn over the
		// button shape.
		assertTrue(((LayerDrawable) ((ImageView) camera.findViewById(R.id.buttonOK)).getDrawable()).getDrawable(1) instanceof BitmapDrawable);
	}

	static File tempPicture() {
		// The camera screen keeps an unconfirmed picture here, so the file existing means a
		// picture is waiting for confirmation.
		return new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
	}

	static int overlayPixel(Activity camera) {
		// Comparing pixel (48, 48) of the shown overlay with the same pixel of a bear drawable
		// tells which overlay is up.
		return ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.imageOverlay)).getDrawable()).getBitmap().getPixel(48, 48);
	}

	static int bearPixel(int drawable) {
		return BitmapFactory.decodeResource(app.getResources(), drawable).getPixel(48, 48);
	}

	static File addPhoto(int number) throws Exception {
		File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo" + number + ".jpg");
		// Photo and thumbnail share one small 64 by 48 file, enough for the grid to decode a
		// drawable.
		Files.write(file.toPath(), jpeg(64, 48, 0));
		ContentValues values = new ContentValues();
		values.put("filename", file.getAbsolutePath());
		values.put("thumb", file.getAbsolutePath());
		// The insert goes through the provider so the tab's loader sees the change and reloads.
		app.getContentResolver().insert(PhotoContentProvider.CONTENT_URI, values);
		return file;
	}

	static int rowCount() {
		try (Cursor cursor = app.getContentResolver().query(PhotoContentProvider.CONTENT_URI, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	static String latestDialogMessage() {
		// Reads the message of the most recent AlertDialog that Robolectric recorded.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void photoTabShowsNoneTextThumbnailsCountAndStorageHint() throws Exception {
		ActivityController<FragmentTabsActivity> tabs = openPhotoTab(true);
		FragmentTabsActivity activity = tabs.get();
		TextView summary = (TextView) activity.findViewById(R.id.textSummary);
		TextView none = (TextView) activity.findViewById(R.id.textSummaryNone);
		GridView grid = (GridView) activity.findViewById(R.id.gridGalleryThumbs);
		assertEquals(View.VISIBLE, none.getVisibility());
		// With storage mounted and no rows, the none text shows the no-photos string.
		assertEquals(app.getString(R.string.keyPhotoCountNone), none.getText().toString());

		addPhoto(1);
		// One grid child means the inserted row reached the adapter and its thumbnail was decoded.
		idleUntil(() -> grid.getChildCount() == 1);
		// The summary counts rows with singular and plural: one photo, then 3 photos.
		assertEquals("1 photo", summary.getText().toString());
		assertEquals(View.GONE, none.getVisibility());
		assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());
		addPhoto(2);
		addPhoto(3);
		idleUntil(() -> grid.getChildCount() == 3);
		assertEquals("3 photos", summary.getText().toString());

		// Removing storage hides the count, and the none text switches to the storage hint.
		setStorage(false);
		assertEquals(View.GONE, summary.getVisibility());
		assertEquals(app.getString(R.string.keyPhotoHintNoExternal), none.getText().toString());
	}

	@Test
	public void takePhotoWithOverlayAndSaveIt() throws Exception {
		ActivityController<FragmentTabsActivity> tabs = openPhotoTab(false);
		// Without external storage, the take item only shows the hint dialog and starts no
		// activity.
		shadowOf(tabs.get()).clickMenuItem(R.id.menu_photo_take);
		// A single idle pass lets the dialog appear.
		idleUntil(() -> true);
		assertEquals(app.getString(R.string.keyPhotoHintNoExternal), latestDialogMessage());
		assertNull(shadowOf(tabs.get()).getNextStartedActivity());

		setStorage(true);
		assertEquals(app.getString(R.string.keyPhotoCountNone), ((TextView) tabs.get().findViewById(R.id.textSummaryNone)).getText().toString());
		shadowOf(tabs.get()).clickMenuItem(R.id.menu_photo_take);
		Intent intent = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(PhotoCameraActivity.class.getName(), intent.getComponent().getClassName());
		// The tab activity is paused as it would be when the camera screen comes to the front.
		tabs.pause();
		// xhdpi gives a 640 px wide screen, which the overlay size check depends on.
		RuntimeEnvironment.setQualifiers("xhdpi");
		PhotoCameraActivity camera = openCamera(intent);
		// the bear sits centred at half the screen width
		ImageView overlay = (ImageView) camera.findViewById(R.id.imageOverlay);
		RectF bear = new RectF(overlay.getDrawable().getBounds());
		// Mapping the drawable bounds through the image matrix gives the overlay's on-screen
		// rectangle. At 640 px that means 320 px wide and centred at 320, within 1 px.
		overlay.getImageMatrix().mapRect(bear);
		int width = camera.getResources().getDisplayMetrics().widthPixels;
		assertEquals(640, width);
		assertEquals(width / 2f, bear.width(), 1);
		assertEquals(width / 2f, bear.centerX(), 1);
		// light text on the buttons' dark grey
		for (int button : new int[] { R.id.buttonPrevOverlay, R.id.buttonNextOverlay }) {
			assertEquals(Color.WHITE, ((TextView) camera.findViewById(button)).getCurrentTextColor());
		}
		assertWord(camera);

		// first overlay; previous wraps to the last, next comes back and goes on
		assertEquals(bearPixel(R.drawable.bear01_big), overlayPixel(camera));
		camera.findViewById(R.id.buttonPrevOverlay).performClick();
		assertEquals(bearPixel(R.drawable.bear13_big), overlayPixel(camera));
		camera.findViewById(R.id.buttonNextOverlay).performClick();
		camera.findViewById(R.id.buttonNextOverlay).performClick();
		assertEquals(bearPixel(R.drawable.bear02_big), overlayPixel(camera));

		// OK focuses and takes the picture: rotated per EXIF, at most 1024 px, shown to confirm
		pressOk(camera, jpeg(1280, 960, ExifInterface.ORIENTATION_ROTATE_90));
		Bitmap shown = ((BitmapDrawable) camera.findViewById(R.id.boxPhotoPreview).getBackground()).getBitmap();
		assertEquals(768, shown.getWidth());
		assertEquals(1024, shown.getHeight());
		assertEquals(View.GONE, camera.findViewById(R.id.surfaceCameraPreview).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.imageFinalLogo).getVisibility());
		// The chosen overlay, bear02, stays on top of the confirmed picture.
		assertEquals(bearPixel(R.drawable.bear02_big), overlayPixel(camera));
		assertTrue(tempPicture().exists());
		assertWord(camera);
		// the hidden preview frees the camera
		assertTrue(FocusingCamera.taking.isReleased());

		// Back returns to the camera and drops the picture
		camera.onBackPressed();
		// Back in the confirm view does not leave the activity; it returns to the live preview and
		// deletes temp.jpg.
		assertFalse(camera.isFinishing());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.surfaceCameraPreview).getVisibility());
		assertFalse(tempPicture().exists());
		// The preview is shown again, so the surface is reported anew before the next shot.
		showSurface(camera);

		// OK, then OK in the confirm view saves photo and thumbnail
		pressOk(camera, jpeg(1280, 960, ExifInterface.ORIENTATION_ROTATE_90));
		// The second press confirms the picture; no new picture bytes are given for it.
		pressOk(camera, null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertFalse(tempPicture().exists());
		String photo;
		String thumb;
		try (Cursor cursor = app.getContentResolver().query(PhotoContentProvider.CONTENT_URI, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			photo = cursor.getString(cursor.getColumnIndex("filename"));
			thumb = cursor.getString(cursor.getColumnIndex("thumb"));
		}
		assertEquals("Velletia", new File(photo).getParentFile().getName());
		// The photo is saved in a Velletia folder inside the public pictures directory.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Velletia"),
				new File(photo).getParentFile());
		assertNotNull(BitmapFactory.decodeFile(photo));
		Bitmap thumbBitmap = BitmapFactory.decodeFile(thumb);
		// The thumbnail's longer side equals the configured gallery thumbnail size.
		assertEquals(Velletia.mGalleryThumbSize, Math.max(thumbBitmap.getWidth(), thumbBitmap.getHeight()));
		// The media scanner is told about the saved file by a broadcast that carries the file's
		// URI.
		Intent scan = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(i.getAction())).findFirst().get();
		assertEquals(Uri.fromFile(new File(photo)), scan.getData());

		// Resuming the tab activity reloads the grid with the new row.
		tabs.resume();
		GridView grid = (GridView) tabs.get().findViewById(R.id.gridGalleryThumbs);
		idleUntil(() -> grid.getChildCount() == 1);
		assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());
		assertEquals("1 photo", ((TextView) tabs.get().findViewById(R.id.textSummary)).getText().toString());
	}

	static Uri sharedStream() {
		// Reads ActionBarSherlock's chooser model for the default share history file by
		// reflection. The EXTRA_STREAM of its intent is the photo currently offered for sharing.
		Object model = ReflectionHelpers.callStaticMethod(ShareActionProvider.class.getClassLoader(),
				"com.actionbarsherlock.widget.ActivityChooserModel", "get",
				ClassParameter.from(Context.class, app),
				ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		return ((Intent) ReflectionHelpers.callInstanceMethod(model, "getIntent")).getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void bigGalleryShowsSharesDeletesAndToggles() throws Exception {
		// the Gallery selects as on a device (Robolectric's spinner shadow would report any position at once)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ActivityController<FragmentTabsActivity> tabs = openPhotoTab(true);
		File[] photos = { addPhoto(1), addPhoto(2), addPhoto(3) };
		GridView grid = (GridView) tabs.get().findViewById(R.id.gridGalleryThumbs);
		idleUntil(() -> grid.getChildCount() == 3);
		// Clicking the second thumbnail starts the big gallery at position 1.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		Intent intent = shadowOf(tabs.get()).getNextStartedActivity();
		tabs.pause();

		ActivityController<PhotoGalleryBigActivity> bigController = Robolectric.buildActivity(PhotoGalleryBigActivity.class, intent).setup();
		PhotoGalleryBigActivity big = bigController.get();
		ActionBar bar = big.getSupportActionBar();
		// The subtitle counts from 1, so position 1 of 3 photos reads 2 of 3.
		idleUntil(() -> "2 of 3".equals(String.valueOf(bar.getSubtitle())));
		assertEquals("2 of 3", String.valueOf(bar.getSubtitle()));
		assertEquals(Uri.fromFile(photos[1]), sharedStream());

		Gallery gallery = (Gallery) big.findViewById(R.id.galleryBig);
		// Clicking the selected photo hides the action bar. A second click shows it again, which
		// is waited for because it may not be instant.
		gallery.performItemClick(gallery.getSelectedView(), 1, gallery.getSelectedItemId());
		assertFalse(bar.isShowing());
		gallery.performItemClick(gallery.getSelectedView(), 1, gallery.getSelectedItemId());
		idleUntil(bar::isShowing);
		assertTrue(bar.isShowing());

		// a pause, for a share target or the screen lock, keeps the photo shown
		gallery.setSelection(0);
		idleUntil(() -> "1 of 3".equals(String.valueOf(bar.getSubtitle())));
		// The subtitle read after pause and resume still names the first photo.
		bigController.pause().resume();
		idleUntil(() -> true);
		assertEquals("1 of 3", String.valueOf(bar.getSubtitle()));
		gallery.setSelection(1);
		idleUntil(() -> "2 of 3".equals(String.valueOf(bar.getSubtitle())));

		// Deleting photo 2 leaves photo 3 in its place, now 2 of 2, and sharing follows it.
		shadowOf(big).clickMenuItem(R.id.menu_photo_delete);
		idleUntil(() -> "2 of 2".equals(String.valueOf(bar.getSubtitle())));
		assertEquals(2, rowCount());
		assertEquals(Uri.fromFile(photos[2]), sharedStream());

		// Deleting photo 3 leaves only photo 1, which becomes the shared one.
		shadowOf(big).clickMenuItem(R.id.menu_photo_delete);
		idleUntil(() -> rowCount() == 1 && gallery.getCount() == 1);
		assertEquals(Uri.fromFile(photos[0]), sharedStream());
		// Deleting the last photo empties the table and finishes the big gallery.
		shadowOf(big).clickMenuItem(R.id.menu_photo_delete);
		idleUntil(big::isFinishing);
		assertEquals(0, rowCount());
		assertTrue(big.isFinishing());
	}

	@Test
	public void aboutItemShowsInfoDialog() throws Exception {
		ActivityController<FragmentTabsActivity> tabs = openPhotoTab(true);
		// The about item shows the photo info text in a dialog.
		shadowOf(tabs.get()).clickMenuItem(R.id.menu_photo_about);
		idleUntil(() -> true);
		assertEquals(app.getString(R.string.keyPhotosInfoText), latestDialogMessage());
	}
}
