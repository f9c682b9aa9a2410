/*
 * Declares UpdateNameActivity as the one type this module can members-inject. The module has no
 * bindings of its own, so the activity's dependencies all come from the graph this module is added
 * to.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class UpdateNameActivityModule$$ModuleAdapter extends ModuleAdapter<UpdateNameActivityModule> {
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.UpdateNameActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public UpdateNameActivityModule$$ModuleAdapter() {
    super(UpdateNameActivityModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        true /*complete*/,
        false /*library*/);
  }

  @Override
  public UpdateNameActivityModule newModule() {
    return new UpdateNameActivityModule();
  }
}
