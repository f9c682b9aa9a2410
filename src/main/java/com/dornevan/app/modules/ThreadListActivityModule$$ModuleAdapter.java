/*
 * Registers the ThreadListAdapter provider used when ThreadListActivity is injected. getBindings
 * adds one binding. At link time attach finds the UserService binding, getDependencies exposes it
 * for validation, and get calls providesThreadListAdapter with the resolved service.
 */
package com.dornevan.app.modules;

import com.dornevan.app.lists.ThreadListAdapter;
import com.dornevan.app.user.UserService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class ThreadListActivityModule$$ModuleAdapter extends ModuleAdapter<ThreadListActivityModule> {
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.ThreadListActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  /**
   * ThreadListActivityModule cannot be constructed without an Activity. The instance whose
   * providesThreadListAdapter runs here is therefore the one the graph's creator passed in.
   */
  public ThreadListActivityModule$$ModuleAdapter() {
    super(ThreadListActivityModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/, 
        INCLUDES,
        true /*complete*/,
        false /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup map, ThreadListActivityModule module) {
    map.contributeProvidesBinding("com.dornevan.app.lists.ThreadListAdapter", new ProvidesThreadListAdapterProvidesAdapter(module));
  }

  public static final class ProvidesThreadListAdapterProvidesAdapter extends ProvidesBinding<ThreadListAdapter>
      implements Provider<ThreadListAdapter> {
    private final ThreadListActivityModule module;
    /**
     * Resolved from the ServicesModule graph this module is added to, where UserService is a
     * singleton; it is null until attach has run.
     */
    private Binding<UserService> userService;

    public ProvidesThreadListAdapterProvidesAdapter(ThreadListActivityModule module) {
      // The false flag leaves the binding uncached, so each injection of a ThreadListAdapter
      // creates a new one.
      super("com.dornevan.app.lists.ThreadListAdapter", false, "com.dornevan.app.modules.ThreadListActivityModule", "providesThreadListAdapter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      userService = (Binding<UserService>) linker.requestBinding("com.dornevan.app.user.UserService", ThreadListActivityModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(userService);
    }

    @Override
    public ThreadListAdapter get() {
      return module.providesThreadListAdapter(userService.get());
    }
  }
}
