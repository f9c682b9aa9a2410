/*
 * Tells Dagger that UpdatePhotoActivity can be members-injected from a graph using this module.
 * The module contributes no bindings and includes nothing, so every dependency of the activity
 * must come from the parent graph.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class UpdatePhotoActivityModule$$ModuleAdapter extends ModuleAdapter<UpdatePhotoActivityModule> {
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.UpdatePhotoActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public UpdatePhotoActivityModule$$ModuleAdapter() {
    super(UpdatePhotoActivityModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        true /*complete*/,
        false /*library*/);
  }

  @Override
  public UpdatePhotoActivityModule newModule() {
    return new UpdatePhotoActivityModule();
  }
}
