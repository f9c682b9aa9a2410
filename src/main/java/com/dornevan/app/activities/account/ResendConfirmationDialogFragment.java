/*
 * Shows a one-button alert with the resend note. The OK button has no listener, so it only closes
 * the dialog. show(FragmentManager) adds the dialog with the class's simple name as its tag. The
 * empty injectable constructor lets Dagger supply instances.
 */
package com.dornevan.app.activities.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;

import com.dornevan.app.R;

import javax.inject.Inject;

public class ResendConfirmationDialogFragment extends BaseDialogFragment {

    @Inject
    public ResendConfirmationDialogFragment() {
        // dummy constructor needed for Dagger
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.phone_confirm_resend_note))
                .setPositiveButton(getResources().getString(R.string.alert_button_ok), null)
                .create();
    }

    @Override
    public void show(FragmentManager manager) {
        show(manager, ResendConfirmationDialogFragment.class.getSimpleName());
    }

}
