/*
 * Dagger binding that builds SelectRecipientsActivity and fills its injected field. attach must
 * run first, because get and injectMembers read the two bindings it stores: AnalyticsManager and
 * BaseActivity's members-only binding, both obtained from the Linker. get calls the no-arg
 * constructor and then injectMembers. injectMembers assigns analyticsManager and then passes the
 * same object to the supertype binding so BaseActivity's own fields are filled.
 */
package com.dornevan.app.activities;

import com.dornevan.app.activities.account.BaseActivity;
import com.dornevan.app.managers.AnalyticsManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SelectRecipientsActivity$$InjectAdapter extends Binding<SelectRecipientsActivity> implements Provider<SelectRecipientsActivity>, MembersInjector<SelectRecipientsActivity> {
  private Binding<AnalyticsManager> analyticsManager;
  private Binding<BaseActivity> supertype;

  public SelectRecipientsActivity$$InjectAdapter() {
    super("com.dornevan.app.activities.SelectRecipientsActivity", "members/com.dornevan.app.activities.SelectRecipientsActivity", false, SelectRecipientsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    analyticsManager = (Binding<AnalyticsManager>) linker.requestBinding("com.dornevan.app.managers.AnalyticsManager", SelectRecipientsActivity.class, getClass().getClassLoader());
    // Requested by the "members/" key, so only BaseActivity's field injection is reused and never
    // its construction. getDependencies reports both bindings as members-injection dependencies.
    supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.dornevan.app.activities.account.BaseActivity", SelectRecipientsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(analyticsManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SelectRecipientsActivity get() {
    SelectRecipientsActivity result = new SelectRecipientsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SelectRecipientsActivity object) {
    object.analyticsManager = analyticsManager.get();
    supertype.injectMembers(object);
  }

}
