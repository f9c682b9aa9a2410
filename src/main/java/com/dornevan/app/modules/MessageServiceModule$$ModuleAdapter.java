/*
 * Registers MessageServiceModule so MessageService can be members-injected. It contributes no
 * bindings, and complete is true, so whatever MessageService injects must resolve from the graph
 * this module is added to.
 */
package com.dornevan.app.modules;

import dagger.internal.ModuleAdapter;

public final class MessageServiceModule$$ModuleAdapter extends ModuleAdapter<MessageServiceModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.services.MessageService" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public MessageServiceModule$$ModuleAdapter() {
    super(MessageServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public MessageServiceModule newModule() {
    return new MessageServiceModule();
  }
}
