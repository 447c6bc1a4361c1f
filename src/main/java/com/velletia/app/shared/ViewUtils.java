package com.velletia.app.shared;

/**
 * A few constants of common use.
 * 
 */
public abstract class ViewUtils {

	/** Current theme (style resource id). */
	public static int THEME = 2131558445;
}
