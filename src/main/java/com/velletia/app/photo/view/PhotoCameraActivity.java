package com.velletia.app.photo.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.velletia.app.Velletia;
import com.velletia.app.R;
import com.velletia.app.photo.contentprovider.PhotoContentProvider;
import com.velletia.app.photo.image.AdaptableImageView;
import com.velletia.app.photo.model.PhotosTable;
import com.velletia.app.shared.ExternalStorageWatcher;
import com.velletia.app.shared.LoggingTags;
import com.velletia.app.tabs.view.FragmentTabsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Two states share one layout. In capture mode the camera preview runs under a movable overlay. In
 * confirming mode the temp JPEG is shown behind the same overlay. The OK button takes the picture
 * in the first state and saves the combined view in the second.
 */
public class PhotoCameraActivity extends Activity implements SurfaceHolder.Callback, OnClickListener {
	// Temporary image name
	private static final String TEMP_IMAGE_NAME = "temp.jpg";
	// Overlay drawables
	private static final int[] OVERLAY_RESOURCE_IDS = { R.drawable.bear01_big,
			R.drawable.bear02_big, R.drawable.bear03_big, R.drawable.bear04_big,
			R.drawable.bear05_big, R.drawable.bear07_big, R.drawable.bear09_big,
			R.drawable.bear10_big, R.drawable.bear11_big, R.drawable.bear12_big,
			R.drawable.bear13_big };

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;

	private boolean mIsPreviewRunning;
	/**
	 * True only while a temp picture exists to confirm. updateView drops back to capture mode if
	 * the file has gone.
	 */
	private boolean mIsConfirming;

