package com.velletia.app.shared;

import com.velletia.app.R;

/**
 * A few constants of common use.
 * 
 */
public abstract class ViewUtils {

	/** Current theme (style resource id). */
	public static int THEME = R.style.Theme_Velletia;
}
