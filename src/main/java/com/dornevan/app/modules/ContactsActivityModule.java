/*
 * Groups the contacts screen's injection targets over the ServicesModule graph and pulls in
 * FriendsFragmentModule for its list adapter.
 */
package com.dornevan.app.modules;

import com.dornevan.app.activities.ContactsActivity;
import com.dornevan.app.fragments.contacts.NonFriendsFragment;

import dagger.Module;

@Module(
    injects = { ContactsActivity.class, NonFriendsFragment.class },
    addsTo = ServicesModule.class,
    includes = FriendsFragmentModule.class
)
public class ContactsActivityModule {
}
