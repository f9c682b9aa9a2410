/*
 * Dagger binding for FriendsFragment. attach looks up bindings for the list adapter, the Otto bus
 * and the members of ContactsFragment. get builds a fragment with its no-argument constructor.
 * injectMembers fills the adapter and bus fields, then lets the supertype binding inject inherited
 * members. attach must run first, or the bindings that injectMembers reads are still null.
 */
package com.dornevan.app.fragments.contacts;

import com.dornevan.app.lists.FriendsListAdapter;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FriendsFragment$$InjectAdapter extends Binding<FriendsFragment> implements Provider<FriendsFragment>, MembersInjector<FriendsFragment> {
  private Binding<FriendsListAdapter> adapter;
  private Binding<Bus> bus;
  private Binding<ContactsFragment> supertype;

  public FriendsFragment$$InjectAdapter() {
    // Registers under both the type key and the members key; false marks the binding as not a
    // singleton.
    super("com.dornevan.app.fragments.contacts.FriendsFragment", "members/com.dornevan.app.fragments.contacts.FriendsFragment", false, FriendsFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    adapter = (Binding<FriendsListAdapter>) linker.requestBinding("com.dornevan.app.lists.FriendsListAdapter", FriendsFragment.class, getClass().getClassLoader());
    bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", FriendsFragment.class, getClass().getClassLoader());
    supertype = (Binding<ContactsFragment>) linker.requestBinding("members/com.dornevan.app.fragments.contacts.ContactsFragment", FriendsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(adapter);
    injectMembersBindings.add(bus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FriendsFragment get() {
    FriendsFragment result = new FriendsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FriendsFragment object) {
    object.adapter = adapter.get();
    object.bus = bus.get();
    supertype.injectMembers(object);
  }
}
