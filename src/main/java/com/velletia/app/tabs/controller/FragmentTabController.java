/*
 * Drives a TabHost whose tabs are placeholders, while the real content lives in fragments swapped
 * into one container view. Callers register tabs with addTab, then updateTabbarOnCreate rebuilds
 * the bar, hiding condition-only tabs unless the device language is German and moving tabs past
 * the limit into mMoreTabs. Tab selections reach onTabChanged, which picks the TabInfo and passes
 * it to showNewTab. showNewTab detaches the previous tab's fragment, attaches or creates the new
 * one next to a shared fragment tagged TAG_UNITY, and records the new tab in mLastTab.
 * switchToSubFragment pushes an overlay fragment onto the back stack, and showNewTab pops it on
 * the next tab switch.
 */
package com.velletia.app.tabs.controller;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.velletia.app.R;
import com.velletia.app.shared.controller.UnityPlayerController;
import com.velletia.app.shared.view.UnityPlayerFragment;
import com.velletia.app.tabs.model.StumpTabFactory;
import com.velletia.app.tabs.model.TabInfo;
import com.velletia.app.weather.view.CityListFragment;
import com.velletia.app.weather.view.WeatherOverviewFragment;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class FragmentTabController implements TabHost.OnTabChangeListener {
	
	/**
	 * Tag of the single shared fragment that is kept in the container beside each tab's fragment;
	 * the pause and resume helpers find it by this tag.
	 */
	private static final String TAB_TAG_UNITY = "TAG_UNITY";

	/**
	 * Tags of the two extra tabs built in addTab; onTabChanged routes them to mManageTab and
	 * mWeatherTab instead of looking them up in mTabs.
	 */
	private static final String TAB_TAG_MANAGE = "TAB_MANAGE";
	private static final String TAB_TAG_WEATHER = "TAB_WEATHER";
	
	private final SherlockFragmentActivity mActivity;
    private final TabHost mTabHost;
    
    private final LayoutInflater layoutInflater;
    
    /**
     * Most tabs the bar may hold; when more tabs qualify, only mMaxVisibleTabs - 1 go into the bar
     * and the rest go to mMoreTabs.
     */
    private final int mMaxVisibleTabs;
    private final int mContainerViewId;
    /**
     * Registered tabs keyed by tag; insertion order is the order in which updateTabbarOnCreate
     * adds them to the bar.
     */
    private final LinkedHashMap<String, TabInfo> mTabs = new LinkedHashMap<String, TabInfo>();
    
    /**
     * Tab whose fragment is currently attached, or null before the first showNewTab; used to
     * detach the old fragment and to skip showing the same tab twice.
     */
    private TabInfo mLastTab;

	/**
	 * Qualifying tabs that did not fit in the bar; cleared and refilled on every
	 * updateTabbarOnCreate.
	 */
	private final LinkedHashMap<String, TabInfo> mMoreTabs = new LinkedHashMap<String, TabInfo>();
    /**
     * Built on the first addTab call from that call's widget, args and text colour; they are not
     * in mTabs, so the bar rebuild never adds them.
     */
    private TabInfo mManageTab;
    private TabInfo mWeatherTab;

    public FragmentTabController(final SherlockFragmentActivity aActivity, final LayoutInflater layoutInflater, TabHost aTabHost, int aContainerViewId, final int maxVisibleTabs) {
    	mActivity = aActivity;
    	this.layoutInflater = layoutInflater;
    	
        mTabHost = aTabHost;
        
        mContainerViewId = aContainerViewId;
        mMaxVisibleTabs = maxVisibleTabs;
        mLastTab = null;
        
        // From here on, every TabHost tab switch lands in onTabChanged.
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * Registers a tab with white label text; see the overload below.
     */
    public void addTab(final String tag, final TabWidget tabWidget, final int labelRessourceId, final int iconRessourceId, final Class<?> aClass, final Bundle aArgs, final boolean showUnityExtraFragment, final boolean showTabOnlyOnCondition) {
    	addTab(tag, tabWidget, labelRessourceId, iconRessourceId, aClass, aArgs, showUnityExtraFragment, showTabOnlyOnCondition, Color.WHITE);
    }

    /**
     * Registers a tab under tag without adding it to the bar, so updateTabbarOnCreate must run
     * afterwards to show it. A second call with the same tag replaces the earlier TabInfo but
     * keeps the tag's first position in mTabs.
     */
    public void addTab(final String tag, final TabWidget tabWidget, final int labelRessourceId, final int iconRessourceId, final Class<?> aClass, final Bundle aArgs, final boolean showUnityExtraFragment, final boolean showTabOnlyOnCondition, final int textColor) {
    	final TabInfo info = new TabInfo(tag, mTabHost, layoutInflater, tabWidget, labelRessourceId, iconRessourceId, new StumpTabFactory(mActivity), aClass, aArgs, showUnityExtraFragment, showTabOnlyOnCondition, textColor);

    	/* Check if the fragment is already initialized */
    	FragmentManager fm = mActivity.getSupportFragmentManager();
    	// After a configuration change the fragment manager may still hold a fragment with this
    	// tag; reusing it keeps showNewTab from adding a second fragment with the same tag.
    	info.setFragment(fm.findFragmentByTag(tag));
    	// Detached so that only the tab chosen later by showNewTab is attached; otherwise this
    	// fragment would remain in the container together with the newly shown one.
    	if (info.getFragment() != null && !info.getFragment().isDetached()) {
    		FragmentTransaction ft = fm.beginTransaction();
    		ft.detach(info.getFragment());
    		ft.commit();
    	}

    	mTabs.put(tag, info);
    	
    	// Only the first addTab call builds this tab; later calls leave it unchanged.
    	if (mManageTab == null) {
    		mManageTab = new TabInfo(TAB_TAG_MANAGE, mTabHost, layoutInflater, tabWidget, R.string.keyMoreTitle, R.drawable.selector_tabicon_more, new StumpTabFactory(mActivity), CityListFragment.class, aArgs, false, false, textColor);



            /* Check if the fragment is already initialized */
            fm = mActivity.getSupportFragmentManager();
            // Same reuse and detach of a surviving fragment as for the registered tab above.
            mManageTab.setFragment(fm.findFragmentByTag(TAB_TAG_MANAGE));
            if (mManageTab.getFragment() != null && !mManageTab.getFragment().isDetached()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.detach(mManageTab.getFragment());
                ft.commit();
            }

    	}

        if (mWeatherTab == null) {
            // Unlike the manage tab, this one sets the Unity flag, so showing it re-reads the
            // sound configuration instead of muting.
            mWeatherTab = new TabInfo(TAB_TAG_WEATHER, mTabHost, layoutInflater, tabWidget, R.string.keyMoreTitle, R.drawable.selector_tabicon_more, new StumpTabFactory(mActivity), WeatherOverviewFragment.class, aArgs, true, false, textColor);
            /* Check if the fragment is already initialized */
            fm = mActivity.getSupportFragmentManager();
            mWeatherTab.setFragment(fm.findFragmentByTag(TAB_TAG_WEATHER));
            if (mWeatherTab.getFragment() != null && !mWeatherTab.getFragment().isDetached()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.detach(mWeatherTab.getFragment());
                ft.commit();
            }

        }
    	
    }
    
    /**
     * Counts the tabs that would be visible under the given condition and reports whether they
     * exceed the limit. Example: five tabs, one of them condition-only, with a limit of four: a
     * false condition gives four visible tabs and false, and a true condition gives five and true.
     */
    private boolean isMoreTabNeeded(final boolean showTabOnlyOnCondition) {
    	int visibleTabs = 0;
    	for (final String tag: mTabs.keySet()) {
    		final TabInfo currentTab = mTabs.get(tag);
    		
    		if (currentTab.showTabOnlyOnCondition() && !showTabOnlyOnCondition) {
    			// Don't show this tab.
    		} else {
    			visibleTabs++;
    		}
    	}
    	return (visibleTabs > mMaxVisibleTabs);
    }
    
    /**
     * Rebuilds the bar from mTabs in registration order and then restores the selection by the tag
     * captured before the bar was cleared.
     */
    public void updateTabbarOnCreate() {
    	final String currentTag = mTabHost.getCurrentTabTag();
    	
    	mTabHost.clearAllTabs();
    	
    	mMoreTabs.clear();
    	
    	/* Check all conditions for tabs to be shown */
    	final Resources res = mActivity.getResources();
    	// Condition-only tabs are shown only for German; only the language code is compared, so
    	// every German region counts.
    	final boolean showGermanOnlyTabs = res.getConfiguration().locale.getLanguage().equals(Locale.GERMAN.getLanguage());
    	
    	final boolean addMoreTab = isMoreTabNeeded(showGermanOnlyTabs);
    	
    	int addedTabs = 0;
    	
    	for (final String tag: mTabs.keySet()) {
    		final TabInfo currentTab = mTabs.get(tag);
    		
    		if (currentTab.showTabOnlyOnCondition() && !showGermanOnlyTabs) {
    			// Don't show this tab.
    		} else {
    			// In the overflow case one bar slot stays free. Example: a limit of 5 and 7
    			// qualifying tabs puts the first 4 in the bar and the other 3 in mMoreTabs.
    			if (addMoreTab && addedTabs >= mMaxVisibleTabs - 1) {
    				/* At this point, we add the tab to the "more" list. */
    				mMoreTabs.put(tag, currentTab);
    			} else {
    				mTabHost.addTab(currentTab.getTabSpec());
    				addedTabs++;
    			}
    		}
    	}
    	
    	mTabHost.setCurrentTabByTag(currentTag);
    }

    public void onResume() {
    	if (mLastTab != null) {
    		updateUnitySoundConfigurationForTab(mLastTab);
    	}
    }
    
    /**
     * Entry point for TabHost selections and direct calls alike: it moves the bar when it can,
     * logs the tag as an analytics event and hands the matching TabInfo to showNewTab. An unknown
     * tag yields null from mTabs, which detaches the current tab fragment and leaves only the
     * shared fragment.
     */
    @Override
    public void onTabChanged(final String tabId) {
    	// A drawer switch calls this directly: where the tag is in the bar, the TabHost is moved
    	// to it, and its own call to this listener shows the tab.
    	if (!tabId.equals(mTabHost.getCurrentTabTag())) {
    		final String barTag = mTabHost.getCurrentTabTag();
    		mTabHost.setCurrentTabByTag(tabId);
    		// Returning here keeps the tab from being shown and logged a second time.
    		if (tabId.equals(mTabHost.getCurrentTabTag())) {
    			return;
    		}
    		// The bar still highlights barTag, and the TabHost ignores a tap on its current tab:
    		// that tab's button shows its tab itself.
    		final View barTab = mTabHost.getCurrentTabView();
    		// Null when the bar has no current tab.
    		if (barTab != null) {
    			// This replaces the button's own click handling, so tapping the highlighted tab
    			// calls this method with barTag and shows that tab again, even though the TabHost
    			// still counts it as current.
    			barTab.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(final View view) {
    					onTabChanged(barTag);
    				}
    			});
    		}
    	}

        // Logged under its tag on every switch, including the manage, weather and unknown tags.
        FlurryAgent.logEvent(tabId);

    	if (tabId.equals(TAB_TAG_MANAGE)) {
    		showNewTab(mManageTab);
    	} else if (tabId.equals(TAB_TAG_WEATHER)) {
    	    showNewTab(mWeatherTab);
    	} else {
	        final TabInfo newTab = mTabs.get(tabId);
	        showNewTab(newTab);
    	}
    }
	
	/**
	 * Stops the shared fragment if the manager holds one; the cast relies on the TAG_UNITY
	 * fragment being the UnityPlayerFragment that showNewTab creates.
	 */
	public void pauseUnityFragmentExplicitely() {
        final Fragment unityFragment = mActivity.getSupportFragmentManager().findFragmentByTag(TAB_TAG_UNITY);
        if (unityFragment != null) {
			((UnityPlayerFragment) unityFragment).stop();
		}
	}
	
	/**
	 * Counterpart of the pause helper; does nothing when the shared fragment does not exist yet.
	 */
	public void resumeUnityFragmentExplicitely() {
        final Fragment unityFragment = mActivity.getSupportFragmentManager().findFragmentByTag(TAB_TAG_UNITY);
        if (unityFragment != null) {
			((UnityPlayerFragment) unityFragment).resume();
		}
	}

    /**
     * Switches the container to newTab in one transaction and runs it at once. Reselecting the tab
     * in mLastTab returns early, so nothing is popped or reattached; passing null only detaches
     * the current tab's fragment.
     */
    public void showNewTab(final TabInfo newTab) {
    	if (mLastTab != null && newTab != null && mLastTab.getTag().equals(newTab.getTag())) {
    		return;
    	}

    	// Pops every overlay pushed by switchToSubFragment, so the new tab starts at its own
    	// fragment.
    	if (mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			mActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    	}

        final FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        // The shared fragment is created once and then reused; if it was detached, it is
        // reattached and resumed in this same switch.
        Fragment unityFragment = mActivity.getSupportFragmentManager().findFragmentByTag(TAB_TAG_UNITY);
        if (unityFragment == null) {
        	unityFragment = Fragment.instantiate(mActivity, UnityPlayerFragment.class.getName(), null);
        	ft.add(mContainerViewId, unityFragment, TAB_TAG_UNITY);
        } else {
        	if (!unityFragment.isAdded()) {
        		ft.attach(unityFragment);
				
        		((UnityPlayerFragment) unityFragment).resume();
        	}
        }
        
        // Detach rather than remove keeps the old fragment's instance in the manager, so a later
        // attach can restore it.
        if (mLastTab != null && mLastTab.getFragment() != null) {
        	ft.detach(mLastTab.getFragment());
        }
        
        if (newTab != null) {
        	updateUnitySoundConfigurationForTab(newTab);
        	
	        if (newTab.getFragment() == null) {
	            // First time this tab is shown: create its fragment
	        	
	        	final Fragment fragment = Fragment.instantiate(mActivity, newTab.getFragmentClass().getName(), newTab.getArgs());
	        	// Stored on the TabInfo so later switches attach this instance instead of creating
	        	// another.
	        	newTab.setFragment(fragment);
	        	
	            ft.add(mContainerViewId, fragment, newTab.getTag());
	        } else {
	        	ft.attach(newTab.getFragment());
	        }
        }
        
        mLastTab = newTab;
        
        ft.commit();
        // Runs the commit and the back stack pop now, so fragment lookups right after this call
        // see the new state.
        mActivity.getSupportFragmentManager().executePendingTransactions();
    }

	/**
	 * Tabs with the Unity flag re-read the sound configuration; every other tab turns sound off.
	 */
	private void updateUnitySoundConfigurationForTab(final TabInfo activeTab) {
        if (activeTab.showUnityExtraFragment()) {
        	UnityPlayerController.updateSoundConfiguration(mActivity);
        } else {
        	UnityPlayerController.setSoundState(false);
        }
	}

    // Fragment switching logic
    public Fragment switchToSubFragment(final String tag, final Class<?> fragmentClass) {
    	return switchToSubFragment(tag, fragmentClass, null);
    }
    
	/**
	 * Shows the fragment with this tag as an overlay in place of the current one, reusing an
	 * existing fragment or creating one from fragmentClass with no args. The transaction goes onto
	 * the back stack, so Back reverses it and reattaches the detached fragment. It commits without
	 * executing, so the returned fragment may not be attached yet.
	 */
	public Fragment switchToSubFragment(final String tag, final Class<?> fragmentClass, final Fragment currentFragmentToDetach) {
		final FragmentManager fragmentManager = mActivity.getSupportFragmentManager();

		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		if (currentFragmentToDetach != null) {
			transaction.detach(currentFragmentToDetach);
		} else {
			// Without an explicit fragment, the fragment under the bar's current tag is detached.
			final Fragment currentFragment = getCurrentTabFragment();
			if (currentFragment != null) {
				transaction.detach(currentFragment);
			}
		}
		
		Fragment newOverlayFragment = fragmentManager.findFragmentByTag(tag);
		
		if (newOverlayFragment == null) {
			newOverlayFragment = Fragment.instantiate(mActivity, fragmentClass.getName(), null);
			transaction.add(R.id.realtabcontent, newOverlayFragment, tag);
		} else {
			transaction.attach(newOverlayFragment);
		}
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
		
		// Shows the action bar's up arrow while an overlay is open.
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		return newOverlayFragment;
	}

	/**
	 * Looks up the fragment under the bar's current tag; returns null when no fragment has been
	 * created for that tag.
	 */
	public Fragment getCurrentTabFragment() {
		final String tag = mTabHost.getCurrentTabTag();
		return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	}

}
