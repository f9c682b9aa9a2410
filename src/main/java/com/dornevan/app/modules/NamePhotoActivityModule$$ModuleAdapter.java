/*
 * Registers NamePhotoActivityModule so NamePhotoActivity can be members-injected. It contributes
 * no bindings, and newModule can build the module with no arguments, so the graph needs no module
 * instance passed in.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class NamePhotoActivityModule$$ModuleAdapter extends ModuleAdapter<NamePhotoActivityModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.account.NamePhotoActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public NamePhotoActivityModule$$ModuleAdapter() {
    super(NamePhotoActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public NamePhotoActivityModule newModule() {
    return new NamePhotoActivityModule();
  }
}
