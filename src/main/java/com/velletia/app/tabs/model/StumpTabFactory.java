package com.velletia.app.tabs.model;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * gives every tab an empty content view, the fragments are swapped by the tab controller.
 * 
 */
public class StumpTabFactory implements TabHost.TabContentFactory {

    private final Context mContext;

    public StumpTabFactory(Context context) {
        mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        View v = new View(mContext);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
    }

}
