/*
 * Abstract DialogFragment base that makes each subclass show itself on a given FragmentManager,
 * choosing its own tag.
 */
package com.dornevan.app.activities.account;

import android.app.DialogFragment;
import android.app.FragmentManager;

public abstract class BaseDialogFragment extends DialogFragment {

    public BaseDialogFragment() {
    }

    public abstract void show(FragmentManager fragmentManager);

}
