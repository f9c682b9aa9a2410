/*
 * Registers ContactsActivityModule, which lists ContactsActivity and NonFriendsFragment as
 * injection targets and includes FriendsFragmentModule. This adapter contributes no bindings
 * itself, so the include is what makes the FriendsListAdapter binding available to these targets.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class ContactsActivityModule$$ModuleAdapter extends ModuleAdapter<ContactsActivityModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.ContactsActivity", "members/com.dornevan.app.fragments.contacts.NonFriendsFragment" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {
      FriendsFragmentModule.class,
  };

  public ContactsActivityModule$$ModuleAdapter() {
    super(ContactsActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public ContactsActivityModule newModule() {
    return new ContactsActivityModule();
  }
}
