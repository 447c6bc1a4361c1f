package com.velletia.app.weather.view;

/**
 * the interface which needs to get implemented for informing use if the current Fragment is Startup is
 * Fragment or not
 */
public interface CityDetailListener {

	/**
	 * Called if the Fragment background Tab switched
	 * @param isStartup
	 */
	void onToggle( boolean isStartup );
}
