package com.velletia.app.playground.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.velletia.app.R;
import com.velletia.app.shared.controller.UnityPlayerController;
import com.velletia.app.shared.view.AlertDialogFragment;
import com.velletia.app.tabs.view.FragmentTabsActivity;

/**
 * @brief Transparent fragment over the Unity view: Unity plays and listens to the microphone
 *        while this tab is shown.
 */
public class PlaygroundFragment extends SherlockFragment {

	private static final String TAB_TAG_PLAYGROUND_DIALOG = "TAG_PLAYGROUND_DIALOG";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_playground, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		getSherlockActivity().getSupportActionBar().setTitle(R.string.keyPlayTitle);

		UnityPlayerController.setMode(getSherlockActivity(), UnityPlayerController.EUnityMode.Play);
		UnityPlayerController.setMicState(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		UnityPlayerController.setMicState(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_playground, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_playground_about) {
			FlurryAgent.logEvent(FragmentTabsActivity.FLURRY_TAG_MENU_PLAYGROUND_ABOUT);

			SherlockDialogFragment newFragment = AlertDialogFragment.newInstance(
					R.string.keyPlaygroundInfoTitle, R.string.keyPlaygroundInfoText);
			newFragment.show(getFragmentManager(), TAB_TAG_PLAYGROUND_DIALOG);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
