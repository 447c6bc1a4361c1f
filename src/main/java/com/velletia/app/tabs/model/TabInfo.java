/*
 * Adds to the fixed tab description in TabInfoBase what the controller needs at runtime: the
 * TabSpec built once in the constructor with its indicator view, the fragment arguments, two
 * display flags and the fragment instance. The fragment stays null until the controller finds a
 * surviving one or creates one in showNewTab.
 */
package com.velletia.app.tabs.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.velletia.app.R;

public class TabInfo extends TabInfoBase {
	
	private static final long serialVersionUID = 0;
	
	private final Bundle mArgs;
	private final boolean mShowUnityExtraFragment;
    private final boolean mShowTabOnlyOnCondition;
    
    /**
     * Built once for the tag; the TabHost receives this same spec each time the bar is rebuilt.
     */
    private final TabHost.TabSpec mTabSpec;
    private Fragment mFragment;
    
    public TabInfo(final String tag, final TabHost tabHost, final LayoutInflater aLayoutInflater, final TabWidget tabWidget, final int aLabelRessourceId, final int aIconRessourceId, final StumpTabFactory stumpTabFactory, final Class<?> aFragmentClass, final Bundle aArgs, final boolean aShowUnityExtraFragment, final boolean aShowTabOnlyOnCondition, final int textColor) {
    	super(tag, aLabelRessourceId, aIconRessourceId, aFragmentClass);
    	mArgs = aArgs;
    	mShowUnityExtraFragment = aShowUnityExtraFragment;
        mShowTabOnlyOnCondition = aShowTabOnlyOnCondition;
    	
    	mTabSpec = tabHost.newTabSpec(tag);
    	
    	// Inflated with the tab widget as the parent for layout params but not attached, because
    	// the TabHost adds the indicator itself when the spec is added.
    	final View tabIndicator = aLayoutInflater.inflate(R.layout.layout_tab_indicator, tabWidget, false);
    	
    	final TextView title = (TextView) tabIndicator.findViewById(R.id.title);
    	title.setText(aLabelRessourceId);
    	title.setTextColor(textColor);

    	final ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
    	iconView.setImageResource(aIconRessourceId);
    	
    	mTabSpec.setIndicator(tabIndicator);
        // The spec's content comes from stumpTabFactory, while the page the user sees is the
        // fragment that the controller places in its container.
        mTabSpec.setContent(stumpTabFactory);
        
        mFragment = null;
    }

    public Fragment getFragment() {
        return mFragment;
    }

	public void setFragment(Fragment fragment) {
        mFragment = fragment;
	}
	
	public TabHost.TabSpec getTabSpec() {
		return mTabSpec;
	}
	
	public Bundle getArgs() {
		return mArgs;
	}
	
	public boolean showUnityExtraFragment() {
		return mShowUnityExtraFragment;
	}
	
    public boolean showTabOnlyOnCondition() {
        return mShowTabOnlyOnCondition;
    }
}
