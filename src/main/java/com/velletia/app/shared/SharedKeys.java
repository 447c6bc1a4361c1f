package com.velletia.app.shared;

/**
 * Simple interface holding shared keys which may be used across different modules.
 * 
 */
public interface SharedKeys
{
	/** Intent key for the index of a photo. */
	static final String INTENT_INTEGER_PHOTO_INDEX = "INTENT_INTEGER_PHOTO_INDEX";
}
