/*
 * Builds the app's plain info dialog, with the app name as title, a fixed message and one button.
 */
package com.hg.livewf.companionApp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.hg.livewf.R;

/**
 * The info dialog of the menu.
 */
public class DialogInfo extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has a null listener, so tapping it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.info_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