	private AdaptableImageView mOverlayView;
	private ImageView mButtonCameraOk;
	private View mFinalLogoImageView;
	private View mBoxPhotoPreviewView;
	private int mCurrentOverlayIndex;
	/**
	 * Stays null until the first picture is taken, which makes updateView centre the overlay.
	 * After that it carries the user's overlay placement into the confirming view.
	 */
	private Matrix mLastModificationMatrix;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set fullscreen & portrait mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to run before setContentView, or the framework throws.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.layout_photo_overlay);

		// Reset index of current overlay to most left
		mCurrentOverlayIndex = 0;

		// Reset the mLastModificationMatrix
		mLastModificationMatrix = null;

		mButtonCameraOk = (ImageView) findViewById(R.id.buttonOK);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Started here and stopped in onPause so the watcher only runs while the screen is in
		// front.
		ExternalStorageWatcher.configureWatcher(this)
				.startWatchingExternalStorage();

		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();

		ExternalStorageWatcher.getInstance().stopWatchingExternalStorage();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// Back in confirming mode returns to the live camera instead of leaving. The flag is
		// cleared first so updateView rebuilds the preview, then the unconfirmed picture is
		// deleted.
		if (mIsConfirming) {
			mIsConfirming = false;
			updateView();
			findViewById(R.id.boxCameraComplete).postInvalidate();

			// Delete temporary file in confirming-view, when back button is
			// pressed
			getTempPictureFile().delete();
		} else {
			super.onBackPressed();
		}
	}

	private void updateView() {
		if (mIsConfirming) {
			File fileExist = getTempPictureFile();
			// Covers a temp file that was removed while the activity was away, for example with
			// storage unmounted.
			if (fileExist == null || !fileExist.exists()) {
				mIsConfirming = false;
			}
		}

		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceCameraPreview);
		mOverlayView = (AdaptableImageView) findViewById(R.id.imageOverlay);
		mBoxPhotoPreviewView = findViewById(R.id.boxPhotoPreview);
		mFinalLogoImageView = findViewById(R.id.imageFinalLogo);

		if (mIsConfirming) {
			mButtonCameraOk.setEnabled(true);
			mButtonCameraOk
					.setImageResource(R.drawable.selector_button_photo_ok);
		} else {
			mButtonCameraOk
					.setImageResource(R.drawable.selector_button_photo_camera);
		}

		if (mIsConfirming) {
			// Change preview view and assign temporary photo to the
			// preview-box view

			// Hide surface view
			mSurfaceView.setVisibility(View.GONE);
			// The camera is released before the callback goes, as surfaceDestroyed no longer reaches
			// this activity. The holder is nulled below, so the else branch registers this callback
			// again the next time capture mode is shown.
			if (mSurfaceHolder != null) {
				surfaceDestroyed(mSurfaceHolder);
				mSurfaceHolder.removeCallback(this);
			}

			// Import temporary photo to the preview-box view
			File theTempFile = getTempPictureFile();
			Drawable theDrawable = Drawable.createFromPath(theTempFile
					.getAbsolutePath());
			mBoxPhotoPreviewView.setBackgroundDrawable(theDrawable);
			mFinalLogoImageView.setVisibility(View.VISIBLE);
			mSurfaceHolder = null;
		} else {
			// A null holder means no callback is registered. Registering only here keeps
			// surfaceCreated from being delivered twice. PUSH_BUFFERS is needed for camera preview
			// on older Android versions, and later versions ignore it.
			if (mSurfaceHolder == null) {
				mSurfaceHolder = mSurfaceView.getHolder();
				mSurfaceHolder.addCallback(this);
				mSurfaceHolder
						.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
			}

			// Show surface view
			mSurfaceView.setVisibility(View.VISIBLE);
			// Hide preview-box view
			mBoxPhotoPreviewView.setBackgroundDrawable(null);
			mFinalLogoImageView.setVisibility(View.INVISIBLE);
		}

		setCurrentOverlay();

		// Position the previous set matrix to the new overlay
		if (mLastModificationMatrix == null) {
			// 0.5f is passed to the overlay view as its initial centring value.
			mOverlayView.setInitialyToCenteredPosition(0.5f);
		} else {
			mOverlayView.setCurrentImageMatrix(mLastModificationMatrix);
		}

		// Run the garbage collection as we are going to need memory now
		System.gc();
	}

	/**
	 * Decodes the overlay at its stored pixel size (inScaled false) and in ARGB_8888 so its
	 * transparency survives. The view is given the screen size to fit it against.
	 */
	private void setCurrentOverlay() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false; /* Do not upscale the image, will fill the screen */
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;
		options.inPurgeable = true;

		// mCurrentOverlayIndex is kept within 0..length-1 by the wrap-around in onClick.
		Bitmap imageToSet = BitmapFactory.decodeResource(getResources(),
				OVERLAY_RESOURCE_IDS[mCurrentOverlayIndex], options);
		mOverlayView.setImageBitmap(imageToSet, metrics.widthPixels,
				metrics.heightPixels);

		// Run the garbage collection as we are going to need memory now
		System.gc();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		// Adjust preview view to the camera images aspect ratio
		if (mIsPreviewRunning) {
			// The preview must be stopped before the parameters below are changed.
			mCamera.stopPreview();
		}

		// Set orientation of device
		mCamera.setDisplayOrientation(90);
		// Get picture size to calculate ratio
		Camera.Size theCamerasPictureSizeObject = mCamera.getParameters()
				.getPictureSize();
		// Ratio of the sensor picture, width over height. Because the display is turned 90
		// degrees, the picture's width runs along the screen height.
		final double PICTURE_RATION = (double) theCamerasPictureSizeObject.width
				/ (double) theCamerasPictureSizeObject.height;

		// Set new height
		int cameraPreviewNewHeight = (int) ((double) width * PICTURE_RATION);
		// Example: a 2592x1944 picture gives 1.333, so a 720 px wide surface gets a 960 px high
		// box.
		findViewById(R.id.boxCameraComplete).getLayoutParams().height = cameraPreviewNewHeight;

		// Set params & rotation
		Camera.Parameters parameters = mCamera.getParameters();
		// Asks the camera to rotate the JPEG. It may instead only set the EXIF orientation tag,
		// which is why onPictureTaken checks that tag.
		parameters.setRotation(90);
		parameters.set("orientation", "portrait");
		mCamera.setParameters(parameters);

		// If the preview cannot start, the camera is released and the activity ends as cancelled.
		try {
			// Start preview
			mCamera.setPreviewDisplay(surfaceholder);
			mCamera.startPreview();
			mIsPreviewRunning = true;
		} catch (Exception exception) {
			// Release camera, then return to caller
			mCamera.release();
			mCamera = null;

			exception.printStackTrace();
			returnToCallerOnCanceled();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// The camera is opened on the UI thread, so its callbacks (autofocus, shutter, picture)
		// also arrive on the UI thread and may touch views.
		mCamera = Camera.open();
		mCamera.setDisplayOrientation(90);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// mCamera is already null here if starting the preview failed in surfaceChanged.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mIsPreviewRunning = false;
	}

	private void takePicture() {
		// Without external storage there is nowhere to put the temp file, so the activity is
		// cancelled.
		if (!ExternalStorageWatcher.getInstance().isExternalStorageAvailable()) {
			returnToCallerOnCanceled();
		} else {
			// Register a shutter callback which plays a sound when a
			// photo is taken.
			Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
					AudioManager theAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					theAudioManager
							.playSoundEffect(AudioManager.FX_KEY_CLICK);
				}
			};

			// Everything's fine, so let's make the picture!
			Camera.PictureCallback rawCallback = null;
			Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					FileOutputStream outStream = null;
					try {
						File temppicturefile = getTempPictureFile();
						if (temppicturefile != null && temppicturefile.exists()) {
							temppicturefile.delete();
						}

						String mfileName = temppicturefile.getAbsolutePath();
						outStream = new FileOutputStream(mfileName);
						outStream.write(data);
						outStream.flush();
						outStream.close();

						boolean isRescaleAndRotate = false;
						ExifInterface exif = new ExifInterface(mfileName);
						Bitmap modifiedImage = null;

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false; /* Do not upscale the image, will fill the screen */
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inDither = false;
						options.inPurgeable = true;
						Bitmap realImage = BitmapFactory.decodeByteArray(data,
								0, data.length, options);

						// Run the garbage collection as we going to need
						// allocate memory now
						System.gc();

						// TODO: Check if Matrix is possible with the
						// information to fill view again.
						// TODO: Try to find better solution here than just
						// all maximum 1024 pixel!
						int maxLargestSide = 1024;
						// The EXIF attribute comes back as text, so each constant is turned into a
						// string. A missing tag (null) never matches and falls through to plain
						// scaling.
						if (("" + ExifInterface.ORIENTATION_ROTATE_90)
								.equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) {
							isRescaleAndRotate = true;
							modifiedImage = rotateAndScale(realImage, 90,
									maxLargestSide);
						} else if (("" + ExifInterface.ORIENTATION_ROTATE_270)
								.equalsIgnoreCase(exif.getAttribute(
										ExifInterface.TAG_ORIENTATION))) {
							isRescaleAndRotate = true;
							modifiedImage = rotateAndScale(realImage, 270,
									maxLargestSide);
						} else if (("" + ExifInterface.ORIENTATION_ROTATE_180)
								.equalsIgnoreCase(exif.getAttribute(
										ExifInterface.TAG_ORIENTATION))) {
							isRescaleAndRotate = true;
							modifiedImage = rotateAndScale(realImage, 180,
									maxLargestSide);
						}

						// Without a rotation tag the image is only scaled down, never up.
						if (!isRescaleAndRotate) {
							modifiedImage = scale(realImage, maxLargestSide);
						}

						if (modifiedImage != null) {
							outStream = new FileOutputStream(mfileName);
							if (modifiedImage.isRecycled()) {
								// TODO: is it ever possible??
							}
							boolean success = modifiedImage.compress(
									Bitmap.CompressFormat.JPEG, 100, outStream);
							if (!success) {
								Log.i(LoggingTags.TAG_PHOTO,
										"Compressing the rotated picture failed.");
							}
							outStream.flush();
							outStream.close();

							// Garbage collector
							realImage.recycle();
							if (modifiedImage != null) {
								modifiedImage.recycle();
							}
						}

						// Run the garbage collection as we finishing the
						// picture and don't need allocated memory any more.
						System.gc();

						// Switching to confirming mode only after the file is complete lets
						// updateView load it as the preview background.
						mIsConfirming = true;
						updateView();

						findViewById(R.id.boxCameraComplete).postInvalidate();
					} catch (Throwable t) {
						Log.e(LoggingTags.TAG_PHOTO,
								"Error while saving the temp image", t);
						if (outStream != null) {
							try {
								outStream.close();
							} catch (IOException ex) {
								// TODO: Check if we need additional handling
								// here!
							}
						}

						// Run the garbage collection
						System.gc();

						returnToCallerOnCanceled();
					}
				}
			};

			// Get current matrix as we are going to lead from preview to
			// final-result
			mLastModificationMatrix = mOverlayView.getCurrentImageMatrix();

			// Run the garbage collection before taking picture again
			System.gc();

			// Start taking picture!
			mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
		}
	}

	/**
	 * Gives names like "image_yyyyMMdd_HHmmss.jpg". Two photos taken in the same second get the
	 * same name.
	 */
	private static String createNewPhotoName() {
		SimpleDateFormat dateformat = new SimpleDateFormat("_yyyyMMdd_HHmmss");
		return "image" + dateformat.format(new Date()) + ".jpg";
	}

	/**
	 * The same app-specific pictures directory also receives the thumbnails.
	 */
	private File getTempPictureFile() {
		return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				TEMP_IMAGE_NAME);
	}

	// TODO: Create a utility class for View methods
	@SuppressWarnings("deprecation")
	private static Bitmap createBitmapFromView(View v) {
		Bitmap returnBitmap = null;

		// First try if drawing cache is set and therefore no memory is consumed
		v.setDrawingCacheEnabled(true);
		Bitmap cache = v.getDrawingCache();
		if (cache != null) {
			returnBitmap = Bitmap.createBitmap(cache);
		} else {
			Log.i(LoggingTags.TAG_PHOTO,
					"Photo can't be fetched in first attempt and is null!");
		}

		// Fallback - recalculate if cache not possible!
		if (returnBitmap == null) {
			Log.i(LoggingTags.TAG_PHOTO, "createBitmapFromView - view size: "
					+ v.getLayoutParams().width + "x"
					+ v.getLayoutParams().height);
			if (v.getLayoutParams().width == 0
					|| v.getLayoutParams().height == 0) {
				// Try to add cache again
				Log.i(LoggingTags.TAG_PHOTO,
						"Photo size is not set. Trying to trigger measuring!");
				v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				v.buildDrawingCache(true);
			}

			// Check a second time
			if (v.getLayoutParams().width != 0
					&& v.getLayoutParams().height != 0) {
				returnBitmap = Bitmap.createBitmap(v.getLayoutParams().width,
						v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
				if (returnBitmap == null) {
					Log.i(LoggingTags.TAG_PHOTO, "loadBitmapFromView: "
							+ v.getLayoutParams().width + "x"
							+ v.getLayoutParams().height);
				} else {
					Canvas canvas = new Canvas(returnBitmap);
					v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
					v.draw(canvas);
				}
			} else {
				Log.i(LoggingTags.TAG_PHOTO,
						"Photo size is still not set. Photo taking fails!!!");
			}
		}

		// Disable drawing cache again
		v.setDrawingCacheEnabled(false);

		return returnBitmap;
	}

	/**
	 * Saves the preview box (photo, overlay and logo) as a full JPEG in a subfolder of the public
	 * Pictures directory. A thumbnail with the same file name goes into the app-specific
	 * directory. Both paths are then registered with the media scanner and the gallery provider.
	 * If the photo can't be written, the activity ends as cancelled and nothing is registered.
	 * Otherwise each later step has its own try, so one failure does not stop the rest, and the
	 * result is RESULT_OK.
	 */
	private void returnToCaller() {
		// Check if sdcard is mounted, else returnToCallerOnCanceled
		if (!ExternalStorageWatcher.getInstance().isExternalStorageAvailable()) {
			returnToCallerOnCanceled();
		} else {
			// Load the view as bitmap
			Bitmap mergedPhoto = createBitmapFromView(mBoxPhotoPreviewView);
			
			if(mergedPhoto != null) {
				String newFileName = createNewPhotoName();
				// Create a directory only for Velletia pictures
				File picturesStorageDirectory = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						"Velletia");
				File picturesStorageThumbDirectory = getExternalFilesDir(
						Environment.DIRECTORY_PICTURES);

				File newPhotoAbsolutePath = new File(picturesStorageDirectory,
						newFileName);

				// Save picture on external storage
				try {
					picturesStorageDirectory.mkdirs();
					FileOutputStream out = new FileOutputStream(
							newPhotoAbsolutePath);
					try {
						mergedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					Log.i(LoggingTags.TAG_PHOTO, "Stored merged image at "
							+ newPhotoAbsolutePath.getAbsolutePath());
				} catch (Exception e) {
					Log.e(LoggingTags.TAG_PHOTO, "Error merging image", e);
					// Without the photo there is nothing to add to the gallery
					mergedPhoto.recycle();
					returnToCallerOnCanceled();
					return;
				}

				File newPhotoThumbAbsolutePath = new File(
						picturesStorageThumbDirectory, newFileName);

				// Save thumbnail on external storage
				try {
					// scale recycles its source when it returns a new bitmap, so the full-size
					// image has to be written before this call.
					Bitmap thumbImage = scale(mergedPhoto,
							Velletia.mGalleryThumbSize);
					FileOutputStream out = new FileOutputStream(
							newPhotoThumbAbsolutePath);
					try {
						thumbImage
								.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					Log.i(LoggingTags.TAG_PHOTO, "Stored thumbnail at "
							+ newPhotoThumbAbsolutePath.getAbsolutePath());
				} catch (Exception e) {
					Log.e(LoggingTags.TAG_PHOTO, "Error creating thumbnail", e);
				}

				// Finish the merged photo
				mergedPhoto.recycle();

				// Notify android MediaScanner and add it to the gallery content
				// provider
				try {
					Intent mediaScanIntent = new Intent(
							"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
					Uri fileContentUri = Uri
							.fromFile(newPhotoAbsolutePath);
					mediaScanIntent.setData(fileContentUri);
					sendBroadcast(mediaScanIntent);

					// Add it to the gallery content-provider!
					ContentResolver resolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put(PhotosTable.COLUMN_FILENAME,
							newPhotoAbsolutePath.getAbsolutePath());
					values.put(PhotosTable.COLUMN_THUMB,
							newPhotoThumbAbsolutePath.getAbsolutePath());

					// Fill image data into the gallery content provider
					resolver.insert(PhotoContentProvider.CONTENT_URI, values);
				} catch (Exception ex) {
					Log.e(LoggingTags.TAG_PHOTO,
							"Error while informing the MediaScanner", ex);
				}
			}

			// Remove temporary photo
			getTempPictureFile().delete();

			// Close this activity and return the result to the caller
			System.gc();
			Intent output = new Intent(this, FragmentTabsActivity.class);
			setResult(RESULT_OK, output);
			finish();
		}
	}

	private void returnToCallerOnCanceled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonOK: {
			if (mIsConfirming) {
				// The button is disabled to block double taps while a picture or a save is in
				// progress. It is re-enabled only after a failed autofocus, when the confirming
				// view is shown, or through the activity finishing.
				mButtonCameraOk.setEnabled(false);
				returnToCaller();
			} else {
				mButtonCameraOk.setEnabled(false);
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							// A picture is taken only after a successful focus. If focus fails,
							// the user can press again.
							takePicture();
						} else {
							mButtonCameraOk.setEnabled(true);
						}
					}
				});
			}
			break;
		}
		case (R.id.buttonPrevOverlay): {
			// Wraps around. With 11 overlays, "previous" from 0 goes to 10, and "next" from 10
			// goes back to 0.
			if (mCurrentOverlayIndex == 0) {
				mCurrentOverlayIndex = OVERLAY_RESOURCE_IDS.length - 1;
			} else {
				mCurrentOverlayIndex--;
			}

			setCurrentOverlay();
			findViewById(R.id.boxCameraComplete).postInvalidate();
			break;
		}
		case (R.id.buttonNextOverlay): {
			if (mCurrentOverlayIndex == (OVERLAY_RESOURCE_IDS.length - 1)) {
				mCurrentOverlayIndex = 0;
			} else {
				mCurrentOverlayIndex++;
			}

			setCurrentOverlay();
			findViewById(R.id.boxCameraComplete).postInvalidate();
			break;
		}
		default: {
			// Do nothing here
		}
		}
	}

	/**
	 * Always recycles src. Any non-zero rotation makes createBitmap return a new bitmap.
	 */
	private static Bitmap rotate(Bitmap src, int rotateAngle) {
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateAngle);
		
		Bitmap rDstBmp = Bitmap.createBitmap(src, 0, 0, width, height,
				matrix, true);
		
		src.recycle();
		
		return rDstBmp;
	}

	private static Bitmap scale(Bitmap src, int maxLargestSide) {
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		addScaleToMatrix(matrix, width, height, maxLargestSide);

		Bitmap rDstBmp = Bitmap.createBitmap(src, 0, 0, width, height,
				matrix, true);

		// createBitmap can return src itself when addScaleToMatrix left the matrix unscaled.
		// Recycling it then would destroy the result.
		if (rDstBmp != src) {
			src.recycle();
		}

		return rDstBmp;
	}

	/**
	 * Creates a new Bitmap with the image scaled to be maximum maxLargestSide
	 * either wide or high (corresponding with orientation) By combining this
	 * branch with an other matrix it is possible to rotate while downscaling
	 * (saves time and memory!)
	 * 
	 * @param src
	 *            the bitmap source to be scaled
	 * @param maxLargestSide
	 *            max size for largest side
	 * @param rotateAngle
	 *            rotate angle
	 * @return the rotated and scaled bitmap
	 */
	private static Bitmap rotateAndScale(Bitmap src, int rotateAngle,
			int maxLargestSide) {
		// Rotation and scaling happen in a single createBitmap pass, so only one extra full-size
		// bitmap is allocated. width and height are the sizes before rotation. src is always
		// recycled.
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateAngle); // Set rotation vector
		addScaleToMatrix(matrix, width, height, maxLargestSide);
		
		Bitmap rDstBmp = Bitmap.createBitmap(src, 0, 0, width, height,
				matrix, true);

		src.recycle();
		
		return rDstBmp;
	}

	/**
	 * Post-multiplies a downscale that fits the larger side to maxLargestSide. Example: 2592x1944
	 * with 1024 gives 1024x768, about 0.395 on both axes. Sources already within the limit, such
	 * as 800x600, leave the matrix untouched. Square images take the landscape branch. A zero side
	 * throws ArithmeticException from the integer division.
	 */
	private static void addScaleToMatrix(Matrix matrix, int width, int height,
			int maxLargestSide) {
		int newLargestSide;
		int newSmallestSide;
		if (height > width) // portrait
		{
			newLargestSide = maxLargestSide;
			newSmallestSide = maxLargestSide * width / height;
		} else // landscape
		{
			newLargestSide = maxLargestSide;
			newSmallestSide = maxLargestSide * height / width;
		}
		
		int newWidth;
		int newHeight;
		if (height > width) // portrait
		{
			newWidth = newSmallestSide;
			newHeight = newLargestSide;
		} else // landscape
		{
			newWidth = newLargestSide;
			newHeight = newSmallestSide;
		}

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// The scale is applied only when it shrinks the image. Integer truncation can leave the
		// two factors slightly different.
		if (scaleWidth < 1.0f || scaleHeight < 1.0f) {
			// Scale down
			Log.i(LoggingTags.TAG_PHOTO, "Scale image to " + newWidth + " x "
					+ newHeight + " < Scale by > " + scaleWidth + " x "
					+ scaleHeight + " (was " + width + " x " + height + ")");

			matrix.postScale(scaleWidth, scaleHeight); // Set scaling Vector
		} else {
			// Ignore as scale would be bigger!
			Log.i(LoggingTags.TAG_PHOTO, "IGNORE cause would be bigger then before - Scale image to " + newWidth
					+ " x " + newHeight + " < Scale by > " + scaleWidth + " x "
					+ scaleHeight + " (was " + width + " x " + height + ")");
		}
	}
}
