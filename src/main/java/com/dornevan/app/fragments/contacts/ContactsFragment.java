/*
 * Base fragment for contact lists; each subclass reloads its data in refresh.
 */
package com.dornevan.app.fragments.contacts;

import android.app.Fragment;

public abstract class ContactsFragment extends Fragment {

    public abstract void refresh();

}
