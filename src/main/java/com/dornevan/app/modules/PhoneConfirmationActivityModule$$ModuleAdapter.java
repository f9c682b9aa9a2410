/*
 * Registers PhoneConfirmationActivityModule as the members-injection entry for
 * PhoneConfirmationActivity. The injection key puts the "members/" prefix before the class name.
 * The module contributes no bindings, so everything the activity injects comes from the graph this
 * module extends.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class PhoneConfirmationActivityModule$$ModuleAdapter extends ModuleAdapter<PhoneConfirmationActivityModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.account.PhoneConfirmationActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public PhoneConfirmationActivityModule$$ModuleAdapter() {
    super(PhoneConfirmationActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public PhoneConfirmationActivityModule newModule() {
    return new PhoneConfirmationActivityModule();
  }
}
