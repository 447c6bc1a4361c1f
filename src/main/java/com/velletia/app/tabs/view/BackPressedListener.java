package com.velletia.app.tabs.view;

/**
 * Inform the listener that backpressed has been called.<br>
 * You can register this instance if you want to have any call if the BackButton is pressed.
 * Think about the use of {@link FragmentTabsActivity#addBackListener(BackPressedListener)}
 */
public interface BackPressedListener {
	/**
	 * Called for each registered listener in turn.
	 * @return
	 * true if the press should be passed on to the next listener and finally to the default handling,
	 * false if this listener has handled the press and no further handling should happen.
	 */
	boolean onBack();
}
