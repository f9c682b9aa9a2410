/*
 * Registers BlockedActivityModule for a graph that extends the services graph, so BlockedActivity
 * can be injected with a BlockedListAdapter. The single binding requests two dependencies in
 * attach, the ForApplication Context and UserService. It lists them in getDependencies so they can
 * be validated, and in get it passes their current values to the module method. This module
 * provides neither, so both are found through the linker in the graph this module is added to.
 */
package com.dornevan.app.modules;

import android.content.Context;

import com.dornevan.app.lists.BlockedListAdapter;
import com.dornevan.app.user.UserService;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class BlockedActivityModule$$ModuleAdapter extends ModuleAdapter<BlockedActivityModule> {
  
  private static final String[] INJECTS = { "members/com.dornevan.app.activities.BlockedActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {  };

  public BlockedActivityModule$$ModuleAdapter() {
    // complete is true, so both dependencies must resolve once this module is combined with its
    // parent graph. library is false, so unused bindings can be reported.
    super(BlockedActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public BlockedActivityModule newModule() {
    return new BlockedActivityModule();
  }

  @Override
  public void getBindings(BindingsGroup map, BlockedActivityModule module) {
    map.contributeProvidesBinding("com.dornevan.app.lists.BlockedListAdapter", new ProvidesBlockListAdapterProvidesAdapter(module));
  }

  public static final class ProvidesBlockListAdapterProvidesAdapter extends ProvidesBinding<BlockedListAdapter> implements Provider<BlockedListAdapter> {
    private final BlockedActivityModule module;
    private Binding<Context> context;
    private Binding<UserService> userService;

    public ProvidesBlockListAdapterProvidesAdapter(BlockedActivityModule module) {
      // Not a singleton: each get call builds a new BlockedListAdapter, so every injection
      // receives its own adapter.
      super("com.dornevan.app.lists.BlockedListAdapter", false, "com.dornevan.app.modules.BlockedActivityModule", "providesBlockListAdapter");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("@com.dornevan.app.modules.ForApplication()/android.content.Context", BlockedActivityModule.class, getClass().getClassLoader());
      userService = (Binding<UserService>) linker.requestBinding("com.dornevan.app.user.UserService", BlockedActivityModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(userService);
    }

    @Override
    public BlockedListAdapter get() {
      return module.providesBlockListAdapter(context.get(), userService.get());
    }
  }
}
