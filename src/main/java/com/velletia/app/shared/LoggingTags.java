package com.velletia.app.shared;

import com.velletia.app.Velletia;

/**
 * Simple interface for commonly used logging tags.
 * 
 */
public interface LoggingTags {

	/** General GUI logging tag */
	static final String TAG_GUI = Velletia.class.getSimpleName() + ".gui";

	/** General model logging tag */
	static final String TAG_MODEL = Velletia.class.getSimpleName() + ".model";

	/** General database logging tag */
	static final String TAG_DB = Velletia.class.getSimpleName() + ".database";

	/** General photo logging tag */
	static final String TAG_PHOTO = Velletia.class.getSimpleName() + ".photo";

	/** General weather logging tag */
	static final String TAG_WEATHER = Velletia.class.getSimpleName() + ".weather";
}
