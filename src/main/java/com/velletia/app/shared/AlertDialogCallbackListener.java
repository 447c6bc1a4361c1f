package com.velletia.app.shared;

import java.util.Map;

/**
 * Simple 'callback' interface, which allows to retrieve information regarding which button
 * has been pushed with additional information.
 * 
 */
public interface AlertDialogCallbackListener {

	/**
	 * The positive button in the AlertDialog has been clicked.
	 * 
	 * @param tag
	 *            with which the AlertDialog was created.
	 * @param additionalInformation
	 *            already extracted additional information stored as mapping (key to
	 *            value).
	 */
	void onPositiveClick(String tag, Map<String, Integer> additionalInformation);

	/**
	 * The neutral button in the AlertDialog has been clicked.
	 * 
	 * @param tag
	 *            with which the AlertDialog was created.
	 */
	void onNeutralClick(String tag);

	/**
	 * The negative button in the AlertDialog has been clicked.
	 * 
	 * @param tag
	 *            with which the AlertDialog was created.
	 */
	void onNegativeClick(String tag);
}
