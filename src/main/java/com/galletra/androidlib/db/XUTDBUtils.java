/*
 * Converts between booleans and their 0/1 integer form, in both directions.
 */
package com.galletra.androidlib.db;

public class XUTDBUtils {

	public static boolean convertIntegerToBoolean(int i) {
		// Only exactly 1 means true, so 2 or -1 give false.
		return i == 1;
	}

	public static int convertBooleanToInteger(boolean b) {
		return b ? 1 : 0;
	}

}
