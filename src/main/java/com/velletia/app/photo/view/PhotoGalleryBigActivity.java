/*
 * Shows the large photo gallery fragment full screen, with the action bar drawn over it and an up
 * button that acts like back. onCreate adds the fragment under a string-resource tag, and onResume
 * finds it by that same tag and passes it the photo index from the intent.
 */
package com.velletia.app.photo.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.velletia.app.R;
import com.velletia.app.shared.SharedKeys;
import com.velletia.app.shared.ViewUtils;

public class PhotoGalleryBigActivity extends SherlockFragmentActivity {
	/** The intent's photo index is passed to the fragment on the first resume only. */
	private boolean mInitialPositionSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Let the action bar overlay the content of this screen
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		// Set theme
		this.setTheme(ViewUtils.THEME);

		setContentView(R.layout.layout_fragment_fullscreen);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Let's add the fragment
		if (savedInstanceState == null) {
			// Only on first creation: after a restore the fragment manager brings back the tagged
			// fragment itself, and adding it again here would put two gallery fragments in the
			// container.
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			Fragment fragment = Fragment.instantiate(this,
					PhotoGalleryBigFragment.class.getName(), null);
			transaction.add(R.id.box_content, fragment, getResources().getString(R.string.tag_photo_gallery_big));
			transaction.commit();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is not saved in the Bundle, so a recreated activity passes the intent index
		// again; a missing extra gives index 0.
		if(getIntent() != null && !mInitialPositionSet) {
			// Read the intent and pass the photo index to the fragment
			int initialPosition = getIntent().getIntExtra(SharedKeys.INTENT_INTEGER_PHOTO_INDEX, 0);
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_photo_gallery_big));
			// If the fragment isn't found yet, the flag stays false and the next onResume tries
			// again.
			if(fragment != null) {
				((PhotoGalleryBigFragment)fragment).setPosition(initialPosition);
				mInitialPositionSet = true;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
			// Navigate back
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
