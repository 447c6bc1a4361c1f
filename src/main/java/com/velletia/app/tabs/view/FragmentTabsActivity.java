/*
 * Hosts the app's main screen: a tab bar of feature fragments, a left navigation drawer holding
 * the side bar, and a splash overlay that fades out after a fixed delay. onCreate starts the
 * weather service, builds the drawer and registers the tabs with a FragmentTabController, which
 * then handles switching, whether the user taps a tab or picks an entry in the side bar. Back
 * presses go first to a static list of BackPressedListener instances, and dialog button callbacks
 * are forwarded to whichever tab fragment is current. While the activity is resumed, a broadcast
 * receiver turns weather service broadcasts into toasts.
 */
package com.velletia.app.tabs.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.velletia.app.Velletia;
import com.velletia.app.R;
import com.velletia.app.imprint.view.ImprintFragment;
import com.velletia.app.photo.view.PhotoGalleryFragment;
import com.velletia.app.playground.view.PlaygroundFragment;
import com.velletia.app.settings.view.SettingsFragment;
import com.velletia.app.shared.AlertDialogCallbackListener;
import com.velletia.app.shared.ExternalStorageWatcher;
import com.velletia.app.shared.ViewUtils;
import com.velletia.app.shop.view.ShopLinkFragment;
import com.velletia.app.sidebar.SideBarFragment;
import com.velletia.app.sidebar.SidebarListener;
import com.velletia.app.sidebar.TabAction;
import com.velletia.app.tabs.controller.FragmentTabController;
import com.velletia.app.weather.WeatherDataService;
import com.velletia.app.weather.view.WeatherOverviewFragment;
import com.galletra.androidlib.utils.XUTSharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

/**
 * Implements AlertDialogCallbackListener only to pass dialog clicks on to the current tab
 * fragment, and SidebarListener so the side bar can switch tabs through this activity.
 */
