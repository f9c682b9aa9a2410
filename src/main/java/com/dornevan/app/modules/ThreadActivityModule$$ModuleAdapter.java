/*
 * Registers a ThreadAdapter provider for graphs that inject ThreadActivity. getBindings adds one
 * binding, and attach looks up UserService. getDependencies reports that dependency, and get
 * passes its value to providesThreadAdapter on the module instance given to getBindings.
 */
package com.dornevan.app.modules;

import com.dornevan.app.lists.ThreadAdapter;
import com.dornevan.app.user.UserService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class ThreadActivityModule$$ModuleAdapter extends ModuleAdapter<ThreadActivityModule> {
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.ThreadActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  /**
   * ThreadActivityModule has only a constructor that takes an Activity. The module instance used
   * by getBindings therefore has to be created and passed in by the code that builds the graph.
   */
  public ThreadActivityModule$$ModuleAdapter() {
    super(ThreadActivityModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        true /*complete*/,
        false /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup map, ThreadActivityModule module) {
    map.contributeProvidesBinding("com.dornevan.app.lists.ThreadAdapter", new ProvidesThreadAdapterProvidesAdapter(module));
  }

  public static final class ProvidesThreadAdapterProvidesAdapter extends ProvidesBinding<ThreadAdapter>
      implements Provider<ThreadAdapter> {
    private final ThreadActivityModule module;
    /**
     * Set by attach. UserService is not bound in this module, so the lookup resolves against the
     * ServicesModule graph this module is added to.
     */
    private Binding<UserService> userService;

    public ProvidesThreadAdapterProvidesAdapter(ThreadActivityModule module) {
      // false means not a singleton: every request for a ThreadAdapter calls providesThreadAdapter
      // again and gets a new adapter.
      super("com.dornevan.app.lists.ThreadAdapter", false, "com.dornevan.app.modules.ThreadActivityModule", "providesThreadAdapter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      userService = (Binding<UserService>) linker.requestBinding("com.dornevan.app.user.UserService", ThreadActivityModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(userService);
    }

    @Override
    public ThreadAdapter get() {
      return module.providesThreadAdapter(userService.get());
    }
  }
}
