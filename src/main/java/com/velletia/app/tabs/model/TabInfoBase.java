/*
 * Holds a tab's tag, label and icon resource ids and fragment class, all final, and implements
 * Serializable so that this description can be written into a Bundle or Intent.
 */
package com.velletia.app.tabs.model;

import java.io.Serializable;

public class TabInfoBase implements Serializable {
	
	private static final long serialVersionUID = 1;
	
	private final String mTag;
    private final int mLabelRessourceId;
    private final int mIconRessourceId;
    private final Class<?> mFragmentClass;

	public TabInfoBase(final String aTag, final int aLabelRessourceId, final int aIconRessourceId, final Class<?> aFragmentClass) {
    	mTag = aTag;
    	mLabelRessourceId = aLabelRessourceId;
    	mIconRessourceId = aIconRessourceId;
    	mFragmentClass = aFragmentClass;
    }
    
    /**
     * Returns a new TabInfoBase with the same four values; called on a TabInfo, it drops the
     * subclass state such as the fragment and TabSpec.
     */
    public static TabInfoBase copyTabInfoBase(final TabInfoBase tabInfoBase) {
    	return new TabInfoBase(tabInfoBase.getTag(), tabInfoBase.getLabelRessourceId(), tabInfoBase.getIconRessourceId(), tabInfoBase.getFragmentClass());
    }
    
    public String getTag() {
    	return mTag;
    }
    
    public int getLabelRessourceId() {
        return mLabelRessourceId;
    }
    public int getIconRessourceId() {
        return mIconRessourceId;
    }
	public Class<?> getFragmentClass() {
        return mFragmentClass;
    }
    
    /**
     * Returns the label resource id as a number, not the resolved label text.
     */
    @Override
    public String toString() {
    	return String.valueOf(mLabelRessourceId);
    }
}