public class FragmentTabsActivity extends SherlockFragmentActivity implements
		AlertDialogCallbackListener, SidebarListener {

	/**
	 * Delay in milliseconds between onCreate and the start of the splash fade-out, so the overlay
	 * stays at least 2500 ms.
	 */
	private static long MIN_SPLASH_TIME = 2500l;
	public static final String TAB_TAG_WEATHER_OVERVIEW = "TAB_WEATHER";
	private static final String TAB_TAG_SHOP = "TAB_SHOP";
	private static final String TAB_TAG_PLAYGROUND = "TAB_PLAYGROUND";
	private static final String TAB_TAG_PHOTO = "TAB_PHOTO";
	private static final String TAB_TAG_SETTINGS = "TAB_SETTINGS";

	public static final String TAB_TAG_IMPRINT = "TAB_IMPRINT";
	/**
	 * No tab is registered under this tag in onCreate, but onTabSelected passes it to the
	 * controller for TabAction.MANAGE.
	 */
	public static final String TAB_TAG_MANAGE = "TAB_MANAGE";

	public static final String FLURRY_TAG_WEATHER_REQUEST = "API_REQUEST_WEATHER";
	public static final String FLURRY_TAG_CITY_REQUEST = "API_REQUEST_CITY";
	public static final String FLURRY_TAG_MENU_CITY_ADD = "MENU_CITY_ADD";
	public static final String FLURRY_TAG_MENU_CITY_DELETE = "MENU_CITY_DELETE";
	public static final String FLURRY_TAG_MENU_WEATHER_DETAILS = "MENU_WEATHER_DETAILS";
	public static final String FLURRY_TAG_BTN_WEATHER_PRO = "BTN_WEATHER_PRO";
	public static final String FLURRY_TAG_BTN_WEATHER_FORECAST = "BTN_WEATHER_FORECAST";
	public static final String FLURRY_TAG_BTN_SHOP = "BTN_SHOP";
	public static final String FLURRY_TAG_MENU_PLAYGROUND_ABOUT = "MENU_PLAYGROUND_ABOUT";
	public static final String FLURRY_TAG_MENU_PHOTO_TAKE = "MENU_PHOTO_TAKE";
	public static final String FLURRY_TAG_MENU_PHOTO_DELETE = "MENU_PHOTO_DELETE";
	public static final String FLURRY_TAG_MENU_PHOTO_ABOUT = "MENU_PHOTO_ABOUT";

	/**
	 * Reachable both through this public field and through getTabController().
	 */
	public FragmentTabController mTabController;
	private TabHost mTabHost;
	private static final String SAVED_TAB = "tab";
	/**
	 * True only while the splash overlay is showing; the hide animation's end sets it back to
	 * false, and onPause reads it.
	 */
	private boolean mShowSplash = false;
	/**
	 * Cleared by onBackPressed, or by onPause while the splash is up. Once false, the delayed
	 * runnable skips the fade-out, and a fade-out already running ends with finish().
	 */
	private boolean mStillActiveAfterSplash = true;
	/**
	 * Set when the splash is shown; this class never reads it.
	 */
	private long startTime;

	/**
	 * Static, so the list is shared by every instance of this activity and kept across recreation.
	 * Listeners remove themselves when their view is destroyed.
	 */
	private static List<BackPressedListener> allBackListener = new ArrayList<BackPressedListener>();

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private RelativeLayout mDrawerFrame;
	private SideBarFragment sideBarFragment = null;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		// start services
		Intent intent = new Intent(this, WeatherDataService.class);
		// The weather service is started before the layout exists, so its broadcasts can begin
		// while the UI is still being built.
		startService(intent);

		// The theme must be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(ViewUtils.THEME);
		super.onCreate(savedInstanceState);

		XUTSharedPreferencesHelper prefHelper = new XUTSharedPreferencesHelper(
				getClass().getPackage().getName());

		setContentView(R.layout.layout_tabs);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mDrawerFrame = (RelativeLayout) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A transparent scrim keeps the content behind an open drawer from being dimmed.
		mDrawerLayout.setScrimColor(getResources().getColor(
				android.R.color.transparent));

		/*
		 * Initialize the Drawer
		 */
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				// Rebuilds the options menu so it can reflect the drawer's new open or closed
				// state.
				supportInvalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// add the SidebarFragment
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction trans = fragmentManager.beginTransaction();
		sideBarFragment = SideBarFragment.newInstance(this);
		// replace, not add, so a recreated activity swaps the side bar in the drawer container
		// instead of stacking a second copy.
		trans.replace(R.id.left_drawer, sideBarFragment);
		trans.commit();

		/*
		 * Tabs
		 */
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The TabHost must be set up before the controller adds any tabs to it.
		mTabHost.setup();

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		mTabController = new FragmentTabController(this, layoutInflater, mTabHost,
				R.id.realtabcontent, 5);

		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);

		if (true) {
			mTabController.addTab(TAB_TAG_WEATHER_OVERVIEW, tabWidget,
					R.string.keyWeatherTitle, R.drawable.selector_tabicon_weather,
					WeatherOverviewFragment.class, null, true, false);
		}

		// The photo tab is added only on devices that report a camera, so TAB_TAG_PHOTO can name a
		// tab that does not exist.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			mTabController.addTab(TAB_TAG_PHOTO, tabWidget,
					R.string.keyPhotoTitle, R.drawable.selector_tabicon_photo,
					PhotoGalleryFragment.class, null, false, false);
		}

		if (true) {
			mTabController.addTab(TAB_TAG_SHOP, tabWidget, R.string.keyShopTitle,
					R.drawable.selector_tabicon_shop, ShopLinkFragment.class,
					null, false, true);
		}

		if (true) {
			mTabController.addTab(TAB_TAG_PLAYGROUND, tabWidget,
					R.string.keyPlayTitle,
					R.drawable.selector_tabicon_playground,
					PlaygroundFragment.class, null, true, false);
		}

		if (true) {
			mTabController.addTab(TAB_TAG_SETTINGS, tabWidget,
					R.string.keySettingsLongTitle,
					R.drawable.selector_tabicon_settings, SettingsFragment.class,
					null, false, false);
		}

		if (true) {
			mTabController.addTab(TAB_TAG_IMPRINT, tabWidget,
					R.string.keyImprintTitle, R.drawable.selector_tabicon_about,
					ImprintFragment.class, null, false, false);
		}

		// Runs once, after every tab has been added.
		mTabController.updateTabbarOnCreate();

		if (savedInstanceState != null) {
			// Restores the tab tag saved in onSaveInstanceState; on a fresh start the bundle is
			// null and the default tab stays selected.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString(SAVED_TAB));
		}

		/*
		 * schedule end of splash
		 */

		Handler handler = new Handler();
		// The runnable runs on the UI thread after MIN_SPLASH_TIME. If the user pressed back or
		// left during the splash, mStillActiveAfterSplash is false and the overlay is not faded
		// out.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mStillActiveAfterSplash) {
					showSplash(false);
				}
			}
		}, MIN_SPLASH_TIME);

		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.d("************************", "backstackChanged: ");
			}
		});
		
		showInfoAlertIfNeeded();
	}

	/**
	 * Shows a one-time note about switching to imperial units, but only when the default locale's
	 * language is "en". The "metricInfo" flag is set only when OK is tapped, and the dialog cannot
	 * be cancelled, so it comes back on every onCreate until the user confirms it.
	 */
	private void showInfoAlertIfNeeded() {
		String lang = Locale.getDefault().getLanguage();
		boolean alreadyShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("metricInfo", false);
		if(lang.contentEquals("en") && !alreadyShown) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			// set dialog message
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setTitle("Info");
			alertDialogBuilder
				.setMessage("Go to the app settings if you like to change the metrics display to imperial units.")
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						PreferenceManager.getDefaultSharedPreferences(FragmentTabsActivity.this)
						.edit().putBoolean("metricInfo", true).commit();
					}
				});
 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
 
				// show it
				alertDialog.show();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setLogEvents(false);
		FlurryAgent.setLogLevel(Log.ERROR);
		// Each analytics session opened here is closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
			FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
	    filter.addAction(WeatherDataService.BROADCAST_ACTION);
	    // The receiver is registered here and unregistered in onPause, so toasts from the weather
	    // service appear only while this activity is in the foreground.
	    registerReceiver(receiver, filter);
		
		super.onResume();
		checkForCrashes();

		ExternalStorageWatcher.configureWatcher(this)
				.startWatchingExternalStorage();

		// Thumbnail size is recomputed from the current resources on every resume.
		Velletia.calculateThumbSize(getResources());

		// Lets the tab controller refresh after the receiver and storage watcher are in place.
		mTabController.onResume();
	}

	private void checkForCrashes() {
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	}

	private void checkForUpdates() {
		UpdateManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
		// Stops the watcher that onResume configured and started, so watching happens only while
		// resumed.
		ExternalStorageWatcher.getInstance().stopWatchingExternalStorage();

		// check if application has left its activity
		// if the splash is shown, but the onPause is called, then the
		// application has been minimize by pressing the Home-Button
		if (mShowSplash && mStillActiveAfterSplash) {
			// A pause during the splash counts as leaving the app. Clearing the flag makes the
			// pending fade-out skipped, or makes a running fade-out end in finish().
			mStillActiveAfterSplash = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Cleared on every back press, even one a listener consumes, so a back press during the
		// splash leads to finish() when the fade-out ends.
		mStillActiveAfterSplash = false;
		
		// With no listeners registered, callSuper stays true and the default back handling runs.
		// With listeners A then B, if A returns true and B returns false, the default handling is
		// skipped.
		boolean callSuper = true;
		// Listeners run in registration order, and the first one that returns false stops the
		// loop. The default back handling runs only if every listener returned true.
		for (BackPressedListener backPressedListener : allBackListener) {
			callSuper = backPressedListener.onBack();
			if (!callSuper) {
				break;
			}
		}
		if (callSuper) {
			super.onBackPressed();
		}
	}

	/**
	 * show=true records the start time, hides the action bar and shows the overlay. show=false
	 * fades the overlay out, shows the action bar again as the fade begins, and removes the
	 * overlay when the fade ends.
	 */
	private void showSplash(boolean show) {
		final View splashOverlayView = findViewById(R.id.boxSplashOverlay);

		if (show) {
			startTime = System.currentTimeMillis();
			getSupportActionBar().hide();
			splashOverlayView.setVisibility(View.VISIBLE);
		} else {
			Animation hideAnim = AnimationUtils.loadAnimation(this,
					R.anim.animation_disappear);
			hideAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					getSupportActionBar().show();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Clearing this at the end of the fade stops any later onPause from treating
					// the pause as leaving during the splash.
					mShowSplash = false;
					splashOverlayView.setVisibility(View.GONE);

					if (!mStillActiveAfterSplash) {
						// The user pressed back or left while the splash was up, so the activity
						// closes instead of showing its content.
						finish();
					}
				}
			});

			splashOverlayView.startAnimation(hideAnim);
		}
	}

	// NAVIGATION DRAWER
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// For the home button, or an item with id 0, one back stack entry is popped if there is
		// any, and then the drawer is toggled. For example, with one fragment on the back stack
		// and the drawer closed, the fragment is popped and the drawer opens. Every other item
		// goes to the superclass.
		boolean retVal = true;

		/* Hamburger button event */
		if (item.getItemId() == android.R.id.home || item.getItemId() == 0) {
			// pop the top entry of the backstack, if any
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			}

			if (mDrawerLayout.isDrawerOpen(mDrawerFrame)) {
				mDrawerLayout.closeDrawer(mDrawerFrame);
			} else {

				mDrawerLayout.openDrawer(mDrawerFrame);
			}

		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current tab's tag for onCreate to restore.
		outState.putString(SAVED_TAB, mTabHost.getCurrentTabTag());
	}

	public FragmentTabController getTabController() {
		return mTabController;
	}
	
	/**
	 * The list is a plain ArrayList, so adding the same listener twice makes it run twice per back
	 * press, and removeBackListener removes only one of the copies.
	 */
	public static void addBackListener(BackPressedListener backListener) {
		allBackListener.add(backListener);
	}

	public static void removeBackListener(BackPressedListener backListener) {
		allBackListener.remove(backListener);
	}

	@Override
	public void onPositiveClick(String fragmentTag, Map<String, Integer> map) {
		// fragmentTag is only passed along; the target is always the current tab fragment. A null
		// fragment, or one that does not implement AlertDialogCallbackListener, means the click is
		// ignored, since the ClassCastException is caught with no action.
		Fragment fragment = mTabController.getCurrentTabFragment();

		if (fragment != null)
			try {
				((AlertDialogCallbackListener) fragment).onPositiveClick(
						fragmentTag, map);
			} catch (ClassCastException err) {
			}
	}

	@Override
	public void onNegativeClick(String fragmentTag) {
		// Same forwarding and the same silent ignore as onPositiveClick, for the negative button.
		Fragment fragment = mTabController.getCurrentTabFragment();

		if (fragment != null)
			try {
				((AlertDialogCallbackListener) fragment)
						.onNegativeClick(fragmentTag);
			} catch (ClassCastException err) {
			}
	}

	@Override
	public void onNeutralClick(String fragmentTag) {
		// Same forwarding and the same silent ignore as onPositiveClick, for the neutral button.
		Fragment fragment = mTabController.getCurrentTabFragment();

		if (fragment != null)
			try {
				((AlertDialogCallbackListener) fragment)
						.onNeutralClick(fragmentTag);
			} catch (ClassCastException err) {
			}

	}

	/**
	 * Handle tab action from side bar fragment
	 */
	@Override
	public void onTabSelected(TabAction action) {
		// The drawer closes 100 ms later, while the tab switch below happens right away.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mDrawerLayout.closeDrawer(Gravity.LEFT);

			}
		}, 100); 

		// Each action maps to at most one tag. An action with no matching branch leaves the tab
		// unchanged but is still highlighted in the side bar below.
		if (action == TabAction.WEATHER) {
			mTabController.onTabChanged(TAB_TAG_WEATHER_OVERVIEW);
		}

		if (action == TabAction.MANAGE) {
			mTabController.onTabChanged(TAB_TAG_MANAGE);
		}

		if (action == TabAction.PHOTO) {
			mTabController.onTabChanged(TAB_TAG_PHOTO);
		}

		if (action == TabAction.SHOP) {
			mTabController.onTabChanged(TAB_TAG_SHOP);
		}

		if (action == TabAction.PLAY) {
			mTabController.onTabChanged(TAB_TAG_PLAYGROUND);
		}

		if (action == TabAction.SETTINGS) {
			mTabController.onTabChanged(TAB_TAG_SETTINGS);
		}

		if (action == TabAction.IMPRESSUM) {
			mTabController.onTabChanged(TAB_TAG_IMPRINT);
		}

		// The side bar's adapter may not exist yet, so the highlight is set only when both the
		// fragment and its adapter are present.
		if (sideBarFragment != null && sideBarFragment.getAdapter() != null) {
			sideBarFragment.getAdapter().setHighlighAction(action);
		}
	}
	
	/**
	 * Shows the broadcast's "toast_message" extra as a long toast; it is registered only between
	 * onResume and onPause.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		   @Override
		   public void onReceive(Context context, Intent intent) {
		      String toastText = intent.getStringExtra("toast_message");
		      Toast.makeText(FragmentTabsActivity.this, toastText, Toast.LENGTH_LONG).show();
		   }
	};
}
