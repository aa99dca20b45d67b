package com.alvavex.svenbenny.mibkit.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A spinner with the "message" argument.
 */
public class AlvaVexProgressDialog extends DialogFragment {

    /**
     * Built again from the arguments after recreation, so the message survives it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Without arguments requireArguments throws; a missing "message" key gives a null message
        // rather than an error.
        progressDialog.setMessage(requireArguments().getString("message"));
        return progressDialog;
    }

    /**
     * Only fragments directly in the activity's fragment manager are checked; a null activity
     * gives false.
     */
    public static boolean checkDialogExists(FragmentActivity activity) {
        if (activity != null) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AlvaVexProgressDialog) {
                    return true;
                }
            }
        }
        return false;
    }
}
