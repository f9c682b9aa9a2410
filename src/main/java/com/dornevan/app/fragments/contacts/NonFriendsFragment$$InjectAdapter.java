/*
 * Dagger binding for NonFriendsFragment. It supplies the injected AnalyticsManager field and then
 * delegates to the members binding of ContactsFragment. get creates the fragment with its
 * no-argument constructor and injects it. attach must come before injectMembers, which reads the
 * bindings that attach resolves.
 */
package com.dornevan.app.fragments.contacts;

import com.dornevan.app.managers.AnalyticsManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NonFriendsFragment$$InjectAdapter extends Binding<NonFriendsFragment> implements Provider<NonFriendsFragment>, MembersInjector<NonFriendsFragment> {
  private Binding<AnalyticsManager> analyticsManager;
  private Binding<ContactsFragment> supertype;

  public NonFriendsFragment$$InjectAdapter() {
    // Type key and members key for this fragment; it is not a singleton, so each get returns a new
    // instance.
    super("com.dornevan.app.fragments.contacts.NonFriendsFragment", "members/com.dornevan.app.fragments.contacts.NonFriendsFragment", false, NonFriendsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    analyticsManager = (Binding<AnalyticsManager>) linker.requestBinding("com.dornevan.app.managers.AnalyticsManager", NonFriendsFragment.class, getClass().getClassLoader());
    supertype = (Binding<ContactsFragment>) linker.requestBinding("members/com.dornevan.app.fragments.contacts.ContactsFragment", NonFriendsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(analyticsManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public NonFriendsFragment get() {
    NonFriendsFragment result = new NonFriendsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NonFriendsFragment object) {
    // Fills its own field first, then the inherited members.
    object.analyticsManager = analyticsManager.get();
    supertype.injectMembers(object);
  }
}
