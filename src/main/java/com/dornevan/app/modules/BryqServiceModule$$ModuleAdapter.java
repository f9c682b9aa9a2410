/*
 * Registers BryqServiceModule so BryqService can be members-injected. It contributes no bindings
 * of its own, so whatever BryqService injects must resolve from the graph this module is added to.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class BryqServiceModule$$ModuleAdapter extends ModuleAdapter<BryqServiceModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.services.BryqService" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public BryqServiceModule$$ModuleAdapter() {
    super(BryqServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public BryqServiceModule newModule() {
    return new BryqServiceModule();
  }
}
