/*
 * Shows the Unity player's view in a fragment and passes lifecycle events to it through a
 * UnityPlayerController created in onCreateView. On resume the controller is started before the
 * player resumes. Pause only pauses the controller, destroy quits the player, and configuration
 * changes are forwarded to it. stop and resume let the host pause and restart the player outside
 * the fragment lifecycle, and resume acts only while the controller reports it is paused. Every
 * player access is guarded because getPlayer may return null.
 */
package com.velletia.app.shared.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.velletia.app.shared.controller.UnityPlayerController;
import com.unity3d.player.UnityPlayer;

/**
 * fragment that displays the unity 3d content
 */
public class UnityPlayerFragment extends SherlockFragment {

    private UnityPlayerController mController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mController = new UnityPlayerController(getSherlockActivity());
        UnityPlayer unityPlayer = mController.getPlayer();
        // Without a player the fragment returns no view and shows nothing.
        return unityPlayer == null ? null : unityPlayer.getView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on onCreateView having created the controller, which the fragment lifecycle runs
        // before onResume.
        mController.onStart();

        UnityPlayer unityPlayer = mController.getPlayer();
        if (unityPlayer != null) {
            unityPlayer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mController.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        UnityPlayer unityPlayer = mController.getPlayer();
        if (unityPlayer != null) {
            // Quitting happens in onDestroy rather than onPause, so a paused player can still be
            // resumed.
            unityPlayer.quit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        UnityPlayer unityPlayer = mController.getPlayer();
        if (unityPlayer != null) {
            unityPlayer.configurationChanged(newConfig);
        }
    }

    public void stop() {
        mController.onPause();
    }

    public void resume() {
        // The paused check keeps a call made while already running from starting the controller a
        // second time.
        if (mController.isPaused()) {
            mController.onStart();

            UnityPlayer unityPlayer = mController.getPlayer();
            if (unityPlayer != null) {
                unityPlayer.resume();
            }
        }
    }

}
