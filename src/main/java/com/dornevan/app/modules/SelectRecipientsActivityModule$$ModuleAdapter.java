/*
 * Lets Dagger know that SelectRecipientsActivity may be members-injected from a graph using this
 * module. The module adds no bindings, so everything the activity needs comes from the graph it is
 * added to.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class SelectRecipientsActivityModule$$ModuleAdapter extends ModuleAdapter<SelectRecipientsActivityModule> {
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.SelectRecipientsActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public SelectRecipientsActivityModule$$ModuleAdapter() {
    super(SelectRecipientsActivityModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        true /*complete*/,
        false /*library*/);
  }

  @Override
  public SelectRecipientsActivityModule newModule() {
    return new SelectRecipientsActivityModule();
  }
}
