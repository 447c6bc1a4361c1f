package com.velletia.app.weather.view;

/**
 * the interface which needs to get implemented for being informed when the city detail is opened or
 * closed
 */
public interface CityDetailListener {

	/**
	 * Called when WeatherOverviewFragment toggles the city detail
	 * @param show true if the city detail is shown now
	 */
	void onToggle( boolean show );
}
