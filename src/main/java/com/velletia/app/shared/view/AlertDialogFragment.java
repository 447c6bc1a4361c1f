/*
 * Builds an alert dialog from resource ids stored in the fragment's argument Bundle and reports
 * button clicks to the hosting activity, which is cast to AlertDialogCallbackListener. The three
 * public factories all delegate to the private newInstance, which writes every key, and
 * onCreateDialog reads the same keys back. Two flags choose the buttons: the requester flag adds
 * positive and negative buttons, the hint flag adds a neutral one, and with neither set the dialog
 * has only a title and message. Each callback passes getTag(), so the activity tells dialogs apart
 * by the tag they were shown with.
 */
package com.velletia.app.shared.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.velletia.app.shared.AlertDialogCallbackListener;

/**
 * Alert dialog that reports its button clicks to the hosting activity.
 *
 */
public class AlertDialogFragment extends SherlockDialogFragment {

    /**
     * Argument keys shared by the private factory, which writes them, and onCreateDialog, which
     * reads them.
     */
    private final static String BUNDLE_KEY_INT_TITLE = "BUNDLE_KEY_INT_TITLE";
    private final static String BUNDLE_KEY_INT_DESC = "BUNDLE_KEY_INT_DESC";
    private final static String BUNDLE_KEY_INT_CANCEL = "BUNDLE_KEY_INT_CANCEL";
    private final static String BUNDLE_KEY_INT_CONFIRM = "BUNDLE_KEY_INT_CONFIRM";
    private final static String BUNDLE_KEY_INT_NEUTRAL = "BUNDLE_KEY_INT_NEUTRAL";
    private final static String BUNDLE_KEY_BOOL_REQUESTER = "BUNDLE_KEY_BOOL_REQUESTER";
    private final static String BUNDLE_KEY_BOOL_HINT = "BUNDLE_KEY_BOOL_HINT";

    /**
     * Creates an instance of the alertdialog fragment without buttons.
     */
    public static AlertDialogFragment newInstance(int titleResourceId, int descriptionResourceId) {
        // Both flags are false, so no buttons are added and the -1 button ids are stored but never
        // read.
        return newInstance(titleResourceId, descriptionResourceId, -1, -1, -1, false, false);
    }

    /**
     * Creates an instance of the alertdialog fragment with a positive and a negative button.
     */
    public static AlertDialogFragment newInstance(int titleResourceId,
            int descriptionResourceId, int positiveResourceId, int negativeResourceId) {
        // Only the requester flag is set, so the neutral id of -1 is never used.
        return newInstance(titleResourceId, descriptionResourceId, positiveResourceId,
                negativeResourceId, -1, true, false);
    }

    /**
     * Creates an instance of the alertdialog fragment with a neutral button.
     */
    public static AlertDialogFragment newInstance(int titleResourceId, int descriptionResourceId,
            int neutralResourceId) {
        // Only the hint flag is set, so the -1 positive and negative ids are never used.
        return newInstance(titleResourceId, descriptionResourceId, -1, -1, neutralResourceId,
                false, true);
    }

    /**
     * Creates an instance of the alertdialog fragment for different kinds of requests.
     */
    private static AlertDialogFragment newInstance(int titleResourceId,
            int descriptionResourceId, int positiveResourceId, int negativeResourceId,
            int neutralResourceId, boolean isRequester, boolean isHint) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // Values live in the arguments rather than in fields so the framework can restore them
        // when it recreates the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_INT_TITLE, titleResourceId);
        bundle.putInt(BUNDLE_KEY_INT_DESC, descriptionResourceId);
        bundle.putInt(BUNDLE_KEY_INT_CONFIRM, positiveResourceId);
        bundle.putInt(BUNDLE_KEY_INT_CANCEL, negativeResourceId);
        bundle.putInt(BUNDLE_KEY_INT_NEUTRAL, neutralResourceId);
        bundle.putBoolean(BUNDLE_KEY_BOOL_REQUESTER, isRequester);
        bundle.putBoolean(BUNDLE_KEY_BOOL_HINT, isHint);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects the fragment to come from newInstance, since only the factory sets the arguments
        // these reads depend on.
        int titleResourceId = getArguments().getInt(BUNDLE_KEY_INT_TITLE);
        int descriptionResourceId = getArguments().getInt(BUNDLE_KEY_INT_DESC);
        int positiveResourceId = getArguments().getInt(BUNDLE_KEY_INT_CONFIRM);
        int negativeResourceId = getArguments().getInt(BUNDLE_KEY_INT_CANCEL);
        int neutralResourceId = getArguments().getInt(BUNDLE_KEY_INT_NEUTRAL);
        boolean isRequester = getArguments().getBoolean(BUNDLE_KEY_BOOL_REQUESTER);
        boolean isHint = getArguments().getBoolean(BUNDLE_KEY_BOOL_HINT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity()).setTitle(titleResourceId)
                .setMessage(descriptionResourceId);

        // The requester flag is checked first, so if both flags were true only the positive and
        // negative buttons would appear.
        if (isRequester) {
            // The positive callback always passes null as its second argument from this dialog.
            builder.setPositiveButton(positiveResourceId, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((AlertDialogCallbackListener) getActivity()).onPositiveClick(getTag(), null);
                }
            });
            builder.setNegativeButton(negativeResourceId, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((AlertDialogCallbackListener) getActivity()).onNegativeClick(getTag());
                }
            });
        } else if (isHint) {
            builder.setNeutralButton(neutralResourceId, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((AlertDialogCallbackListener) getActivity()).onNeutralClick(getTag());
                }
            });
        }

        // Clicking any added button reports to the activity and then dismisses the dialog, the
        // usual AlertDialog behaviour.
        return builder.create();
    }
}
