/*
 * Registers PhoneFormActivityModule so PhoneFormActivity can be members-injected. It has no
 * bindings and complete is set to true, so each dependency of the activity has to resolve in the
 * graph this module is added to.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class PhoneFormActivityModule$$ModuleAdapter extends ModuleAdapter<PhoneFormActivityModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.account.PhoneFormActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public PhoneFormActivityModule$$ModuleAdapter() {
    super(PhoneFormActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public PhoneFormActivityModule newModule() {
    return new PhoneFormActivityModule();
  }
}
